/*
 * Robolectric tests that drive the plug-in's PluginGenTokenFunction and PluginSignLoginFunction
 * through H5Runtime.call, as a page would, and read each callback back as an "OK ..." or "ERROR
 * ..." string. setUp gets a KeyServer and writes its port into the mck JSON, so the plug-in's key
 * calls go to that server. Tokens are then checked against the sign container held by the
 * ScanTokenManager singleton, which the tests share across calls. A token is four dot-separated
 * parts: the second is the base64url sign key ID, the third the signed JSON data and the fourth
 * its SM2 signature.
 */
package com.example.H5PlusPlugin;

import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.cls.ILocalContainer;
import com.brirevel.mck.data.ResultCode;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import app.qr.token.ScanTokenManager;
import standin.Sm2;
import standin.host.H5Runtime;
import standin.server.KeyServer;
import standin.server.LoginServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignLoginPluginTest {
    /**
     * The phone value here is what the token's data must carry as m.user.
     */
    private static final String SIGN_PARAMS = "{\"phone\":\"13800000000\",\"userName\":\"Li\"}";
    private static final String SIGN_KEY_PIN = "246810";
    private KeyServer keyServer;

    static {
        // Set in a static block, so the PIN property exists before any test method, and so before
        // any plug-in call.
        System.setProperty("scan.sign.pin", SIGN_KEY_PIN);
    }
    private String mck;

    @Before
    public void setUp() throws Exception {
        keyServer = KeyServer.shared(0);
        // The port the key server reports goes into mck, so the plug-in's key calls reach this
        // server.
        mck = "{\"ip\":\"127.0.0.1\",\"port\":" + keyServer.getPort() + ",\"appID\":\"demo\",\"appSecret\":\"demo-secret\"}";
    }

    /**
     * Builds the argument array the runtime expects: the callback ID "cb" first, then each
     * argument quoted by JSONObject.quote. For example, call("X", "a", "b") sends ["cb","a","b"].
     * It waits up to 30 s for a callback.
     */
    private List<String> call(String method, String... args) throws Exception {
        StringBuilder json = new StringBuilder("[\"cb\"");
        for (String arg : args) {
            json.append(',').append(JSONObject.quote(arg));
        }
        return H5Runtime.call(method, json.append(']').toString(), 30000);
    }

    private String genToken() throws Exception {
        List<String> callbacks = call("PluginGenTokenFunction", "client-1", mck, SIGN_PARAMS);
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith("OK EQ."));
        // Drops the "OK " prefix, so a callback "OK EQ.x.y.z" gives "EQ.x.y.z" and parts[0] is
        // "EQ".
        return callbacks.get(0).substring(3);
    }

    /**
     * Checks the fourth part as an SM2 signature of the decoded third part under the given key.
     * Sm2.decode takes the last 64 bytes, so the key may come with or without a leading prefix
     * byte.
     */
    private static boolean verifies(String token, byte[] publicKey) {
        String[] parts = token.split("\\.");
        byte[] data = Base64.getUrlDecoder().decode(parts[2]);
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ECPublicKeyParameters(Sm2.decode(publicKey), Sm2.DOMAIN));
        signer.update(data, 0, data.length);
        return signer.verifySignature(Base64.getUrlDecoder().decode(parts[3]));
    }

    /** Neither logcat nor the log files under the app's "log" folder hold the token's signature. */
    private static void assertNotLogged(String token) throws Exception {
        // Only the signature is searched for: the text after the last dot.
        String signature = token.substring(token.lastIndexOf('.') + 1);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(signature));
        }
        for (File file : RuntimeEnvironment.getApplication().getExternalFilesDir("log").listFiles()) {
            assertFalse(file.getName(), Files.readString(file.toPath()).contains(signature));
        }
    }

    @Test
    public void genTokenIsSignedByTheContainersKey() throws Exception {
        String token = genToken();
        String[] parts = token.split("\\.");
        assertEquals(4, parts.length);
        // signContainer is read straight from the singleton, so it is the container genToken just
        // signed with.
        ILocalContainer container = ScanTokenManager.getInstance().signContainer;
        assertEquals(container.getSignKeyID(), new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        JSONObject data = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        assertEquals("client-1", data.getString("svr"));
        assertEquals("13800000000", data.getJSONObject("m").getString("user"));
        assertTrue(data.getJSONObject("m").getString("extra").length() > 0);
        // The exported sign public key must verify the token, tying the token to this container.
        assertTrue(verifies(token, container.SKF_ExportPublicKey(true)));
        assertNotLogged(token);
        // These PIN checks run after the token exists. The configured PIN signs and any other PIN
        // gives SAR_PININCORRECT, showing the key was made under that PIN.
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(SIGN_KEY_PIN, "a".getBytes(), new ECCSignatureBlob()));
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCHashAndSignData("111111", "a".getBytes(), new ECCSignatureBlob()));
    }

    @Test
    public void genTokenChecksItsArguments() throws Exception {
        // Each empty or malformed argument yields its own error message as the first callback.
        assertEquals("ERROR 请输入clientid", call("PluginGenTokenFunction", "", mck, SIGN_PARAMS).get(0));
        assertEquals("ERROR 请输入手机盾参数", call("PluginGenTokenFunction", "c", "", SIGN_PARAMS).get(0));
        assertEquals("ERROR 手机盾参数格式不正确", call("PluginGenTokenFunction", "c", "not json", SIGN_PARAMS).get(0));
        assertEquals("ERROR 请输入签名参数", call("PluginGenTokenFunction", "c", mck, "").get(0));
        // A host name where an IP address is expected is refused, even one that resolves locally.
        assertEquals("ERROR mckServerInfo.getIP() is not ip address",
                call("PluginGenTokenFunction", "c", mck.replace("127.0.0.1", "localhost"), SIGN_PARAMS).get(0));
    }

    @Test
    public void lostKeyIsRestoredFromTheKeyServer() throws Exception {
        // Makes the container and its key exist before they are removed.
        genToken();
        ScanTokenManager manager = ScanTokenManager.getInstance();
        byte[] publicKey = manager.signContainer.SKF_ExportPublicKey(true);
        // The container is closed, deleted and the field cleared, so initialize cannot reuse the
        // old container and must build it again.
        manager.signContainer.SKF_CloseContainer();
        assertEquals(ResultCode.SAR_OK, manager.application.SKF_DeleteContainer("ScanContainer"));
        manager.signContainer = null;

        manager.initialize(RuntimeEnvironment.getApplication());

        // The same public key after initialize shows the key was restored rather than generated
        // anew.
        assertArrayEquals(publicKey, manager.signContainer.SKF_ExportPublicKey(true));
        // Bytes 1 through 64 of signPublicKey's byte form are compared, skipping its first byte.
        assertArrayEquals(publicKey, Arrays.copyOfRange(manager.signPublicKey.toByteArray(), 1, 65));
        // A fresh token from the restored key must still verify under the old public key.
        assertTrue(verifies(genToken(), publicKey));
    }

    @Test
    public void signLoginPostsAVerifiedToken() throws Exception {
        // try-with-resources closes the login server when the test ends.
        try (LoginServer loginServer = new LoginServer(0, keyServer)) {
            List<String> callbacks = call("PluginSignLoginFunction", loginServer.getUrl(), mck, SIGN_PARAMS,
                    "{\"id\":\"t-1\",\"clientid\":\"client-1\"}");
            assertEquals(1, callbacks.size());
            // startsWith is used because the callback JSON may carry more fields after status.
            assertTrue(callbacks.get(0), callbacks.get(0).startsWith("OK {\"id\":\"t-1\",\"status\":\"confirmed\""));
            assertNotNull(loginServer.getLastToken());
            assertNotLogged(loginServer.getLastToken());
        }
    }

    @Test
    public void signLoginReportsEachFailure() throws Exception {
        String scan = "{\"id\":\"t-2\",\"clientid\":\"client-1\"}";
        // The login server here is tied to a separate KeyServer, even one with the same app ID and
        // secret, and must refuse the token with 401.
        try (KeyServer otherKeys = new KeyServer(0, "demo", "demo-secret");
             LoginServer strangerServer = new LoginServer(0, otherKeys)) {
            assertEquals("ERROR 401 Unauthorized", call("PluginSignLoginFunction", strangerServer.getUrl(), mck, SIGN_PARAMS, scan).get(0));
        }
        int closedPort;
        // The socket is closed before its port is used, so nothing listens there; the error must
        // name the address.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String down = call("PluginSignLoginFunction", "http://127.0.0.1:" + closedPort, mck, SIGN_PARAMS, scan).get(0);
        assertTrue(down, down.startsWith("ERROR ") && down.contains("127.0.0.1"));
        // The expected message shows the id "." is rejected by the id check, not by a connection
        // failure against port 1.
        assertEquals("ERROR scan Result id invalid",
                call("PluginSignLoginFunction", "http://127.0.0.1:1", mck, SIGN_PARAMS, "{\"id\":\".\",\"clientid\":\"c\"}").get(0));
        assertEquals("ERROR 请输入服务器地址", call("PluginSignLoginFunction", "", mck, SIGN_PARAMS, scan).get(0));
        // "[1" is not valid JSON, so the scan argument fails to parse.
        assertEquals("ERROR 扫码参数格式不正确", call("PluginSignLoginFunction", "http://127.0.0.1:1", mck, SIGN_PARAMS, "[1").get(0));
    }
}
