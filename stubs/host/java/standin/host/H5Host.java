package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.KeyServer;
import standin.server.LoginServer;

/**
 * Example host of the H5 plug-in (Robolectric is the Android host): starts the key server on
 * 127.0.0.1:9410 (app "demo"/"demo-secret") and the login server on 127.0.0.1:9411, calls the
 * plug-in method -Dmethod with the JSON argument array -Dargs, and prints each callback.
 * mvn -B test -Dtest=H5Host -Dmethod=PluginGenTokenFunction -Dargs='[...]'
 */
@RunWith(RobolectricTestRunner.class)
public class H5Host {
    @Test
    public void run() throws Exception {
        KeyServer keyServer = KeyServer.shared(Integer.getInteger("keyserver.port", 9410));
        try (LoginServer loginServer = new LoginServer(Integer.getInteger("loginserver.port", 9411), keyServer)) {
            for (String callback : H5Runtime.call(System.getProperty("method"), System.getProperty("args"), 30000)) {
                System.out.println(callback);
            }
        }
    }
}
