/*
 * Runs the MckDevice API in one pass and prints each return value. A local SM2 key in container
 * Local signs and verifies the message and guards a small file. A session key wrapped to that key
 * encrypts the message with SM4-CBC, and a re-imported copy decrypts it. Container Coop then gets
 * a co-operative key through the shared key server and signs the same message.
 */
package standin.host;

import com.brirevel.mck.MckDevice;
import com.brirevel.mck.blob.BlockCipherParam;
import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.cls.ILocalApplication;
import com.brirevel.mck.cls.ILocalContainer;
import com.brirevel.mck.cls.ILocalDevice;
import com.brirevel.mck.cls.ISessionKey;
import com.brirevel.mck.comm.ServerInfo;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.PaddingType;
import com.brirevel.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.KeyServer;

/**
 * Example host of the phone shield (Robolectric is the Android host): initialises MckDevice,
 * makes an application and containers, writes and reads a file, signs and verifies the message
 * -Dmessage with a local key and with a co-operative key (key server started on 127.0.0.1), and
 * round-trips it through an SM4 session key.
 * mvn -B test -Dtest=ShieldHost -Dmessage='hello'
 */
@RunWith(RobolectricTestRunner.class)
public class ShieldHost {
    private static final String PIN = "123456";

    @Test
    public void run() throws Exception {
        byte[] message = System.getProperty("message", "hello").getBytes("UTF-8");
        ILocalDevice device = MckDevice.getInstance();
        System.out.println("Initialize: " + device.Initialize(RuntimeEnvironment.getApplication()));
        ILocalApplication app = device.SKF_CreateApplication("ExampleApp");
        System.out.println("application: " + app.getName());

        ILocalContainer local = app.SKF_CreateContainer("Local");
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        System.out.println("local key: " + local.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, publicKey)
                + " " + StringUtils.bytesToHexString(publicKey.toByteArray()));
        System.out.println("file create: " + local.SKF_CreateFile("note", message.length));
        System.out.println("file write: " + local.SKF_WriteFile(PIN, "note", 0, message, message.length));
        System.out.println("file read: " + new String(local.SKF_ReadFile(PIN, "note", 0, message.length), "UTF-8"));
        ECCSignatureBlob signature = new ECCSignatureBlob();
        System.out.println("local sign: " + local.SKF_ECCHashAndSignData(PIN, message, signature)
                + " " + StringUtils.bytesToHexString(signature.toByteArray()));
        System.out.println("local verify: " + device.SKF_ECCHashAndVerify(publicKey, message, signature));

        ECCCipherBlob wrapped = new ECCCipherBlob();
        ISessionKey sessionKey = local.SKF_ECCExportSessionKey(Algorithm.SGD_SM4_CBC, publicKey, wrapped);
        BlockCipherParam param = new BlockCipherParam();
        param.setIV(new byte[16]);
        param.setPaddingType(PaddingType.PKCS5Padding);
        sessionKey.SKF_EncryptInit(param);
        byte[] cipher = sessionKey.SKF_Encrypt(message);
        System.out.println("sm4 encrypt: " + StringUtils.bytesToHexString(cipher));
        ISessionKey imported = local.SKF_ImportSessionKey(PIN, Algorithm.SGD_SM4_CBC, wrapped.toByteArray());
        imported.SKF_DecryptInit(param);
        System.out.println("sm4 decrypt: " + new String(imported.SKF_Decrypt(cipher), "UTF-8"));

        KeyServer keyServer = KeyServer.shared(Integer.getInteger("keyserver.port", 9410));
        ILocalContainer coop = app.SKF_CreateContainer("Coop");
        ECCPublicKeyBlob coopKey = new ECCPublicKeyBlob();
        System.out.println("co-op key: " + coop.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, KeyServer.DEFAULT_APP_ID,
                KeyServer.DEFAULT_APP_SECRET, List.of(new ServerInfo("127.0.0.1", keyServer.getPort())), coopKey)
                + " key ID " + coop.getSignKeyID());
        System.out.println("co-op sign: " + coop.SKF_ECCHashAndSignData(PIN, message, signature)
                + " " + StringUtils.bytesToHexString(signature.toByteArray()));
        System.out.println("co-op verify: " + device.SKF_ECCHashAndVerify(coopKey, message, signature));
    }
}
