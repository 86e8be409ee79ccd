package com.brirevel.mck;

import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.cls.ILocalApplication;
import com.brirevel.mck.cls.ILocalContainer;
import com.brirevel.mck.cls.ILocalDevice;
import com.brirevel.mck.comm.ServerInfo;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import standin.Sm2;
import standin.server.KeyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoopKeyTest {
    private static final String PIN = "111111";
    private final ILocalDevice device = MckDevice.getInstance();
    private ILocalApplication app;
    private List<ServerInfo> servers;

    @Before
    public void setUp() throws Exception {
        // The port is read from the server, so the test does not depend on a fixed port. The
        // expiry test later looks up the same server through shared(0).
        servers = List.of(new ServerInfo("127.0.0.1", KeyServer.shared(0).getPort()));
        device.Initialize(RuntimeEnvironment.getApplication());
        app = device.SKF_CreateApplication("CoopApp");
    }

    @After
    public void tearDown() {
        // The application is closed before it is deleted; MckDeviceTest shows that deleting an
        // open application returns SAR_APPLICATIONALREADYOPENED.
        app.SKF_CloseApplication();
        device.SKF_DeleteApplication("CoopApp");
    }

    private ILocalContainer coopContainer(String name) throws MckException {
        ILocalContainer container = app.SKF_CreateContainer(name);
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        // "demo" and "demo-secret" are the credentials this server accepts. The last test shows
        // that "wrong-secret" is refused.
        assertEquals(ResultCode.SAR_OK,
                container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, "demo", "demo-secret", servers, publicKey));
        return container;
    }

    private static boolean verifies(ILocalContainer container, byte[] message, ECCSignatureBlob signature) throws Exception {
        SM2Signer signer = new SM2Signer();
        // init(false, ...) puts the signer in verify mode, using the point decoded from the
        // container's exported public key on the Sm2.DOMAIN curve.
        signer.init(false, new ECPublicKeyParameters(Sm2.decode(container.SKF_ExportPublicKey(true)), Sm2.DOMAIN));
        signer.update(message, 0, message.length);
        // SignatureEncoder combines the blob's r and s into the single byte array that
        // verifySignature takes.
        return signer.verifySignature(common.SignatureEncoder.encode(signature.getR(), signature.getS()));
    }

    @Test
    public void coopSignatureVerifiesAndAWrongPinIsRefused() throws Exception {
        ILocalContainer container = coopContainer("Coop");
        // A non-empty sign key ID shows that key generation recorded an identifier for the
        // cooperative key.
        assertTrue(container.getSignKeyID().length() > 0);
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, "hello".getBytes(), signature));
        assertTrue(verifies(container, "hello".getBytes(), signature));
        // A wrong PIN is reported as a result code rather than thrown.
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCHashAndSignData("222222", "hello".getBytes(), signature));
    }

    @Test
    public void coopDecryptionReturnsThePlaintext() throws Exception {
        ILocalContainer container = coopContainer("Decrypt");
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        publicKey.readFromByteArray(container.SKF_ExportPublicKey(true));
        ECCCipherBlob cipher = new ECCCipherBlob();
        // Encryption needs only the public key and goes through the device. Decryption needs the
        // container and its PIN.
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(publicKey, "secret text".getBytes(), cipher));
        assertArrayEquals("secret text".getBytes(), container.decryptBySignKey(PIN, cipher));
    }

    @Test
    public void changedPinSignsAndTheOldOneNoLonger() throws Exception {
        ILocalContainer container = coopContainer("Change");
        assertEquals(ResultCode.SAR_OK, container.changeSignKeyPIN(PIN, "333333"));
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData("333333", "after".getBytes(), signature));
        assertTrue(verifies(container, "after".getBytes(), signature));
        // After the change, the old PIN is refused with the same code as any wrong PIN.
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCHashAndSignData(PIN, "after".getBytes(), signature));
    }

    @Test
    public void expiredSessionFailsOnceAndTheNextCallLogsInAgain() throws Exception {
        ILocalContainer container = coopContainer("Expired");
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, "a".getBytes(), signature));
        // This drops the server's sessions. The next sign fails exactly once with
        // SAR_SERVERNOLOGINAUTH, and the following call succeeds, which shows the container logs
        // in again instead of failing for good.
        KeyServer.shared(0).expireSessions();
        assertEquals(ResultCode.SAR_SERVERNOLOGINAUTH, container.SKF_ECCHashAndSignData(PIN, "b".getBytes(), signature));
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, "c".getBytes(), signature));
        assertTrue(verifies(container, "c".getBytes(), signature));
    }

    @Test
    public void resetPinKeepsTheKey() throws Exception {
        ILocalContainer container = coopContainer("Reset");
        byte[] publicKey = container.SKF_ExportPublicKey(true);
        // The reset data stands in for the old PIN. Comparing the public key before and after
        // shows that the reset keeps the key pair.
        byte[] resetInfo = container.getSignKeyPINInfoCipher();
        assertEquals(ResultCode.SAR_OK, container.resetSignKeyPIN(resetInfo, "444444"));
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData("444444", "reset".getBytes(), signature));
        assertArrayEquals(publicKey, container.SKF_ExportPublicKey(true));
    }

    @Test
    public void serverThatIsNotRunningGivesAServerCode() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused. This holds only if no other process takes the port in
        // between.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ILocalContainer container = app.SKF_CreateContainer("Offline");
        ResultCode ret = container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, "demo", "demo-secret",
                List.of(new ServerInfo("127.0.0.1", closedPort)), new ECCPublicKeyBlob());
        assertEquals(ResultCode.SAR_SERVERNOTAVAILABLE, ret);
        ResultCode badSecret = app.SKF_CreateContainer("BadSecret").SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, "demo",
                "wrong-secret", servers, new ECCPublicKeyBlob());
        // A wrong secret is reported with the same code as an unreachable server.
        assertEquals(ResultCode.SAR_SERVERNOTAVAILABLE, badSecret);
        try (ServerSocket garbled = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = garbled.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    // Reads one request framed as a 2-byte big-endian unsigned length followed by
                    // that many bytes.
                    in.readFully(new byte[in.readUnsignedShort()]);
                    byte[] answer = new byte[2 + 1000];
                    // Declares a 1000-byte answer: 1000 >> 8 is 3 and (byte) 1000 is 0xE8, and 3 *
                    // 256 + 232 = 1000. The 1000 body bytes stay zero, which is not a valid reply.
                    answer[0] = 1000 >> 8;
                    answer[1] = (byte) 1000;
                    client.getOutputStream().write(answer);
                } catch (IOException ignored) {
                }
            }).start();
            // The malformed reply has to come back as false, not as an exception.
            assertFalse(ServerCooperation.getInstance().isAppAuthenticated("127.0.0.1", garbled.getLocalPort(),
                    "demo", "demo-secret", "garbled"));
        }
    }
}
