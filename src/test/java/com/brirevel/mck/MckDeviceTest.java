/*
 * Exercises the local key device through its SKF-style interfaces: applications, containers,
 * files, signing, session keys, hashing, key agreement and disconnect. setUp initializes the
 * device singleton and opens TestApp if it already exists, otherwise creates it. tearDown closes
 * and deletes TestApp. Failures arrive in two ways: some methods return a ResultCode, and others
 * throw MckException. The error helper compares a thrown exception's getError with
 * ResultCode.value(). localKeyContainer gives a container holding a locally generated SM2 key pair
 * under PIN.
 */
package com.brirevel.mck;

import com.brirevel.mck.blob.BlockCipherParam;
import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCKeyPairBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.cls.IHash;
import com.brirevel.mck.cls.ILocalAgreement;
import com.brirevel.mck.cls.ILocalApplication;
import com.brirevel.mck.cls.ILocalContainer;
import com.brirevel.mck.cls.ILocalDevice;
import com.brirevel.mck.cls.IMac;
import com.brirevel.mck.cls.ISessionKey;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ContainerType;
import com.brirevel.mck.data.PaddingType;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;
import com.brirevel.utils.StringUtils;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.Sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MckDeviceTest {
    private static final String PIN = "123456";
    private final ILocalDevice device = MckDevice.getInstance();
    private ILocalApplication app;

    @Before
    public void setUp() throws Exception {
        assertEquals(ResultCode.SAR_OK, device.Initialize(RuntimeEnvironment.getApplication()));
        List<String> names = new ArrayList<>();
        device.SKF_EnumApplication(names);
        // Choosing open or create lets setUp work whether or not TestApp survived an earlier run,
        // for example one whose tearDown did not complete.
        app = names.contains("TestApp") ? device.SKF_OpenApplication("TestApp") : device.SKF_CreateApplication("TestApp");
    }

    @After
    public void tearDown() {
        app.SKF_CloseApplication();
        device.SKF_DeleteApplication("TestApp");
    }

    private ILocalContainer localKeyContainer(String name) throws MckException {
        ILocalContainer container = app.SKF_CreateContainer(name);
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(PIN, Algorithm.SGD_SM2_1, new ECCPublicKeyBlob()));
        return container;
    }

    /**
     * Runs the call and fails the test if nothing is thrown. The return after fail is never
     * reached, but the compiler requires it because it cannot see that fail always throws.
     */
    private static int error(ThrowingCall call) {
        try {
            call.run();
            fail("no MckException");
            return 0;
        } catch (MckException e) {
            return e.getError();
        }
    }

    /**
     * Needed because Runnable cannot throw the checked MckException, while lambdas of this type
     * can.
     */
    interface ThrowingCall {
        void run() throws MckException;
    }

    @Test
    public void applicationsAreCreatedOpenedEnumeratedAndDeleted() throws Exception {
        List<String> names = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, device.SKF_EnumApplication(names));
        assertTrue(names.contains("TestApp"));
        // TestApp is still open from setUp. Opening it again throws, while deleting it returns the
        // same code as a result, which shows both reporting styles for one condition.
        assertEquals(ResultCode.SAR_APPLICATIONALREADYOPENED.value(), error(() -> device.SKF_OpenApplication("TestApp")));
        assertEquals(ResultCode.SAR_APPLICATIONALREADYOPENED, device.SKF_DeleteApplication("TestApp"));
        assertEquals(ResultCode.SAR_APPLICATIONNOTEXISTS.value(), error(() -> device.SKF_OpenApplication("NoSuchApp")));
        // The name "bad name!" is refused as an invalid parameter.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR.value(), error(() -> device.SKF_CreateApplication("bad name!")));
    }

    @Test
    public void containersAreCreatedTypedEnumeratedAndDeleted() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("Box");
        assertEquals(ContainerType.NoKey, container.SKF_GetContainerType());
        // A new container holds no key, so its type is NoKey and the key check reports
        // SAR_KEYNOTFOUNDERR.
        assertEquals(ResultCode.SAR_KEYNOTFOUNDERR, container.SKF_CheckKeyPairExistence(true));
        List<String> names = new ArrayList<>();
        app.SKF_EnumContainer(names);
        assertEquals(List.of("Box"), names);
        // An open container cannot be deleted. Once it is closed and deleted, opening it throws
        // SAR_CONTAINERNOTEXIST.
        assertEquals(ResultCode.SAR_CONTAINERALREADYOPENED, app.SKF_DeleteContainer("Box"));
        container.SKF_CloseContainer();
        assertEquals(ResultCode.SAR_OK, app.SKF_DeleteContainer("Box"));
        assertEquals(ResultCode.SAR_CONTAINERNOTEXIST.value(), error(() -> app.SKF_OpenContainer("Box")));
    }

    @Test
    public void filesReadBackWhatWasWrittenAndNotPastTheirEnd() throws Exception {
        ILocalContainer container = localKeyContainer("Files");
        // The file holds 8 bytes. Writing 4 bytes at offset 2 fills bytes 2 to 5. A read at offset
        // 6 of length 4 would reach byte 10, past the end, so it gives SAR_INDATALENERR.
        assertEquals(ResultCode.SAR_OK, container.SKF_CreateFile("notes", 8));
        assertEquals(ResultCode.SAR_OK, container.SKF_WriteFile(PIN, "notes", 2, "abcd".getBytes(), 4));
        assertArrayEquals("abcd".getBytes(), container.SKF_ReadFile(PIN, "notes", 2, 4));
        assertEquals(ResultCode.SAR_INDATALENERR.value(), error(() -> container.SKF_ReadFile(PIN, "notes", 6, 4)));
        // A wrong PIN on a file read reports SAR_DATAKEYERR, not the SAR_PININCORRECT that signing
        // uses.
        assertEquals(ResultCode.SAR_DATAKEYERR.value(), error(() -> container.SKF_ReadFile("654321", "notes", 0, 4)));
        List<String> files = new ArrayList<>();
        container.SKF_EnumFiles(files);
        assertEquals(List.of("notes"), files);
        assertEquals(ResultCode.SAR_OK, container.SKF_DeleteFile("notes"));
        container.SKF_CloseContainer();
    }

    @Test
    public void localSignatureVerifiesAndAWrongPinIsRefused() throws Exception {
        ILocalContainer container = localKeyContainer("Signer");
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        publicKey.readFromByteArray(container.SKF_ExportPublicKey(true));
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, "message".getBytes(), signature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(publicKey, "message".getBytes(), signature));
        // Changing one letter of the message makes verification fail.
        assertNotEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(publicKey, "messagE".getBytes(), signature));

        SM2Signer signer = new SM2Signer();
        signer.init(false, new ECPublicKeyParameters(Sm2.decode(publicKey.toByteArray()), Sm2.DOMAIN));
        // 7 is the length of "message". This independent check shows the device's signatures
        // follow standard SM2.
        signer.update("message".getBytes(), 0, 7);
        assertTrue(signer.verifySignature(common.SignatureEncoder.encode(signature.getR(), signature.getS())));

        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCHashAndSignData("654321", "message".getBytes(), signature));
        // A wrong old PIN is refused and leaves the PIN unchanged, which is why the correct change
        // right after still succeeds.
        assertEquals(ResultCode.SAR_PININCORRECT, container.changeSignKeyPIN("654321", "111111"));
        assertEquals(ResultCode.SAR_OK, container.changeSignKeyPIN(PIN, "111111"));
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData("111111", "message".getBytes(), signature));
        container.SKF_CloseContainer();
    }

    @Test
    public void keyPairTextShowsNoPrivateKey() throws Exception {
        ECCKeyPairBlob keyPair = device.generateECCKeyPair();
        assertTrue(keyPair.isValid());
        // The text form must not contain the private key as hex.
        assertFalse(keyPair.toString().contains(StringUtils.bytesToHexString(keyPair.getPrivateKey())));
    }

    @Test
    public void everyAlgorithmIdMapsBackToItsConstant() {
        // Algorithm.get must invert value() for every constant, so two constants sharing an id
        // would fail here.
        for (Algorithm algorithm : Algorithm.values()) {
            assertEquals(algorithm, Algorithm.get(algorithm.value()));
        }
    }

    @Test
    public void sessionKeyEncryptsDecryptsAndMacs() throws Exception {
        ILocalContainer container = localKeyContainer("Sessions");
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        publicKey.readFromByteArray(container.SKF_ExportPublicKey(true));
        ECCCipherBlob wrapped = new ECCCipherBlob();
        // Export creates an SM4-CBC key and wraps it under the container's public key into
        // wrapped. Import unwraps it with the PIN, so both handles hold the same key.
        ISessionKey exported = container.SKF_ECCExportSessionKey(Algorithm.SGD_SM4_CBC, publicKey, wrapped);
        ISessionKey imported = container.SKF_ImportSessionKey(PIN, Algorithm.SGD_SM4_CBC, wrapped.toByteArray());

        BlockCipherParam param = new BlockCipherParam();
        // Sixteen zero bytes, one SM4 block.
        param.setIV(new byte[16]);
        param.setPaddingType(PaddingType.PKCS5Padding);
        byte[] plain = "a message longer than one SM4 block".getBytes();
        assertEquals(ResultCode.SAR_OK, exported.SKF_EncryptInit(param));
        byte[] cipher = exported.SKF_Encrypt(plain);
        // The plaintext is 35 bytes, and PKCS5 padding raises it to the next multiple of 16: 48,
        // three blocks.
        assertEquals(48, cipher.length);
        assertEquals(ResultCode.SAR_OK, imported.SKF_DecryptInit(param));
        byte[] part = imported.SKF_DecryptUpdate(cipher);
        // The plaintext may be split between the update and final calls, so both parts are joined
        // before comparing.
        byte[] rest = imported.SKF_DecryptFinal();
        assertEquals(new String(plain), new String(part) + new String(rest));

        IMac mac = exported.SKF_MacInit(param);
        IMac sameKeyMac = imported.SKF_MacInit(param);
        // Both handles hold the same key and IV, so equal input gives equal MACs and different
        // input gives different ones.
        assertArrayEquals(mac.SKF_Mac(plain), sameKeyMac.SKF_Mac(plain));
        assertFalse(java.util.Arrays.equals(mac.SKF_Mac(plain), sameKeyMac.SKF_Mac("another".getBytes())));
        container.SKF_CloseContainer();
    }

    @Test
    public void digestWithPublicKeyAndIdIsTheSm2Hash() throws Exception {
        ILocalContainer container = localKeyContainer("Digest");
        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        publicKey.readFromByteArray(container.SKF_ExportPublicKey(true));
        // Passing the public key and the ID makes the digest include the SM2 identity value.
        // Feeding "mes" then "sage" shows that split updates equal the whole "message" that Sm2.e
        // hashes.
        IHash hash = device.SKF_DigestInit(Algorithm.SGD_SM3, publicKey, Sm2.DEFAULT_ID);
        hash.SKF_DigestUpdate("mes".getBytes());
        hash.SKF_DigestUpdate("sage".getBytes());
        assertArrayEquals(Sm2.e(Sm2.decode(publicKey.toByteArray()), "message".getBytes()), hash.SKF_DigestFinal());
        hash.SKF_CloseHandle();
        container.SKF_CloseContainer();
    }

    @Test
    public void agreementGivesBothSidesTheSameKey() throws Exception {
        ILocalContainer sponsor = localKeyContainer("Sponsor");
        ILocalContainer responder = localKeyContainer("Responder");
        ECCPublicKeyBlob sponsorKey = new ECCPublicKeyBlob();
        sponsorKey.readFromByteArray(sponsor.SKF_ExportPublicKey(true));
        ECCPublicKeyBlob responderKey = new ECCPublicKeyBlob();
        responderKey.readFromByteArray(responder.SKF_ExportPublicKey(true));

        ECCPublicKeyBlob sponsorTemp = new ECCPublicKeyBlob();
        // The order matters. The sponsor first makes its temporary key and an agreement handle.
        // The responder then uses the sponsor's fixed and temporary keys and both IDs to derive
        // its session and its own temporary key. Finally the sponsor's handle completes with the
        // responder's keys.
        ILocalAgreement agreement = sponsor.SKF_GenerateAgreementDataWithECC(Algorithm.SGD_SM4_ECB, sponsorTemp, "alice".getBytes());
        ECCPublicKeyBlob responderTemp = new ECCPublicKeyBlob();
        ISessionKey responderSession = responder.SKF_GenerateAgreementDataAndKeyWithECC(PIN, Algorithm.SGD_SM4_ECB,
                sponsorKey, sponsorTemp, responderTemp, "bob".getBytes(), "alice".getBytes());
        ISessionKey sponsorSession = agreement.SKF_GenerateKeyWithECC(PIN, responderKey, responderTemp, "bob".getBytes());

        BlockCipherParam param = new BlockCipherParam();
        // ECB takes no IV, so only padding is set.
        param.setPaddingType(PaddingType.PKCS5Padding);
        sponsorSession.SKF_EncryptInit(param);
        byte[] cipher = sponsorSession.SKF_Encrypt("agreed".getBytes());
        responderSession.SKF_DecryptInit(param);
        assertEquals("agreed", new String(responderSession.SKF_Decrypt(cipher)));
        sponsor.SKF_CloseContainer();
        responder.SKF_CloseContainer();
    }

    @Test
    public void callsAfterDisconnectAreRefusedUntilInitialize() throws Exception {
        // The application is closed first. After disconnect, both reporting styles give
        // SAR_NOTINITIALIZEERR. The closing setUp() initializes the device again and opens or
        // creates TestApp, so tearDown can still close and delete it.
        app.SKF_CloseApplication();
        assertEquals(ResultCode.SAR_OK, device.SKF_DisconnectDev());
        assertEquals(ResultCode.SAR_NOTINITIALIZEERR, device.SKF_EnumApplication(new ArrayList<>()));
        assertEquals(ResultCode.SAR_NOTINITIALIZEERR.value(), error(() -> device.SKF_OpenApplication("TestApp")));
        setUp();
    }
}
