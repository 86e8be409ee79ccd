package com.example.H5PlusPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.host.H5Runtime;
import standin.server.KeyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenTokenTest {
    @Test
    public void genTokenGivesSignedToken() throws Exception {
        KeyServer keyServer = KeyServer.shared(0);
        String mck = "{\"ip\":\"127.0.0.1\",\"port\":" + keyServer.getPort() + ",\"appID\":\"demo\",\"appSecret\":\"demo-secret\"}";
        List<String> callbacks = H5Runtime.call("PluginGenTokenFunction",
                "[\"cb\",\"client-1\"," + org.json.JSONObject.quote(mck) + ",\"{\\\"phone\\\":\\\"13800000000\\\"}\"]", 30000);
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith("OK EQ."));
    }
}
