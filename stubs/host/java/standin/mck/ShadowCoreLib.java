/*
 * Every object a caller holds is a number from one static handle table, so applications,
 * containers, digests, session keys and agreements share one counter and one close path, and a
 * handle of the wrong kind reads as null. All state is static and shared by every instance.
 * Setting up a co-operative key needs a fixed order: GenerateSignKeyLocalPart parks the two
 * randoms, and GenerateSignKeyWithRandom moves them into a container. A PIN change likewise keeps
 * its new randoms aside until ChangeSignKeyPINUpdateWithServerCooperation commits them. Session
 * keys buffer input across update calls and keep their SM4 chaining state until the next init.
 */
package standin.mck;

import com.brirevel.mck.blob.BlockCipherParam;
import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.blob.EnvelopedKeyBlob;
import com.brirevel.mck.comm.ServerAuthInfo;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ByteArray;
import com.brirevel.mck.data.ContainerType;
import com.brirevel.mck.data.FileAttribute;
import com.brirevel.mck.data.Handle;
import com.brirevel.mck.data.Int;
import com.brirevel.mck.data.PaddingType;
import com.brirevel.mck.data.ResultCode;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Sm2;

import static standin.Sm2.N;

/**
 * Stand-in for the native library mck-lib (a device that cannot be had here): a Robolectric shadow
 * of CoreLib that keeps applications, containers, keys and files in memory and hands the crypto on
 * to BouncyCastle. A co-operative sign key is split as in two-party SM2: the device's part d1 comes
 * from the PIN and two randoms, d1 = SM3(PIN || rand1) + rand2 mod n, the key server holds d2, and
 * the public key is P = ((d1 d2)^-1 - 1) G. A wrong PIN gives a wrong d1, so its signature does not
 * verify and its decryption fails the SM2 hash check.
 */
@Implements(className = "com.brirevel.mck.CoreLib", isInAndroidSdk = false)
public class ShadowCoreLib {
    private static final int OK = ResultCode.SAR_OK.value();

    static final class Container {
        final String name;
        int type = ContainerType.NoKey.value();
        BigInteger d;            // local sign key
        String pin;              // PIN of the local sign key
        ECPoint publicKey;       // sign public key (local or co-operative)
        byte[] rand1, rand2;     // co-operative key: with the PIN they give d1
        byte[] tempRand1, tempRand2;
        String keyID = "";
        String appID, appSecret, servers;
        BigInteger encD;         // imported encryption key pair
        ECPoint encPublicKey;
        boolean dataKeyLoaded;
        final byte[][] certificates = new byte[2][];
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, int[]> rights = new HashMap<>();

        Container(String name) {
            this.name = name;
        }
    }

    static final class SessionKey {
        byte[] key;
        int alg;
        BlockCipherParam param;
        BlockCipher mode;        // made at the first block after EncryptInit/DecryptInit
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
    }

    static final class Agreement {
        Container container;
        BigInteger tempD;
        ECPoint tempPublicKey;
        byte[] selfID;
        int alg;
    }

    private static boolean initialized;
    private static final BigInteger deviceRootKey = Sm2.randomScalar();
    private static final Map<String, Map<String, Container>> apps = new LinkedHashMap<>();
    private static final Map<Integer, Object> handles = new HashMap<>();
    private static int nextHandle = 1;
    private static byte[][] pendingRandoms;

    private static int open(Object object, Handle handle) {
        int h = nextHandle++;
        handles.put(h, object);
        handle.setHandle(h);
        return OK;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(int handle, Class<T> type) {
        Object object = handles.get(handle);
        return type.isInstance(object) ? (T) object : null;
    }

    private static BigInteger d1(String pin, byte[] rand1, byte[] rand2) {
        return new BigInteger(1, Sm2.sm3(pin.getBytes(), rand1)).add(new BigInteger(1, rand2)).mod(N);
    }

    private static int code(ResultCode code) {
        return code.value();
    }

    // ---------------------------------------------------------------- device

    @Implementation
    protected void init() {
    }

    @Implementation
    protected int InitializeJNI(String paths, String libPath) {
        initialized = true;
        return OK;
    }

    @Implementation
    protected void Finalize() {
        initialized = false;
    }

    @Implementation
    protected int CheckCallingAppDirectory(String startdir) {
        return initialized ? OK : code(ResultCode.SAR_NOTINITIALIZEERR);
    }

    @Implementation
    protected int CloseHandle(int type, int handle) {
        return handles.remove(handle) != null ? OK : code(ResultCode.SAR_INVALIDPARAMERR);
    }

    @Implementation
    protected int GenRandom(byte[] retData) {
        Sm2.RANDOM.nextBytes(retData);
        return OK;
    }

    // ---------------------------------------------------------------- applications

    @Implementation
    protected int CreateApplication(String appName, String adminKey, int adminRights, String userKey, int userRights,
                                    int flag, Handle appHandle) {
        if (apps.containsKey(appName)) {
            return code(ResultCode.SAR_APPLICATIONEXISTS);
        }
        apps.put(appName, new LinkedHashMap<>());
        return OpenApplication(appName, appHandle);
    }

    @Implementation
    protected int OpenApplication(String appName, Handle appHandle) {
        Map<String, Container> app = apps.get(appName);
        return app == null ? code(ResultCode.SAR_APPLICATIONNOTEXISTS) : open(app, appHandle);
    }

    @Implementation
    protected int CloseApplication(int appHandle) {
        return CloseHandle(0, appHandle);
    }

    @Implementation
    protected int EnumApplications(String path, List<String> appNameList) {
        for (String name : apps.keySet()) {
            if (name.startsWith(path + "/")) {
                appNameList.add(name.substring(path.length() + 1));
            }
        }
        return OK;
    }

    @Implementation
    protected int DeleteApplication(String appName) {
        return apps.remove(appName) != null ? OK : code(ResultCode.SAR_APPLICATIONNOTEXISTS);
    }

    // ---------------------------------------------------------------- containers

    @SuppressWarnings("unchecked")
    private static Map<String, Container> app(int appHandle) {
        return get(appHandle, Map.class);
    }

    @Implementation
    protected int CreateContainer(int appHandle, String containerName, Handle conHandle) {
        Map<String, Container> app = app(appHandle);
        if (app == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        if (app.containsKey(containerName)) {
            return code(ResultCode.SAR_FAIL);
        }
        Container container = new Container(containerName);
        app.put(containerName, container);
        return open(container, conHandle);
    }

    @Implementation
    protected int OpenContainer(int appHandle, String containerName, Handle conHandle) {
        Map<String, Container> app = app(appHandle);
        Container container = app == null ? null : app.get(containerName);
        return container == null ? code(ResultCode.SAR_CONTAINERNOTEXIST) : open(container, conHandle);
    }

    @Implementation
    protected int CloseContainer(int conHandle) {
        return CloseHandle(0, conHandle);
    }

    @Implementation
    protected int DeleteContainer(int appHandle, String containerName) {
        Map<String, Container> app = app(appHandle);
        return app != null && app.remove(containerName) != null ? OK : code(ResultCode.SAR_CONTAINERNOTEXIST);
    }

    @Implementation
    protected int EnumContainers(int appHandle, List<String> conNameList) {
        Map<String, Container> app = app(appHandle);
        if (app == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        conNameList.addAll(app.keySet());
        return OK;
    }

    @Implementation
    protected int GetContainerType(int conHandle, Int containerType) {
        Container c = get(conHandle, Container.class);
        if (c == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        containerType.setInt(c.type);
        return OK;
    }

    @Implementation
    protected int ImportCertificate(int containerHandle, boolean isSignKey, byte[] certData) {
        get(containerHandle, Container.class).certificates[isSignKey ? 0 : 1] = certData.clone();
        return OK;
    }

    @Implementation
    protected int ExportCertificate(int conHandle, boolean isSign, ByteArray certificate) {
        byte[] cert = get(conHandle, Container.class).certificates[isSign ? 0 : 1];
        if (cert == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        certificate.setByteArray(cert.clone());
        return OK;
    }

    // ---------------------------------------------------------------- files

    @Implementation
    protected int CreateFile(int appHandle, String fileName, int fileSize, int readRights, int writeRights) {
        Container c = get(appHandle, Container.class);
        if (c.files.containsKey(fileName)) {
            return code(ResultCode.SAR_FILEERR);
        }
        c.files.put(fileName, new byte[fileSize]);
        c.rights.put(fileName, new int[]{readRights, writeRights});
        return OK;
    }

    @Implementation
    protected int WriteFile(int appHandle, String fileName, int offset, byte[] data, int length) {
        byte[] file = get(appHandle, Container.class).files.get(fileName);
        if (file == null) {
            return code(ResultCode.SAR_FILEERR);
        }
        if ((long) offset + length > file.length) {
            return code(ResultCode.SAR_INDATALENERR);
        }
        System.arraycopy(data, 0, file, offset, length);
        return OK;
    }

    @Implementation
    protected int ReadFile(int appHandle, String fileName, int offset, int length, ByteArray retData) {
        byte[] file = get(appHandle, Container.class).files.get(fileName);
        if (file == null) {
            return code(ResultCode.SAR_FILEERR);
        }
        if ((long) offset + length > file.length) {
            return code(ResultCode.SAR_INDATALENERR);
        }
        retData.setByteArray(Arrays.copyOfRange(file, offset, offset + length));
        return OK;
    }

    @Implementation
    protected int EnumFiles(int appHandle, List<String> fileList) {
        fileList.addAll(get(appHandle, Container.class).files.keySet());
        return OK;
    }

    @Implementation
    protected int GetFileInfo(int appHandle, String fileName, FileAttribute fileAttribute) {
        Container c = get(appHandle, Container.class);
        byte[] file = c.files.get(fileName);
        if (file == null) {
            return code(ResultCode.SAR_FILEERR);
        }
        fileAttribute.setFileName(fileName);
        fileAttribute.setFileSize(file.length);
        fileAttribute.setReadRights(c.rights.get(fileName)[0]);
        fileAttribute.setWriteRights(c.rights.get(fileName)[1]);
        return OK;
    }

    @Implementation
    protected int DeleteFile(int appHandle, String fileName) {
        return get(appHandle, Container.class).files.remove(fileName) != null ? OK : code(ResultCode.SAR_FILEERR);
    }

    // ---------------------------------------------------------------- data encryption key

    @Implementation
    protected int CheckDataEncryptionKeyStatus(int conHandle) {
        return get(conHandle, Container.class).dataKeyLoaded ? OK : code(ResultCode.SAR_DATAKEYERR);
    }

    @Implementation
    protected int RestoreDataEncryptionKey(int conHandle, String pin) {
        Container c = get(conHandle, Container.class);
        if (!pin.equals(c.pin)) {
            return code(ResultCode.SAR_PININCORRECT);
        }
        c.dataKeyLoaded = true;
        return OK;
    }

    @Implementation
    protected int EraseDataEncryptionKey(int conHandle) {
        get(conHandle, Container.class).dataKeyLoaded = false;
        return OK;
    }

    /** The co-operative key's data key is proven by a co-operative decryption of a fresh cipher. */
    @Implementation
    protected int RestoreDataEncryptionKeyInitializeWithServerCooperation(int containerHandle, ByteArray serverPart,
                                                                          ByteArray cipherPart) {
        Container c = get(containerHandle, Container.class);
        try {
            byte[] cipher = Sm2.encrypt(c.publicKey, Sm2.sm3(c.rand1));
            BigInteger k = Sm2.randomScalar();
            serverPart.setByteArray(Sm2.concat(Sm2.bytes32(k), cipher));
            cipherPart.setByteArray(Sm2.encode(Sm2.decode(Arrays.copyOfRange(cipher, 1, 65)).multiply(k)));
            return OK;
        } catch (Exception e) {
            return code(ResultCode.SAR_FAIL);
        }
    }

    @Implementation
    protected int RestoreDataEncryptionKeyIntegrateWithServerCooperation(int containerHandle, String pin, byte[] data,
                                                                         byte[] serverResult) {
        Container c = get(containerHandle, Container.class);
        byte[] plain = coDecrypt(c, pin, Sm2.integer(data, 0, 32), Arrays.copyOfRange(data, 32, data.length), serverResult);
        if (plain == null) {
            return code(ResultCode.SAR_PININCORRECT);
        }
        c.dataKeyLoaded = true;
        return OK;
    }

    // ---------------------------------------------------------------- local keys

    @Implementation
    protected int GenECCKeyPair(int conHandle, String password, int algID, ECCPublicKeyBlob eccPubKeyBlob) {
        Container c = get(conHandle, Container.class);
        c.d = Sm2.randomScalar();
        c.publicKey = Sm2.multiplyG(c.d);
        c.pin = password;
        c.type = ContainerType.SM2_LOCAL.value();
        eccPubKeyBlob.readFromByteArray(Sm2.encode(c.publicKey));
        return OK;
    }

    @Implementation
    protected int GenerateECCKeyPair(byte[] pubKey, byte[] priKey) {
        BigInteger d = Sm2.randomScalar();
        System.arraycopy(Sm2.encode(Sm2.multiplyG(d)), 0, pubKey, 0, 64);
        System.arraycopy(Sm2.bytes32(d), 0, priKey, 0, 32);
        return OK;
    }

    @Implementation
    protected int ExportPublicKey(int conHandle, boolean isSign, ByteArray publicKeyBuf) {
        Container c = get(conHandle, Container.class);
        if (c == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        ECPoint key = isSign ? c.publicKey : c.encPublicKey;
        if (key == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        publicKeyBuf.setByteArray(Sm2.encode(key));
        return OK;
    }

    @Implementation
    protected int CheckKeyPairExistence(int conHandle, boolean isSign) {
        Container c = get(conHandle, Container.class);
        if (c == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        return (isSign ? c.publicKey : c.encPublicKey) != null ? OK : code(ResultCode.SAR_KEYNOTFOUNDERR);
    }

    private static int signLocal(Container c, String pin, byte[] e, ECCSignatureBlob sign) {
        if (c.d == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        if (!pin.equals(c.pin)) {
            return code(ResultCode.SAR_PININCORRECT);
        }
        sign.readFromByteArray(Sm2.sign(c.d, e));
        return OK;
    }

    @Implementation
    protected int ECCSignData(int conHandle, String password, byte[] data, ECCSignatureBlob sign) {
        return signLocal(get(conHandle, Container.class), password, data, sign);
    }

    @Implementation
    protected int ECCHashAndSignData(int conHandle, String pin, byte[] data, ECCSignatureBlob signResult) {
        Container c = get(conHandle, Container.class);
        return c.publicKey == null ? code(ResultCode.SAR_KEYNOTFOUNDERR)
                : signLocal(c, pin, Sm2.e(c.publicKey, data), signResult);
    }

    @Implementation
    protected int ECCVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob sign) {
        return Sm2.verify(Sm2.decode(publicKey.toByteArray()), data, sign.getR(), sign.getS())
                ? OK : code(ResultCode.SAR_FAIL);
    }

    @Implementation
    protected int ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob signValue) {
        ECPoint key = Sm2.decode(publicKey.toByteArray());
        return ECCVerify(publicKey, Sm2.e(key, data), signValue);
    }

    @Implementation
    protected int ExtECCEncrypt(ECCPublicKeyBlob pulic, byte[] plain, ECCCipherBlob eccCipher) {
        try {
            eccCipher.readFromByteArray(Sm2.encrypt(Sm2.decode(pulic.toByteArray()), plain));
            return OK;
        } catch (Exception e) {
            return code(ResultCode.SAR_FAIL);
        }
    }

    private static int decrypt(BigInteger d, byte[] cipher, ByteArray plain) {
        try {
            plain.setByteArray(Sm2.decrypt(d, cipher));
            return OK;
        } catch (Exception e) {
            return code(ResultCode.SAR_DECRYPTERR);
        }
    }

    @Implementation
    protected int ECCDecrypt(int conHandle, ECCCipherBlob eccCipher, ByteArray plainTextBuf) {
        Container c = get(conHandle, Container.class);
        BigInteger d = c.encD != null ? c.encD : c.d;
        return d == null ? code(ResultCode.SAR_KEYNOTFOUNDERR) : decrypt(d, eccCipher.toByteArray(), plainTextBuf);
    }

    @Implementation
    protected int ECCDecryptBySignKeyPair(int containerHandle, String pin, ECCCipherBlob eccCipherBlob, ByteArray plain) {
        Container c = get(containerHandle, Container.class);
        if (c.d == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        return pin.equals(c.pin) ? decrypt(c.d, eccCipherBlob.toByteArray(), plain) : code(ResultCode.SAR_PININCORRECT);
    }

    @Implementation
    protected int SM2Decrypt(byte[] x, byte[] y, ByteArray plain) {
        return decrypt(new BigInteger(1, x), y, plain);
    }

    @Implementation
    protected int VerifySignKeyPIN(int conHandle, String pin) {
        return pin.equals(get(conHandle, Container.class).pin) ? OK : code(ResultCode.SAR_PININCORRECT);
    }

    @Implementation
    protected int ChangeSignKeyPIN(int conHandle, String oldPIN, String newPIN) {
        Container c = get(conHandle, Container.class);
        if (!oldPIN.equals(c.pin)) {
            return code(ResultCode.SAR_PININCORRECT);
        }
        c.pin = newPIN;
        return OK;
    }

    /** Backup of a local sign key: SM4-ECB under SM3(PIN) of d || P. */
    @Implementation
    protected int BackupSignKeyData(int conHandle, ByteArray backupData) {
        Container c = get(conHandle, Container.class);
        if (c.d == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        backupData.setByteArray(sm4Ecb(true, pinKey(c.pin), Sm2.concat(Sm2.bytes32(c.d), Sm2.encode(c.publicKey))));
        return OK;
    }

    @Implementation
    protected int RestoreSignKeyData(int conHandle, String adminPIN, byte[] backupData) {
        if (backupData == null || backupData.length != 96) {
            return code(ResultCode.SAR_KEYBACKUPDATAERR);
        }
        byte[] plain = sm4Ecb(false, pinKey(adminPIN), backupData);
        BigInteger d = Sm2.integer(plain, 0, 32);
        ECPoint publicKey = Sm2.multiplyG(d);
        if (!Arrays.equals(Sm2.encode(publicKey), Arrays.copyOfRange(plain, 32, 96))) {
            return code(ResultCode.SAR_PININCORRECT);
        }
        Container c = get(conHandle, Container.class);
        c.d = d;
        c.publicKey = publicKey;
        c.pin = adminPIN;
        c.type = ContainerType.SM2_LOCAL.value();
        return OK;
    }

    private static byte[] pinKey(String pin) {
        return Arrays.copyOf(Sm2.sm3(pin.getBytes()), 16);
    }

    /** Imports the encryption key pair of an envelope, its private key SM4-encrypted with the session key. */
    @Implementation
    protected int ImportECCKeyPairWithSessionKey(int containerHandle, EnvelopedKeyBlob envelopedKeyBlob,
                                                 byte[] decryptSessionKeyBytes) {
        byte[] encrypted = envelopedKeyBlob.getEncryptedPriKey();
        if (decryptSessionKeyBytes == null || decryptSessionKeyBytes.length != 16 || encrypted.length % 16 != 0
                || encrypted.length < 32) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        byte[] plain = sm4Ecb(false, decryptSessionKeyBytes, encrypted);
        BigInteger d = Sm2.integer(plain, plain.length - 32, 32);
        ECPoint publicKey = Sm2.multiplyG(d);
        if (!Arrays.equals(Sm2.encode(publicKey), Sm2.encode(Sm2.decode(envelopedKeyBlob.getPubKey().toByteArray())))) {
            return code(ResultCode.SAR_FAIL);
        }
        Container c = get(containerHandle, Container.class);
        c.encD = d;
        c.encPublicKey = publicKey;
        return OK;
    }

    // ---------------------------------------------------------------- co-operative key

    @Implementation
    protected int GenerateSignKeyLocalPart(String pin, byte[] rand1, byte[] rand2, byte[] localPubKey,
                                           byte[] adminPubKey, ByteArray keyData) {
        BigInteger d1 = d1(pin, rand1, rand2);
        byte[] p1 = Sm2.encode(Sm2.multiplyG(d1.modInverse(N)));
        System.arraycopy(p1, 0, localPubKey, 0, 64);
        // The reset data: d1 and P1's x, encrypted to the admin key, or to the device's own key.
        ECPoint resetKey = adminPubKey != null ? Sm2.decode(adminPubKey) : Sm2.multiplyG(deviceRootKey);
        try {
            keyData.setByteArray(Sm2.encrypt(resetKey, Sm2.concat(Sm2.bytes32(d1), Arrays.copyOf(p1, 32))));
        } catch (Exception e) {
            return code(ResultCode.SAR_FAIL);
        }
        pendingRandoms = new byte[][]{rand1.clone(), rand2.clone()};
        return OK;
    }

    @Implementation
    protected int GenerateSignKeyWithRandom(int containerHandle, String keyID, byte[] serverPubKey, String appID,
                                           String appSecret, String serverAddresses, ECCPublicKeyBlob eccPublicKeyBlob,
                                           boolean generateNewRootKey) {
        Container c = get(containerHandle, Container.class);
        if (pendingRandoms == null || serverPubKey == null || serverPubKey.length < 64) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        c.rand1 = pendingRandoms[0];
        c.rand2 = pendingRandoms[1];
        pendingRandoms = null;
        c.keyID = keyID;
        c.publicKey = Sm2.decode(serverPubKey);
        c.appID = appID;
        c.appSecret = appSecret;
        c.servers = serverAddresses;
        c.d = null;
        c.type = ContainerType.SM2_COOP.value();
        eccPublicKeyBlob.readFromByteArray(Sm2.encode(c.publicKey));
        return OK;
    }

    @Implementation
    protected String GetSignKeyID(int containerHandle) {
        Container c = get(containerHandle, Container.class);
        return c == null ? "" : c.keyID;
    }

    @Implementation
    protected int SetServerAuthInfo(int conHandle, String appId, String secret, String jsonServer) {
        Container c = get(conHandle, Container.class);
        c.appID = appId;
        c.appSecret = secret;
        c.servers = jsonServer;
        return OK;
    }

    @Implementation
    protected int GetServerAuthInfo(int conHandle, ServerAuthInfo serverAuthInfo) {
        Container c = get(conHandle, Container.class);
        if (c.appID != null) {
            serverAuthInfo.setAppID(c.appID);
            serverAuthInfo.setAppSecret(c.appSecret);
            serverAuthInfo.setServerListString(c.servers);
            serverAuthInfo.setKeyID(c.keyID);
        }
        return OK;
    }

    /** Q = k1 G || e goes to the server; e || k1 stays. */
    @Implementation
    protected int SM2CoSignInitialize(int containerHandle, byte[] data, ByteArray hash, ByteArray Q, boolean needHash) {
        Container c = get(containerHandle, Container.class);
        if (c.publicKey == null || (!needHash && data.length != 32)) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        byte[] e = needHash ? Sm2.e(c.publicKey, data) : data.clone();
        BigInteger k1 = Sm2.randomScalar();
        Q.setByteArray(Sm2.concat(Sm2.encode(Sm2.multiplyG(k1)), e));
        hash.setByteArray(Sm2.concat(e, Sm2.bytes32(k1)));
        return OK;
    }

    /** s = d1 k1 s2 + d1 s3 - r from the server's r || s2 || s3. */
    @Implementation
    protected int SM2CoSignIntegrate(int containerHandle, String pin, byte[] hashData, byte[] serverResult,
                                     ECCSignatureBlob signatureBlob) {
        Container c = get(containerHandle, Container.class);
        if (serverResult == null || serverResult.length != 96 || c.rand1 == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        BigInteger d1 = d1(pin, c.rand1, c.rand2);
        BigInteger k1 = Sm2.integer(hashData, 32, 32);
        BigInteger r = Sm2.integer(serverResult, 0, 32);
        BigInteger s2 = Sm2.integer(serverResult, 32, 32);
        BigInteger s3 = Sm2.integer(serverResult, 64, 32);
        BigInteger s = d1.multiply(k1).multiply(s2).add(d1.multiply(s3)).subtract(r).mod(N);
        if (s.signum() == 0 || s.add(r).equals(N)) {
            return code(ResultCode.SAR_FAIL);
        }
        signatureBlob.readFromByteArray(Sm2.concat(Sm2.bytes32(r), Sm2.bytes32(s)));
        return OK;
    }

    /** k C1 goes to the server, k stays. */
    @Implementation
    protected int SM2CoDecryptInitialize(byte[] x, byte[] y, ByteArray inter, ByteArray data) {
        BigInteger k = Sm2.randomScalar();
        inter.setByteArray(Sm2.bytes32(k));
        data.setByteArray(Sm2.encode(Sm2.decode(Sm2.concat(x, y)).multiply(k)));
        return OK;
    }

    @Implementation
    protected int SM2CoDecryptIntegrate(int containerHandle, String pin, byte[] enc0, ECCCipherBlob eccCipherBlob,
                                        byte[] dec0, ByteArray plain) {
        byte[] result = coDecrypt(get(containerHandle, Container.class), pin, new BigInteger(1, enc0),
                eccCipherBlob.toByteArray(), dec0);
        if (result == null) {
            return code(ResultCode.SAR_PININCORRECT);
        }
        plain.setByteArray(result);
        return OK;
    }

    /** [d] C1 = (k d1)^-1 (server's d2^-1 k C1) - C1, then the SM2 KDF and hash check. */
    private static byte[] coDecrypt(Container c, String pin, BigInteger k, byte[] cipher, byte[] serverResult) {
        if (c.rand1 == null || serverResult == null || serverResult.length != 64) {
            return null;
        }
        BigInteger d1 = d1(pin, c.rand1, c.rand2);
        ECPoint c1 = Sm2.decode(Arrays.copyOfRange(cipher, 1, 65));
        ECPoint shared = Sm2.decode(serverResult).multiply(k.multiply(d1).modInverse(N)).subtract(c1).normalize();
        byte[] xy = Sm2.encode(shared);
        byte[] c2 = Arrays.copyOfRange(cipher, 97, cipher.length);
        byte[] t = Sm2.kdf(xy, c2.length);
        byte[] m = new byte[c2.length];
        for (int i = 0; i < m.length; i++) {
            m[i] = (byte) (c2[i] ^ t[i]);
        }
        byte[] c3 = Sm2.sm3(Arrays.copyOf(xy, 32), m, Arrays.copyOfRange(xy, 32, 64));
        return Arrays.equals(c3, Arrays.copyOfRange(cipher, 65, 97)) ? m : null;
    }

    /** New randoms that give the same d1 under the new PIN; kept until the server has backed them up. */
    @Implementation
    protected int ChangeSignKeyPINAndRandomWithServerCooperation(int containerHandle, String oldPIN, String newPIN,
                                                                 byte[] rand1, byte[] rand2) {
        Container c = get(containerHandle, Container.class);
        if (c.rand1 == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        newRandoms(d1(oldPIN, c.rand1, c.rand2), newPIN, rand1, rand2);
        c.tempRand1 = rand1.clone();
        c.tempRand2 = rand2.clone();
        return OK;
    }

    private static void newRandoms(BigInteger d1, String pin, byte[] rand1, byte[] rand2) {
        Sm2.RANDOM.nextBytes(rand1);
        BigInteger r2 = d1.subtract(new BigInteger(1, Sm2.sm3(pin.getBytes(), rand1))).mod(N);
        System.arraycopy(Sm2.bytes32(r2), 0, rand2, 0, 32);
    }

    @Implementation
    protected int ChangeSignKeyPINUpdateWithServerCooperation(int containerHandle) {
        Container c = get(containerHandle, Container.class);
        if (c.tempRand1 == null) {
            return code(ResultCode.SAR_FAIL);
        }
        c.rand1 = c.tempRand1;
        c.rand2 = c.tempRand2;
        c.tempRand1 = c.tempRand2 = null;
        return OK;
    }

    /**
     * The payload is the reset data (or its plaintext, d1 and P1's x, from an admin who decrypted
     * it); the new randoms give the same d1 under the new PIN.
     */
    @Implementation
    protected int ResetSignKeyPINAndRandom(byte[] payload, String pin, byte[] rand1, byte[] rand2, byte[] localPubKey) {
        byte[] plain = payload;
        if (payload.length != 64) {
            try {
                plain = Sm2.decrypt(deviceRootKey, payload);
            } catch (Exception e) {
                return code(ResultCode.SAR_DECRYPTERR);
            }
        }
        BigInteger d1 = Sm2.integer(plain, 0, 32);
        if (!Arrays.equals(Sm2.encode(Sm2.multiplyG(d1.modInverse(N))), localPubKey)) {
            return code(ResultCode.SAR_KEYBACKUPDATAERR);
        }
        newRandoms(d1, pin, rand1, rand2);
        pendingRandoms = new byte[][]{rand1.clone(), rand2.clone()};
        return OK;
    }

    /** Decrypts the key server's answer in place: XOR with the SM3 KDF of the 16-byte response key. */
    @Implementation
    protected int SM3KDFDecrypt(byte[] x, byte[] y, int dataLen) {
        byte[] t = Sm2.kdf(y, x.length);
        for (int i = 0; i < x.length; i++) {
            x[i] ^= t[i];
        }
        return OK;
    }

    // ---------------------------------------------------------------- digest

    @Implementation
    protected int DigestInit(int appHandle, ECCPublicKeyBlob publicKey, byte[] id, Handle digestHandler) {
        if (appHandle != Algorithm.SGD_SM3.value()) {
            return code(ResultCode.SAR_NOTSUPPORTALG);
        }
        ByteArrayOutputStream digest = new ByteArrayOutputStream();
        if (id != null) {
            digest.writeBytes(Sm2.z(Sm2.decode(publicKey.toByteArray()), id));
        }
        return open(digest, digestHandler);
    }

    @Implementation
    protected int DigestUpdate(int digestHandle, byte[] data) {
        ByteArrayOutputStream digest = get(digestHandle, ByteArrayOutputStream.class);
        if (digest == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        digest.writeBytes(data);
        return OK;
    }

    @Implementation
    protected int DigestFinal(int digestHandle, ByteArray digest) {
        ByteArrayOutputStream data = get(digestHandle, ByteArrayOutputStream.class);
        if (data == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        digest.setByteArray(Sm2.sm3(data.toByteArray()));
        data.reset();
        return OK;
    }

    @Implementation
    protected int Digest(int digestHandle, byte[] data, ByteArray digest) {
        int ret = DigestUpdate(digestHandle, data);
        return ret == OK ? DigestFinal(digestHandle, digest) : ret;
    }

    // ---------------------------------------------------------------- session keys and MAC

    private static SessionKey sessionKey(byte[] key, int alg) {
        SessionKey sk = new SessionKey();
        sk.key = key;
        sk.alg = alg;
        return sk;
    }

    @Implementation
    protected int ImportSessionKey(int accountHandle, int SessionKeyHandle, byte[] key, Handle keyHandle) {
        Container c = get(accountHandle, Container.class);
        BigInteger d = c.encD != null ? c.encD : c.d;
        if (d == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        ByteArray plain = new ByteArray();
        int ret = decrypt(d, key, plain);
        return ret != OK ? ret : open(sessionKey(plain.getByteArray(), SessionKeyHandle), keyHandle);
    }

    @Implementation
    protected int ECCExportSessionKey(int SessionKeyHandle, int memAlg, ECCPublicKeyBlob accountPublicKey,
                                      ECCCipherBlob cipherKey, Handle keyHandle) {
        byte[] key = new byte[16];
        Sm2.RANDOM.nextBytes(key);
        int ret = ExtECCEncrypt(accountPublicKey, key, cipherKey);
        return ret != OK ? ret : open(sessionKey(key, memAlg), keyHandle);
    }

    private static int cipherInit(int keyHandle, BlockCipherParam param) {
        SessionKey sk = get(keyHandle, SessionKey.class);
        if (sk == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        sk.param = param;
        sk.mode = null;
        sk.pending.reset();
        return OK;
    }

    /** Whole blocks of the pending data; at the end, padding (or none) as the parameters say. */
    private static int cipherRun(int keyHandle, boolean encrypt, byte[] data, boolean last, ByteArray out) {
        SessionKey sk = get(keyHandle, SessionKey.class);
        if (sk == null || sk.param == null) {
            return code(ResultCode.SAR_NOTINITIALIZEERR);
        }
        sk.pending.writeBytes(data);
        byte[] pending = sk.pending.toByteArray();
        boolean pad = sk.param.getPaddingType() == PaddingType.PKCS5Padding;
        int length = last ? pending.length : pending.length / 16 * 16;
        if (!last && !encrypt && pad && length == pending.length && length > 0) {
            length -= 16; // keep the last block: it may hold the padding
        }
        byte[] chunk = Arrays.copyOf(pending, length);
        if (last && encrypt && pad) {
            chunk = PaddingType.PKCS5Pad(chunk);
        }
        if (chunk.length % 16 != 0) {
            return code(ResultCode.SAR_INDATALENERR);
        }
        byte[] result = sm4(sk, encrypt, chunk);
        if (last && !encrypt && pad && result.length > 0) {
            result = PaddingType.PKCS5Unpad(result);
            if (result == null) {
                return code(ResultCode.SAR_DECRYPTERR);
            }
        }
        sk.pending.reset();
        sk.pending.writeBytes(Arrays.copyOfRange(pending, length, pending.length));
        out.setByteArray(result);
        return OK;
    }

    /** SM4 in the session key's mode (CBC, CFB or OFB with 128-bit feedback; ECB otherwise), chained across calls. */
    private static byte[] sm4(SessionKey sk, boolean encrypt, byte[] data) {
        if (sk.mode == null) {
            SM4Engine engine = new SM4Engine();
            byte[] iv = sk.param.getIV() != null ? Arrays.copyOf(sk.param.getIV(), 16) : new byte[16];
            if (sk.alg == Algorithm.SGD_SM4_CBC.value()) {
                sk.mode = CBCBlockCipher.newInstance(engine);
            } else if (sk.alg == Algorithm.SGD_SM4_CFB.value()) {
                sk.mode = CFBBlockCipher.newInstance(engine, 128);
            } else if (sk.alg == Algorithm.SGD_SM4_OFB.value()) {
                sk.mode = new OFBBlockCipher(engine, 128);
            } else {
                sk.mode = engine;
            }
            sk.mode.init(encrypt, sk.mode == engine ? new KeyParameter(sk.key)
                    : new ParametersWithIV(new KeyParameter(sk.key), iv));
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            sk.mode.processBlock(data, i, out, i);
        }
        return out;
    }

    private static byte[] sm4Ecb(boolean encrypt, byte[] key, byte[] data) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i + 16 <= data.length; i += 16) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    @Implementation
    protected int EncryptInit(int keyHandle, BlockCipherParam cipherParam) {
        return cipherInit(keyHandle, copy(cipherParam));
    }

    @Implementation
    protected int EncryptUpdate(int keyHandle, byte[] data, ByteArray cipher) {
        return cipherRun(keyHandle, true, data, false, cipher);
    }

    @Implementation
    protected int EncryptFinal(int keyHandle, ByteArray cipherData) {
        return cipherRun(keyHandle, true, new byte[0], true, cipherData);
    }

    @Implementation
    protected int Encrypt(int keyHandle, byte[] data, ByteArray cipherData) {
        return cipherRun(keyHandle, true, data, true, cipherData);
    }

    @Implementation
    protected int DecryptInit(int keyHandle, BlockCipherParam cipherParam) {
        return cipherInit(keyHandle, copy(cipherParam));
    }

    @Implementation
    protected int DecryptUpdate(int keyHandle, byte[] data, ByteArray plainData) {
        return cipherRun(keyHandle, false, data, false, plainData);
    }

    @Implementation
    protected int DecryptFinal(int keyHandle, ByteArray plainData) {
        return cipherRun(keyHandle, false, new byte[0], true, plainData);
    }

    @Implementation
    protected int Decrypt(int keyHandle, byte[] data, ByteArray plainData) {
        return cipherRun(keyHandle, false, data, true, plainData);
    }

    private static BlockCipherParam copy(BlockCipherParam param) {
        BlockCipherParam copy = new BlockCipherParam();
        copy.setIV(param.getIV() == null ? null : param.getIV().clone());
        copy.setPaddingType(param.getPaddingType());
        return copy;
    }

    /** SM4 CBC-MAC: the last block of the CBC encryption, with padding as the parameters say. */
    @Implementation
    protected int MacInit(int keyHandle, BlockCipherParam cipherParam, Handle handle) {
        SessionKey key = get(keyHandle, SessionKey.class);
        if (key == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        SessionKey mac = sessionKey(key.key, Algorithm.SGD_SM4_CBC.value());
        mac.param = copy(cipherParam);
        return open(mac, handle);
    }

    @Implementation
    protected int MacUpdate(int keyHandle, byte[] data) {
        SessionKey mac = get(keyHandle, SessionKey.class);
        if (mac == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        mac.pending.writeBytes(data);
        return OK;
    }

    @Implementation
    protected int MacFinal(int keyHandle, ByteArray mac) {
        SessionKey sk = get(keyHandle, SessionKey.class);
        if (sk == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        byte[] data = sk.pending.toByteArray();
        sk.pending.reset();
        if (sk.param.getPaddingType() == PaddingType.PKCS5Padding) {
            data = PaddingType.PKCS5Pad(data);
        }
        if (data.length == 0 || data.length % 16 != 0) {
            return code(ResultCode.SAR_INDATALENERR);
        }
        byte[] cipher = sm4(sk, true, data);
        mac.setByteArray(Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length));
        return OK;
    }

    @Implementation
    protected int Mac(int keyHandle, byte[] data, ByteArray mac) {
        int ret = MacUpdate(keyHandle, data);
        return ret == OK ? MacFinal(keyHandle, mac) : ret;
    }

    // ---------------------------------------------------------------- key agreement (SM2 key exchange)

    private static BigInteger staticKey(Container c) {
        return c.encD != null ? c.encD : c.d;
    }

    @Implementation
    protected int GenerateAgreementDataWithECC(int accountHandle, int alg, ECCPublicKeyBlob localPublicKey,
                                               byte[] selfID, Handle agreementKeyHandle) {
        Container c = get(accountHandle, Container.class);
        if (staticKey(c) == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        Agreement agreement = new Agreement();
        agreement.container = c;
        agreement.tempD = Sm2.randomScalar();
        agreement.tempPublicKey = Sm2.multiplyG(agreement.tempD);
        agreement.selfID = selfID.clone();
        agreement.alg = alg;
        localPublicKey.readFromByteArray(Sm2.encode(agreement.tempPublicKey));
        return open(agreement, agreementKeyHandle);
    }

    /**
     * The responder's side. As MckDevice passes them, peerID is the responder's own ID and selfID
     * the sponsor's.
     */
    @Implementation
    protected int GenerateAgreementDataAndKeyWithECC(int accountHandle, int alg, ECCPublicKeyBlob sponsorsPublicKey,
                                                     ECCPublicKeyBlob sponsorsTemporaryPublicKey,
                                                     ECCPublicKeyBlob responsePublicKey, byte[] peerID, byte[] selfID,
                                                     Handle agreementKeyHandle) {
        Container c = get(accountHandle, Container.class);
        BigInteger d = staticKey(c);
        if (d == null) {
            return code(ResultCode.SAR_KEYNOTFOUNDERR);
        }
        BigInteger tempD = Sm2.randomScalar();
        responsePublicKey.readFromByteArray(Sm2.encode(Sm2.multiplyG(tempD)));
        byte[] key = exchange(false, d, tempD, peerID, sponsorsPublicKey, sponsorsTemporaryPublicKey, selfID);
        return open(sessionKey(key, alg), agreementKeyHandle);
    }

    @Implementation
    protected int GenerateKeyWithECC(int agreementKeyHandle, ECCPublicKeyBlob responsePublicKey,
                                     ECCPublicKeyBlob responseTemporaryPublicKey, byte[] selfID, Handle keyHandle) {
        Agreement agreement = get(agreementKeyHandle, Agreement.class);
        if (agreement == null) {
            return code(ResultCode.SAR_INVALIDPARAMERR);
        }
        byte[] key = exchange(true, staticKey(agreement.container), agreement.tempD, agreement.selfID,
                responsePublicKey, responseTemporaryPublicKey, selfID);
        return open(sessionKey(key, agreement.alg), keyHandle);
    }

    private static byte[] exchange(boolean initiator, BigInteger d, BigInteger tempD, byte[] ownID,
                                   ECCPublicKeyBlob peerKey, ECCPublicKeyBlob peerTempKey, byte[] peerID) {
        SM2KeyExchange exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator,
                new ECPrivateKeyParameters(d, Sm2.DOMAIN), new ECPrivateKeyParameters(tempD, Sm2.DOMAIN)), ownID));
        return exchange.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(
                new ECPublicKeyParameters(Sm2.decode(peerKey.toByteArray()), Sm2.DOMAIN),
                new ECPublicKeyParameters(Sm2.decode(peerTempKey.toByteArray()), Sm2.DOMAIN)), peerID));
    }
}
