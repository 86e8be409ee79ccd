/*
 * Exposes a native library's operations as methods of one lazily created instance, and builds key
 * operations on them that run jointly with a server. Most methods forward straight to native code.
 * They take integer handles and return an int result code, and they pass outputs back through
 * mutable holders such as Handle, ByteArray, Int and List. Each server-cooperative flow follows
 * the same path: a native local step, then hex-encoded intermediate data sent to ServerCooperation
 * on a worker thread, a one-count latch wait, and a native step that merges the server reply. The
 * admin public key feeds sign-key generation, and the reset-PIN info saved by one call must exist
 * before the reset call for the same container.
 */
package com.brirevel.mck;

import com.brirevel.mck.blob.BlockCipherParam;
import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.blob.EnvelopedKeyBlob;
import com.brirevel.mck.comm.KeyInfo;
import com.brirevel.mck.comm.ServerAuthInfo;
import com.brirevel.mck.comm.response.DecryptResponse;
import com.brirevel.mck.comm.response.GenKeyResponse;
import com.brirevel.mck.comm.response.KeyBackupResponse;
import com.brirevel.mck.comm.response.KeyRecoveryResponse;
import com.brirevel.mck.comm.response.SignDataResponse;
import com.brirevel.mck.data.ByteArray;
import com.brirevel.mck.data.FileAttribute;
import com.brirevel.mck.data.Handle;
import com.brirevel.mck.data.Int;
import com.brirevel.utils.LogUtils;
import com.brirevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.brirevel.mck.data.ResultCode.SAR_DECRYPTERR;
import static com.brirevel.mck.data.ResultCode.SAR_FAIL;
import static com.brirevel.mck.data.ResultCode.SAR_INVALIDPARAMERR;
import static com.brirevel.mck.data.ResultCode.SAR_KEYBACKUPDATAERR;
import static com.brirevel.mck.data.ResultCode.SAR_KEYNOTFOUNDERR;
import static com.brirevel.mck.data.ResultCode.SAR_OK;
import static com.brirevel.mck.data.ResultCode.SAR_PININCORRECT;
import static com.brirevel.mck.data.ResultCode.SAR_THREADSYNCHRONIZEERR;

/**
 * CoreLib为单实例，加载mck-lib库，将native方法直接暴露为类方法，
 * 并在此基础上实现与服务器协同的密钥操作
 */

final class CoreLib {

    /**
     * Shared tag for every LogUtils call in this class, so its messages can be filtered together.
     */
    private static final String TAG = "MCK-LIB";

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method can be called, including init in the constructor; if loading fails, class
        // initialization throws and no instance can be built.
        System.loadLibrary("mck-lib");
    }

    /**
     * Private, so getInstance is the only way to construct. The native init runs before the log
     * line, so "constructed" is logged only after init returns.
     */
    private CoreLib() {
        init();
        LogUtils.i(TAG, "constructed");
    }
    private native void init();
    /**
     * Neither InitializeJNI nor Finalize is called anywhere in this class; the constructor runs
     * only init, so these two are left for callers to invoke.
     */
    public native int InitializeJNI(String paths,String libPath);
    public native void Finalize();

    /**
     * Set once by getInstance and never cleared here, so every later call returns the same object
     * and the same per-instance state, such as mResetPINInfo.
     */
    private static CoreLib mInstance = null;
    /**
     * Synchronized on the class, so two threads making the first call at the same time cannot both
     * see null and build two instances with init running twice.
     */
    public synchronized static CoreLib getInstance() {
        if (mInstance == null) {
            LogUtils.i(TAG, "construct new instance of CoreLib");
            mInstance = new CoreLib();
        }
        return mInstance;
    }
    // 管理员公钥，生成签名密钥本地分量时使用
    private static byte[] mAdminPubKey = null;

    /***********************Interface**********************************************************************************************************/
    // container
    public native int OpenContainer(int appHandle, String containerName, Handle conHandle);
    public native int CloseContainer(int conHandle);
    /**
     * Like OpenContainer, the new container's handle comes back through the Handle holder, while
     * the int return carries only the result code.
     */
    public native int CreateContainer(int appHandle, String containerName, Handle conHandle);
    public native int DeleteContainer(int appHandle, String containerName);
    /**
     * The native side appends names into the list the caller supplies, so the caller owns the list
     * and should pass an empty one.
     */
    public native int EnumContainers(int appHandle, List<String> conNameList);
    /**
     * The type is written into the Int holder; the int return is still only a status.
     */
    public native int GetContainerType(int conHandle, Int containerType);

    // key

    public native int GenECCKeyPair(int conHandle, String password, int algID, ECCPublicKeyBlob eccPubKeyBlob);
    public native int ECCSignData(int conHandle, String password, byte[] data, ECCSignatureBlob sign);
    public native int ECCVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob sign);
    public native int ECCDecrypt(int conHandle, ECCCipherBlob eccCipher, ByteArray plainTextBuf);
    /**
     * isSign picks between the two key pairs of a container. VerifySignKeyPINWithServerCooperation
     * passes true and parses the raw bytes left in the ByteArray into an ECCPublicKeyBlob.
     */
    public native int ExportPublicKey(int conHandle, boolean isSign, ByteArray publicKeyBuf);

    //cert

    public native int ExportCertificate(int conHandle, boolean isSign, ByteArray certificate);

    // AppAuthKey

    public native int GenerateECCKeyPair(byte[] pubKey, byte[] priKey);
    /**
     * Unlike its neighbours, this returns its result as a String instead of a status code with an
     * output holder.
     */
    public native String GetSignKeyID(int containerHandle);

    // R&R

    public native int BackupSignKeyData(int conHandle, ByteArray backupData);
    public native int RestoreSignKeyData(int conHandle, String adminPIN, byte[] backupData);
    public native int VerifySignKeyPIN(int conHandle, String pin);
    public native int ChangeSignKeyPIN(int conHandle, String oldPIN, String newPIN);
    /**
     * The Java flows below call this with isSign true before import and signing, and treat any
     * nonzero return as "no sign key pair", mapping it to SAR_KEYNOTFOUNDERR.
     */
    public native int CheckKeyPairExistence(int conHandle, boolean isSign);
    public native int EraseDataEncryptionKey(int conHandle);

    // comm
    public native int SetServerAuthInfo(int conHandle, String appId,String secret,String jsonServer);
    /**
     * Fills the caller's ServerAuthInfo holder; SetServerAuthInfo passes the same kind of data in
     * as separate strings.
     */
    public native int GetServerAuthInfo(int conHandle, ServerAuthInfo serverAuthInfo);

    //File
    public native int EnumFiles(int appHandle, List<String> fileList);
    /**
     * File calls address a file by application handle plus name; attributes are returned through
     * the FileAttribute holder.
     */
    public native int GetFileInfo(int appHandle, String fileName, FileAttribute fileAttribute);
    public native int CreateFile(int appHandle, String fileName, int fileSize, int readRights, int writeRights);
    /**
     * Reads length bytes starting at offset into the retData holder; WriteFile takes the bytes and
     * an explicit length in the same offset-based way.
     */
    public native int ReadFile(int appHandle, String fileName, int offset, int length, ByteArray retData);
    public native int WriteFile(int appHandle, String fileName, int offset, byte[] data, int length);
    public native int DeleteFile(int appHandle, String fileName);

    //Misc

    public native int GenRandom(byte[] retData);

    //Application

    public native int CreateApplication(String appName, String adminKey, int adminRights, String userKey, int userRights,
                                        int flag, Handle appHandle);
    /**
     * The opened application's handle is returned through the Handle holder, and that handle is
     * what the container and file calls take as appHandle.
     */
    public native int OpenApplication(String appName, Handle appHandle);
    public native int CloseApplication(int appHandle);
    /**
     * Closes a handle of the kind given by type, unlike CloseContainer and CloseApplication, which
     * each take one kind.
     */
    public native int CloseHandle(int type,int handle);
    public native int EnumApplications( String path,List<String> appNameList);
    public native int DeleteApplication(String appName);

   /**
    * Local counterparts of the server-cooperative data-encryption-key restore;
    * RestoreDataEncryptionKey takes only the PIN and no server info.
    */
   public native int CheckDataEncryptionKeyStatus(int conHandle);
    public native int RestoreDataEncryptionKey(int conHandle, String pin);

   //DigestAndVerify

    public native int ECCHashAndSignData(int conHandle, String pin, byte[] data, ECCSignatureBlob signResult);
   /**
    * DigestInit writes a digest handle into its Handle holder; DigestUpdate may then be called
    * repeatedly with that handle before DigestFinal writes the result. Digest does the same in one
    * call.
    */
   public native int DigestInit(int appHandle,ECCPublicKeyBlob publicKey,byte[] id,Handle digestHandler);
    public native int DigestUpdate(int digestHandle,byte[] data);
    public native int DigestFinal(int digestHandle,ByteArray digest);
    public native int Digest(int digestHandle,byte[] data,ByteArray digest);
    public native int ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob signValue);

   //Symmetric
    public native int EncryptInit(int keyHandle,BlockCipherParam cipherParam);
    public native int EncryptUpdate(int keyHandle,byte[] data,ByteArray cipher);
    public native int EncryptFinal(int keyHandle,ByteArray cipherData);
    public native int Encrypt(int keyHandle,byte[] data,ByteArray cipherData);
    /**
     * Decryption mirrors the encryption sequence with the same init/update/final order and a
     * one-call Decrypt.
     */
    public native int DecryptInit(int keyHandle,BlockCipherParam cipherParam);
    public native int DecryptUpdate(int keyHandle,byte[] data,ByteArray plainData);
    public native int DecryptFinal(int keyHandle,ByteArray plainData);
    public native int Decrypt(int keyHandle,byte[] data,ByteArray plainData);
    /**
     * MacInit also returns a handle through its Handle holder, while MacUpdate, MacFinal and Mac
     * take keyHandle.
     */
    public native int MacInit(int keyHandle,BlockCipherParam cipherParam,Handle handle);
    public native int MacUpdate(int keyHandle,byte[] data);
    public native int MacFinal(int keyHandle,ByteArray mac);
    public native int Mac(int keyHandle,byte[] data,ByteArray mac);

   //Key Exchange
    public native int GenerateAgreementDataAndKeyWithECC(int accountHandle, int alg, ECCPublicKeyBlob sponsorsPublicKey,
                                              ECCPublicKeyBlob sponsorsTemporaryPublicKey,ECCPublicKeyBlob responsePublicKey,
                                              byte[] peerID, byte[] selfID,Handle agreementKeyHandle);
    /**
     * Writes an agreement handle into its Handle holder. That handle is the kind
     * GenerateKeyWithECC takes as its first argument to derive the final key handle.
     */
    public native int GenerateAgreementDataWithECC(int accountHandle, int alg, ECCPublicKeyBlob localPublicKey,
                                        byte[] selfID, Handle agreementKeyHandle);
    /**
     * Takes the responder's public and temporary public keys together with the local ID, and
     * returns the derived key's handle through keyHandle.
     */
    public native int GenerateKeyWithECC(int agreementKeyHandle, ECCPublicKeyBlob responsePublicKey,
                                  ECCPublicKeyBlob responseTemporaryPublicKey, byte[] selfID,Handle keyHandle);

   //KeyCipher
    public native int ECCExportSessionKey(int SessionKeyHandle, int memAlg,ECCPublicKeyBlob accountPublicKey,
                                  ECCCipherBlob cipherKey, Handle keyHandle);
    /**
     * Imports raw session key bytes under an account handle and returns the resulting key handle
     * through the holder.
     */
    public native int ImportSessionKey(int accountHandle, int SessionKeyHandle, byte[] key,Handle keyHandle);
    // Extend Interface
    public native int SM3KDFDecrypt(byte[] x, byte[] y, int dataLen);
   public native int SM2Decrypt(byte[] x, byte[] y, ByteArray plain);
    /**
     * Encrypts with a public key alone, without a container or PIN.
     * VerifySignKeyPINWithServerCooperation uses it to make a ciphertext that only the sign key
     * can open.
     */
    public native int ExtECCEncrypt(ECCPublicKeyBlob pulic, byte[] plain, ECCCipherBlob eccCipher);
    public native int CheckCallingAppDirectory(String startdir);

    /***********************Extend Interface*************************************************************************************************/

    /** 利用MCKLIB和服务器配合完成验证密钥PIN码
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @return SAR_OK -> PIN验证成功   SAR_FAIL -> 导出公钥，加密，解密等操作时错误   SAR_PININCORRECT -> PIN错误
     */
    public int VerifySignKeyPINWithServerCooperation(int containerHandle, String pin,ServerAuthInfo serverAuthInfo){
        // Fixed three-byte probe. It is encrypted with the sign public key and then decrypted
        // through the PIN-protected cooperative path, and a byte-for-byte match is taken as proof
        // that the PIN is correct.
        byte[] plainData = {1,2,3};
        ByteArray publicKey = new ByteArray();
        LogUtils.i(TAG, "VerifyPIN: try to validate old pin, first export public key");
        // Any failure exporting the sign public key is reported as SAR_FAIL and the native code is
        // discarded, so callers cannot tell this failure apart from an encryption failure.
        int ret = ExportPublicKey(containerHandle, true, publicKey);
        if (SAR_OK.value() != ret) {
            LogUtils.e(TAG, "VerifyPIN: failed to get root public key, ret=", ret);
            return SAR_FAIL.value();
        }
        ECCPublicKeyBlob publicKeyBlob = new ECCPublicKeyBlob();
        // Converts the raw exported bytes into the blob form that ExtECCEncrypt needs.
        publicKeyBlob.readFromByteArray(publicKey.getByteArray());
        ECCCipherBlob cipherBlob = new ECCCipherBlob();
        LogUtils.i(TAG, "VerifyPIN: encrypt data with public key");
        ret = ExtECCEncrypt(publicKeyBlob, plainData, cipherBlob);
        if (SAR_OK.value() != ret){
            LogUtils.e(TAG, "VerifyPIN: failed to encrypt data, ret=", ret);
            return SAR_FAIL.value();
        }
        LogUtils.i(TAG, "VerifyPIN: decrypt data by pin");
        ByteArray plain = new ByteArray();
        // Any failure in the cooperative decrypt, including a server error status, returns
        // SAR_FAIL. SAR_PININCORRECT is returned only when decryption succeeds but yields
        // different bytes.
        ret = ECCDecryptBySignKeyPairWithServerOperation(containerHandle, pin, serverAuthInfo, cipherBlob, plain);
        if (SAR_OK.value() != ret){
            LogUtils.e(TAG, "VerifyPIN: failed to decrypt cipher, ret=", ret);
            return SAR_FAIL.value();
        }
        LogUtils.i(TAG, "VerifyPIN: validate whether decrypt result is equal to original plain data");
        // Arrays.equals also returns false if the decrypted buffer has a different length, for
        // example 2 bytes instead of 3, and that case also counts as a wrong PIN.
        if (!Arrays.equals(plain.getByteArray(), plainData)){
            LogUtils.e(TAG, "VerifyPIN: decrypt result is different from original plain data, old pin is invalid");
            return SAR_PININCORRECT.value();
        }
        return SAR_OK.value();
    }
    // 内部类，密钥生成内部传递信息的中间载体
    private class GenerateKeyResult{
        /**
         * Written by the worker thread on success and read by the caller only after the latch
         * releases; both fields stay null if the server reports an error.
         */
        String keyID;
        /**
         * The server's public key, decoded from the hex in the response and later passed to
         * GenerateSignKeyWithRandom.
         */
        byte[] serverPubKey;
    }
    /** 通过MCKLIB和服务器配合生成签名密钥对
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @param eccPublicKeyBlob
     * @return SAR_OK->密钥对生成成功  SAR_THREADSYNCHRONIZEERR -> 线程等待被中断  其他 -> 生成签名密钥时发生错误
     */
    public int GenerateSignKeyPair(int containerHandle, String pin, ServerAuthInfo serverAuthInfo,
                                            ECCPublicKeyBlob eccPublicKeyBlob){
        LogUtils.i(TAG, "GenerateSignKey: begin");
        // Filled by the worker thread. An instance is needed because the anonymous Runnable can
        // only capture effectively final locals, so it writes to fields rather than reassigning
        // variables.
        final GenerateKeyResult generateKeyResult = new GenerateKeyResult();
        // 返回码放到数组中，以便在与服务器通信的线程中修改
        final int [] ret = {SAR_OK.value()};
        // Count 1: one countDown from the worker releases the single await below.
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        // Two 32-byte random factors, each 64 hex characters when encoded. localPubKey is
        // pre-sized to 64 bytes because the native local-part step writes the public key into it
        // in place.
        byte[] rand1 = new byte[32];
        byte[] rand2 = new byte[32];
        byte[] localPubKey = new byte[64];
        ByteArray signKeyID = new ByteArray();
        // GenRandom fills the given arrays in place; the same two factors go both into the local
        // key derivation and into the string sent to the server.
        GenRandom(rand1);
        GenRandom(rand2);
        String rand1String = StringUtils.bytesToHexString(rand1);
        String rand2String = StringUtils.bytesToHexString(rand2);
        // 由mck生成私钥分量，送出公钥部分用于服务端的密钥运算
        LogUtils.i(TAG, "GenerateSignKey: try to generate local key info");
        // Derives the local key part from the PIN and both factors, writes its public key into
        // localPubKey and a key ID into signKeyID, and uses mAdminPubKey. That field is still null
        // if SetAdminPublicKey has not been called. On failure the native code is returned
        // unchanged and no server call is made.
        if (SAR_OK.value() != (ret[0] = GenerateSignKeyLocalPart(pin, rand1, rand2, localPubKey,
                mAdminPubKey, signKeyID))) {
            LogUtils.e(TAG, "GenerateSignKey: failed to generate root key local part, ret=", ret[0]);
            LogUtils.i(TAG, "GenerateSignKey: complete, ret=", ret[0]);
            return ret[0];
        }
        final String localPubKeyString = StringUtils.bytesToHexString(localPubKey);
        LogUtils.i(TAG, "GenerateSignKey: generate local key successfully, localPubKey=", localPubKeyString);

        // Layout sent to the server: rand1 hex, then rand2 hex, then signKeyID hex. For example, a
        // 16-byte key ID gives 64 + 64 + 32 = 160 characters.
        final String randomString = rand1String + rand2String + StringUtils.bytesToHexString(signKeyID.getByteArray());
        LogUtils.i(TAG, "GenerateSignKey: try to get server key info: localPubKey=", localPubKeyString);
        // The server call runs on a new thread, but the caller waits on the latch, so the whole
        // method still blocks until the server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GenKeyResponse generateKeyResponse =
                        ServerCooperation.getInstance().generateKey(serverAuthInfo, randomString, localPubKeyString);
                // A nonzero server status replaces ret[0], so the local finishing step below is
                // skipped and that status becomes the method's result.
                if(generateKeyResponse.getStatus() != 0){
                    ret[0] = generateKeyResponse.getStatus();
                    LogUtils.e(TAG, "GenerateSignKey: failed to generate server part root key, ret=", ret[0]);
                } else {
                    byte[] serverPubKey = StringUtils.hexStringToBytes(generateKeyResponse.getPubKey());
                    generateKeyResult.keyID = generateKeyResponse.getKeyID();
                    generateKeyResult.serverPubKey = serverPubKey;
                    LogUtils.i(TAG, "GenerateSignKey: generate server part root key successfully, keyID=",
                            generateKeyResult.keyID, ", serverPubKey=", StringUtils.bytesToHexString(serverPubKey));
                }
                // Released on both branches. The latch's happens-before guarantee makes the
                // worker's writes to ret[0] and generateKeyResult visible to the thread returning
                // from await.
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try{
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
            // An interrupted wait is reported as SAR_THREADSYNCHRONIZEERR, which also skips the
            // finishing step.
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "GenerateSignKey: failed in waiting thread synchronize: ", e);
        }

        if(SAR_OK.value() == ret[0]){
            // Combines the server's key ID and public key with the app credentials and server list
            // to finish the sign key, and writes the resulting public key into the caller's blob.
            // It passes true for generateNewRootKey, as recovery does, while the reset flow passes
            // false.
            ret[0] = GenerateSignKeyWithRandom(containerHandle, generateKeyResult.keyID,
                    generateKeyResult.serverPubKey, serverAuthInfo.getAppID(), serverAuthInfo.getAppSecret(),
                    serverAuthInfo.getServerListString(), eccPublicKeyBlob, true);
            LogUtils.i(TAG, "GenerateSignKey: local computation with server key info, ret=", ret[0]);
        } else {
            LogUtils.e(TAG, "GenerateSignKey: failed to get server key info, ret=", ret[0]);
        }

        LogUtils.i(TAG, "GenerateSignKey: complete, ret=", ret[0]);
        return ret[0];
    }
    /** 通过MCKLIB和服务器配合导入密钥对
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @param envelopedKeyBlob
     * @return SAR_OK->导入密钥对成功  SAR_KEYNOTFOUNDERR -> 签名密钥不存在  SAR_DECRYPTERR -> 解密key时错误  SAR_FAIL -> 导入密钥对时错误
     */
    public int ImportECCKeyPairWithServerCooperation(int containerHandle, String pin, ServerAuthInfo serverAuthInfo,
                                                EnvelopedKeyBlob envelopedKeyBlob){
        LogUtils.i(TAG, "ImportECCKeyPair: begin");

        LogUtils.i(TAG, "ImportECCKeyPair: check sign key pair existence");
        // An envelope can be imported only when a sign key pair already exists, because that pair
        // is what opens the envelope's session key.
        int ret = CheckKeyPairExistence(containerHandle, true);
        if(ret != 0){
            LogUtils.e(TAG, "ImportECCKeyPair: no sign key pair exist, ret=", ret);
            return SAR_KEYNOTFOUNDERR.value();
        }

        ByteArray sessionKey = new ByteArray();
        LogUtils.i(TAG, "ImportECCKeyPair: decrypt sm4 session key by sign private key");
        // Recovers the session key by decrypting the envelope's ECC cipher part through the
        // server-cooperative path; any failure there is mapped to SAR_DECRYPTERR.
        ret = ECCDecryptBySignKeyPairWithServerOperation(containerHandle, pin, serverAuthInfo,
                envelopedKeyBlob.getECCCipherBlob(), sessionKey);
        if(ret != 0){
            LogUtils.e(TAG, "ImportECCKeyPair: failed to decrypt sm4 session key by sign private key, ret=", ret);
            return SAR_DECRYPTERR.value();
        }

        LogUtils.i(TAG, "ImportECCKeyPair: import encrypt private key");
        // The native import result is returned as-is, so its codes reach the caller without being
        // mapped.
        ret = ImportECCKeyPairWithSessionKey(containerHandle, envelopedKeyBlob, sessionKey.getByteArray());

        LogUtils.i(TAG, "ImportECCKeyPair: complete, ret=", ret);
        return ret;
    }
    /** 通过MCKLIB导入密钥对
     * @param containerHandle
     * @param pin
     * @param envelopedKeyBlob
     * @return SAR_OK->导入密钥对成功  SAR_KEYNOTFOUNDERR -> 签名密钥不存在  SAR_DECRYPTERR -> 解密key时错误  SAR_FAIL -> 导入密钥对时错误
     */
    public int ImportECCKeyPair(int containerHandle, String pin, EnvelopedKeyBlob envelopedKeyBlob){
        LogUtils.i(TAG, "ImportECCKeyPair: begin");

        LogUtils.i(TAG, "ImportECCKeyPair: check sign key pair existence");
        // Same steps as the server-cooperative import, except that the session key is decrypted
        // locally by ECCDecryptBySignKeyPair without ServerAuthInfo.
        int ret = CheckKeyPairExistence(containerHandle, true);
        if(ret != 0){
            LogUtils.e(TAG, "ImportECCKeyPair: no sign key pair exist, ret=", ret);
            return SAR_KEYNOTFOUNDERR.value();
        }

        ByteArray sessionKey = new ByteArray();
        LogUtils.i(TAG, "ImportECCKeyPair: decrypt sm4 session key by sign private key");
        ret = ECCDecryptBySignKeyPair(containerHandle, pin, envelopedKeyBlob.getECCCipherBlob(), sessionKey);
        if(ret != 0){
            LogUtils.e(TAG, "ImportECCKeyPair: failed to decrypt sm4 session key by sign private key, ret=", ret);
            return SAR_DECRYPTERR.value();
        }

        LogUtils.i(TAG, "ImportECCKeyPair: import encrypt private key");
        ret = ImportECCKeyPairWithSessionKey(containerHandle, envelopedKeyBlob, sessionKey.getByteArray());

        LogUtils.i(TAG, "ImportECCKeyPair: complete, ret=", ret);
        return ret;
    }
    /**
     * 签名
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @param bytes
     * @param eccSignatureBlob
     * @return  SAR_OK->添加签名成功  SAR_KEYNOTFOUNDERR -> 签名密钥不存在  SAR_FAIL -> 协同计算签名值错误
     */
    public int ECCSignDataWithServerCooperation(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, byte[] bytes,
                             ECCSignatureBlob eccSignatureBlob){
        LogUtils.i(TAG, "ECCSignData: begin");
        // needHash false: the data goes to the co-sign step without being hashed first, unlike
        // ECCHashAndSignDataWithServerCooperation.
        int ret = SignData(containerHandle, pin, serverAuthInfo, bytes, false, eccSignatureBlob);
        LogUtils.i(TAG, "ECCSignData: complete, ret=", ret);
        return ret;
    }
    /** 通过MCKLIB和服务器协同签名
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @return SAR_OK->签名成功 SAR_KEYNOTFOUNDERR->无法找到签名密钥 SAR_FAIL->协同签名初始化失败
     */
    private int SignData(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, byte[] data, boolean needHash,
                            ECCSignatureBlob signatureBlob) {
        LogUtils.i(TAG, "SignData: begin, needHash=", needHash);
        final int[] ret = {SAR_OK.value()};

        // Stops before any native co-sign or server work if the container has no sign key pair.
        if (0 != (ret[0] = CheckKeyPairExistence(containerHandle, true))) {
            LogUtils.e(TAG, "SignData: sign key pair doesnot exist, ret=", ret[0]);
            return SAR_KEYNOTFOUNDERR.value();
        }

        LogUtils.i(TAG, "SignData: cooperate sign initialize");
        ByteArray Q = new ByteArray();
        ByteArray hashData = new ByteArray();
        // The native initialize step returns Q, which is sent to the server, and hashData, which
        // is kept locally for the integrate step. needHash decides whether the native step hashes
        // data first.
        if (0 != (ret[0] = SM2CoSignInitialize(containerHandle, data, hashData, Q, needHash))) {
            LogUtils.e(TAG, "SignData: failed to cooperate sign initialize, ret=", ret[0]);
            return SAR_FAIL.value();
        }
        // Only the hex of Q leaves the device; the data and its hash stay in this method.
        final String q = StringUtils.bytesToHexString(Q.getByteArray());

        final ByteArray serverResultByteArray = new ByteArray();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        LogUtils.i(TAG, "SignData: try to cooperate signature with server, keyID=",
                serverAuthInfo.getKeyID(), ", q=", q);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SignDataResponse signDataResponse =
                        ServerCooperation.getInstance().signData(serverAuthInfo, q);
                // A nonzero server status becomes the method's return value instead of the
                // documented SAR_FAIL, and integration is skipped.
                if (signDataResponse.getStatus() != 0) {
                    ret[0] = signDataResponse.getStatus();
                    LogUtils.e(TAG, "SignData: server sign data failed, ret=", ret[0]);
                } else {
                    byte[] serverResult = StringUtils.hexStringToBytes(signDataResponse.getSignature());
                    serverResultByteArray.setByteArray(serverResult);
                    LogUtils.i(TAG, "SignData: server signature: ", signDataResponse.getSignature());
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try{
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "SignData: failed in waiting thread synchronize: ", e);
        }

        if(SAR_OK.value() == ret[0]){
            // Merges the server's partial signature with the local hash under the PIN and writes
            // the final signature into signatureBlob; the native return code becomes the method's
            // result.
            if (0 != (ret[0] = SM2CoSignIntegrate(containerHandle, pin, hashData.getByteArray(),
                    serverResultByteArray.getByteArray(), signatureBlob))) {
                LogUtils.e(TAG, "SignData: failed to integrate server signature result, ret=", ret[0]);
            } else {
                LogUtils.i(TAG, "SignData: integrate server signature result successfully");
            }
        } else {
            LogUtils.e(TAG, "SignData: failed to cooperate signature with server, ret=", ret[0]);
        }
        LogUtils.i(TAG, "SignData: complete, ret=", ret[0]);
        return ret[0];
    }
    /**
     * HashAndSign
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @param bytes
     * @param eccSignatureBlob
     * @return  SAR_OK->添加签名成功  SAR_KEYNOTFOUNDERR -> 签名密钥不存在  SAR_FAIL -> 协同计算签名值错误
     */
    public int ECCHashAndSignDataWithServerCooperation(int containerHandle, String pin, ServerAuthInfo serverAuthInfo, byte[] bytes,
                                    ECCSignatureBlob eccSignatureBlob){
        LogUtils.i(TAG, "ECCHashAndSignData: begin");
        // needHash true makes SM2CoSignInitialize hash the input before signing; otherwise it is
        // identical to ECCSignDataWithServerCooperation.
        int ret = SignData(containerHandle, pin, serverAuthInfo, bytes, true, eccSignatureBlob);
        LogUtils.i(TAG, "ECCHashAndSignData: complete, ret=", ret);
        return ret;
    }
    /** 通过MCKLIB和服务器，完成数据加密密钥恢复
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @return  SAR_OK->数据加密密钥恢复成功 SAR_FAIL->初始化本地数据加密密钥恢复失败
     * * SAR_THREADSYNCHRONIZEERR->解密内容发送到服务器等待服务器结果失败
     */
    public int RestoreDataEncryptionKeyWithServerCooperation(int containerHandle, String pin, ServerAuthInfo serverAuthInfo){
        LogUtils.i(TAG, "RestoreDataEncryptionKey: begin");
        final int[] ret = {SAR_OK.value()};
        ByteArray out1 = new ByteArray();
        ByteArray out2 = new ByteArray();

        LogUtils.i(TAG, "RestoreDataEncryptionKey: initialize to recovery local data encryption key ");
        // Fills out1 (the native parameter named serverPart) and out2 (named cipherPart). Only
        // out2 is sent to the server, while out1 is kept for the integrate step. Any failure here
        // becomes SAR_FAIL.
        if (SAR_OK.value() != (ret[0] = RestoreDataEncryptionKeyInitializeWithServerCooperation(containerHandle, out1, out2))) {
            LogUtils.e(TAG, "RestoreDataEncryptionKey: failed to initialize to recovery local data encryption key, ret=",
                    ret[0]);
            return SAR_FAIL.value();
        }

        final String cipher = StringUtils.bytesToHexString(out2.getByteArray());

        final ByteArray serverResultByteArray = new ByteArray();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        LogUtils.i(TAG, "RestoreDataEncryptionKey: try to decrypt local data encryption key with server: keyID=",
                serverAuthInfo.getKeyID(), ", cihper=", cipher);
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Uses the same server decrypt endpoint as cooperative ECC decryption, here
                // applied to the key-restore cipher part.
                DecryptResponse decryptResponse = ServerCooperation.getInstance().decrypt(serverAuthInfo, cipher);
                if(decryptResponse.getStatus()!= 0){
                    ret[0] = decryptResponse.getStatus();
                    LogUtils.e(TAG, "RestoreDataEncryptionKey: failed to decrypt with server, ret=", ret[0]);
                } else {
                    byte[] serverIntermediate = StringUtils.hexStringToBytes(decryptResponse.getPlain());
                    serverResultByteArray.setByteArray(serverIntermediate);
                    LogUtils.i(TAG, "RestoreDataEncryptionKey: server decrypt data encryption key successfully");
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try {
            countDownLatch.await();
        }catch (InterruptedException e) {
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "RestoreDataEncryptionKey: failed in waiting thread synchronize: ", e);
        }

        if(SAR_OK.value() == ret[0]){
            // Combines the kept out1 bytes with the server's intermediate result under the PIN to
            // restore the key; its native code is the final result.
            ret[0] = RestoreDataEncryptionKeyIntegrateWithServerCooperation(containerHandle, pin, out1.getByteArray(),
                    serverResultByteArray.getByteArray());
            LogUtils.i(TAG, "RestoreDataEncryptionKey: integrate server decrypt result, ret=", ret[0]);
        } else {
            LogUtils.e(TAG, "RestoreDataEncryptionKey: failed to decrypt local data encryption key with server,ret=", ret[0]);
        }
        LogUtils.i(TAG, "RestoreDataEncryptionKey: complete, ret=", ret[0]);
        return ret[0];
    }
    /** 修改签名密钥的PIN码并备份随机数因子
     * @param containerHandle
     * @param oldPin
     * @param newPin
     * @param serverAuthInfo
     * @return  SAR_OK->签名密钥的PIN码并备份随机数因子修改成功 其他->修改PIN码或备份随机数因子失败
     */
    public int ChangeSignKeyPINWithServerCooperation(int containerHandle, String oldPin, String newPin, ServerAuthInfo serverAuthInfo){
        LogUtils.i(TAG, "ChangeSignKeyPINWithServerCooperation: begin");
        final int[] ret = {SAR_OK.value()};
        byte[] rand1 = new byte[32];
        byte[] rand2 = new byte[32];

        LogUtils.i(TAG, "ChangeSignKeyPINWithServerCooperation: change pin in mck and get new random number");
        // First native step of a three-step PIN change: change under the old and new PIN, back up
        // the new factors on the server, then commit. rand1 and rand2 start zeroed and are
        // hex-encoded after this call, so whatever the native step leaves in them is what gets
        // backed up.
        ret[0] = ChangeSignKeyPINAndRandomWithServerCooperation(containerHandle, oldPin, newPin, rand1, rand2);
        if (SAR_OK.value() != ret[0]) {
            LogUtils.e(TAG, "ChangeSignKeyPINWithServerCooperation: failed to change pin in mck, ret=", ret[0]);
            return ret[0];
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // 32 + 32 bytes become a 128-character hex string, the same length the recovery flow later
        // requires after decoding (64 bytes).
        String random = StringUtils.bytesToHexString(rand1) + StringUtils.bytesToHexString(rand2);
        LogUtils.i(TAG, "ChangeSignKeyPINWithServerCooperation: try to backup new random on server, keyID=",
                serverAuthInfo.getKeyID());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stores the new random factors on the server under the key in serverAuthInfo.
                KeyBackupResponse keyBackupResponse = ServerCooperation.getInstance().backupKey(serverAuthInfo, random);
                if (keyBackupResponse.getStatus() != 0) {
                    ret[0] = keyBackupResponse.getStatus();
                    LogUtils.e(TAG, "ChangeSignKeyPINWithServerCooperation: failed to backup root key in server, ret=",
                            ret[0]);
                } else {
                    LogUtils.i(TAG, "ChangeSignKeyPINWithServerCooperation: backup root key in server successfully");
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try{
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "ChangeSignKeyPINWithServerCooperation: failed in waiting thread synchronize: ", e);
        }

        // A backup or wait failure returns here before the commit step, so
        // ChangeSignKeyPINUpdateWithServerCooperation runs only after the server holds the new
        // factors.
        if(SAR_OK.value() != ret[0]){
            LogUtils.e(TAG, "ChangeSignKeyPINWithServerCooperation: failed to backup key factor on server, ret=", ret[0]);
            return ret[0];
        }
        // 只有以上都成功才更新PIN，确保原子性
        ret[0] = ChangeSignKeyPINUpdateWithServerCooperation(containerHandle);
        LogUtils.i(TAG, "ChangeSignKeyPINWithServerCooperation: update temp root key data to root key, ret=", ret[0]);
        return ret[0];
    }
    /** 通过MCKLIB和服务器配合将内存中的随机数因子还原到签名密钥文件中
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @return  SAR_OK->签名密钥文件信息恢复成功  SAR_KEYBACKUPDATAERR -> 服务器端返回的恢复数据错误
     * * SAR_PININCORRECT -> PIN错误
     */
    public int RestoreSignKeyWithServerCooperation(int containerHandle, String pin, ServerAuthInfo serverAuthInfo){
        // Rebuilds the sign key from server-held backup data. The PIN is checked by recomputing
        // the local public key and comparing it with the one the server stored.
        final int[] ret = {SAR_OK.value()};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Used as a mutable holder so the worker thread can hand the KeyInfo back to the caller.
        final List<KeyInfo> keyList = new ArrayList();
        LogUtils.i(TAG, "RecoverSignKey: try to download recovery info from server, keyID=", serverAuthInfo.getKeyID());
        new Thread(new Runnable() {
            @Override
            public void run() {
                KeyRecoveryResponse keyRecoveryResponse = ServerCooperation.getInstance().recovery(serverAuthInfo);
                if (keyRecoveryResponse.getStatus() != 0) {
                    ret[0] = keyRecoveryResponse.getStatus();
                    LogUtils.e(TAG, "RecoverSignKey: error in key recovery response, ret=", ret[0]);
                } else {
                    keyList.add(keyRecoveryResponse.getKey());
                    LogUtils.i(TAG, "RecoverSignKey: get key backup info from server successfully");
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try{
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "RecoverSignKey: failed in waiting thread synchronize: ", e);
        }

        if(ret[0] != SAR_OK.value()){
            LogUtils.e(TAG, "RecoverSignKey: error in key recovery response, ret=", ret[0]);
            return ret[0];
        }
        // Reached only when the server status was 0, which is the only branch that adds to the
        // list, so index 0 exists.
        KeyInfo keyInfo = keyList.get(0);
        byte[] random = StringUtils.hexStringToBytes(keyInfo.getRandom());
        byte[] localPubKey = StringUtils.hexStringToBytes(keyInfo.getClientPubKey());
        LogUtils.i(TAG, "RecoverSignKey: download key from server successfully, try to recovery, localPubKey=",
                keyInfo.getClientPubKey());

        // Both values must decode to exactly 64 bytes. For example, a 128-character hex random
        // passes, while 126 characters (63 bytes) returns SAR_KEYBACKUPDATAERR before any key
        // work.
        if (64 != random.length || 64 != localPubKey.length) {         // 校验随机数和公钥长度
            ret[0] = SAR_KEYBACKUPDATAERR.value();
            LogUtils.e(TAG, "RecoverSignKey: random length=", random.length, " or localPubKeyLength=", localPubKey.length,
                    " is invalid, ", "ret=", ret[0]);
            return ret[0];
        }
        byte[] serverPubKey = StringUtils.hexStringToBytes(keyInfo.getServerPubKey());
        // First 32 bytes are rand1 and the next 32 are rand2, matching the order in which the
        // generation and PIN-change flows hex-concatenate them.
        byte[] rand1 = Arrays.copyOfRange(random, 0, 32);
        byte[] rand2 = Arrays.copyOfRange(random, 32, 64);

        byte[] localPubKeyCheck = new byte[64];
        ByteArray localPart = new ByteArray();
        // 利用pin和随机数恢复计算本地私钥分量
        if (SAR_OK.value() != (ret[0] = GenerateSignKeyLocalPart(pin, rand1, rand2, localPubKeyCheck, null, localPart))) {
            // Any local-part failure is reported as SAR_KEYBACKUPDATAERR, not with its native
            // code. Unlike generation, a null admin key is passed here.
            ret[0] = SAR_KEYBACKUPDATAERR.value();
            LogUtils.e(TAG, "RecoverSignKey: failed to generate root key local part, ret=", ret[0]);
            return ret[0];
        }
        // A recomputed key that differs from the server's stored client key is treated as a wrong
        // PIN, since the random factors came from the server's backup.
        if (Arrays.equals(localPubKey, localPubKeyCheck)) {
            ECCPublicKeyBlob eccPublicKeyBlob = new ECCPublicKeyBlob();
            // Finishes the key with the server's stored key ID and public key and passes true for
            // generateNewRootKey; the resulting public key blob is local and not returned.
            ret[0] = GenerateSignKeyWithRandom(containerHandle, keyInfo.getKeyID(), serverPubKey,
                    serverAuthInfo.getAppID(), serverAuthInfo.getAppSecret(), serverAuthInfo.getServerListString(),
                    eccPublicKeyBlob, true);
            LogUtils.i(TAG, "RecoverSignKey: generate root key with random, ret=", ret[0]);
        } else {
            ret[0] = SAR_PININCORRECT.value();
            LogUtils.e(TAG, "RecoverSignKey: local pub key from server is different from computed, pin is invalid");
        }
        return ret[0];
    }
    /** 获取签名密钥重置PIN信息并通过参数返回
     * @param containerHandle
     * @param serverAuthInfo
     * @return  SAR_OK->获取重置PIN信息成功 SAR_KEYBACKUPDATAERR->从服务器获取的返回信息格式错误
     */
    public int GetSignKeyResetPINInfoWithServerCooperation(int containerHandle, ServerAuthInfo serverAuthInfo, ByteArray extraInfo){
        final int[] ret = {SAR_OK.value()};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final List<KeyInfo> keyList = new ArrayList();
        LogUtils.i(TAG, "GetSignKeyResetPINInfoWithServerCooperation: try to download reset info from server, keyID=", serverAuthInfo.getKeyID());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reset endpoint returns the same KeyRecoveryResponse type as recovery, but
                // its random field is parsed here with a different, longer layout.
                KeyRecoveryResponse keyRecoveryResponse = ServerCooperation.getInstance().reset(serverAuthInfo);
                if (keyRecoveryResponse.getStatus() != 0) {
                    ret[0] = keyRecoveryResponse.getStatus();
                    LogUtils.e(TAG, "GetSignKeyResetPINInfoWithServerCooperation: error in key reset response, ret=", ret[0]);
                } else {
                    keyList.add(keyRecoveryResponse.getKey());
                    LogUtils.i(TAG, "GetSignKeyResetPINInfoWithServerCooperation: get key backup info from server successfully");
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try{
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "GetSignKeyResetPINInfoWithServerCooperation: failed in waiting thread synchronize: ", e);
        }

        if(ret[0] != SAR_OK.value()){
            LogUtils.e(TAG, "GetSignKeyResetPINInfoWithServerCooperation: error in key recovery response, ret=", ret[0]);
            return ret[0];
        }
        KeyInfo keyInfo = keyList.get(0);
        byte[] backupData = StringUtils.hexStringToBytes(keyInfo.getRandom());
        byte[] localPubKey = StringUtils.hexStringToBytes(keyInfo.getClientPubKey());
        LogUtils.i(TAG, "GetSignKeyResetPINInfoWithServerCooperation: download key from server successfully, try to recovery, localPubKey=",
                keyInfo.getClientPubKey());

        // Backup data must decode to exactly 225 bytes (450 hex characters): 32 for rand1, 32 for
        // rand2 and 161 extra bytes. There is no early return, so a length error falls through to
        // return SAR_KEYBACKUPDATAERR.
        if (225 != backupData.length || 64 != localPubKey.length) {         // 校验备份数据和公钥长度
            ret[0] = SAR_KEYBACKUPDATAERR.value();
            LogUtils.e(TAG, "GetSignKeyResetPINInfoWithServerCooperation: backupData length=", backupData.length,
                    " or localPubKeyLength=", localPubKey.length,
                    " is invalid, ");
        } else {
            byte[] serverPubKey = StringUtils.hexStringToBytes(keyInfo.getServerPubKey());
            byte[] rand1 = Arrays.copyOfRange(backupData, 0, 32);
            byte[] rand2 = Arrays.copyOfRange(backupData, 32, 64);
            // The 161 trailing bytes are returned to the caller through extraInfo, and that caller
            // later passes its own payload to the reset call.
            byte[] extraData = Arrays.copyOfRange(backupData, 64, backupData.length);
            // Replaces any earlier reset info. On a length error this line does not run, so
            // earlier info, if any, stays stored and extraInfo is left unchanged.
            mResetPINInfo = new ResetPINInfo(containerHandle, rand1, rand2, localPubKey, serverPubKey, keyInfo.getKeyID());
            extraInfo.setByteArray(extraData);
        }
        return ret[0];
    }
    /** 利用重置PIN信息重置签名密钥PIN码
     * @param containerHandle
     * @param serverAuthInfo
     * @param payload
     * @param pin
     * @return  SAR_OK->重置PIN码成功 SAR_INVALIDPARAMERR->无重置PIN信息或容器句柄不匹配
     */
    public int ResetSignKeyPINWithServerCooperation(int containerHandle, ServerAuthInfo serverAuthInfo, byte[] payload, String pin){
        // Precondition: GetSignKeyResetPINInfoWithServerCooperation must have succeeded earlier on
        // this instance for the same container handle; otherwise nothing is attempted.
        if(mResetPINInfo == null || containerHandle != mResetPINInfo.getContainerHandle()){
            LogUtils.e(TAG, "ResetSignKeyPINWithServerCooperation: no sign key reset info or invalid container handle");
            return SAR_INVALIDPARAMERR.value();
        }
        final int[] ret = {SAR_OK.value()};
        byte[] rand1 = mResetPINInfo.getRand1();
        byte[] rand2 = mResetPINInfo.getRand2();

        // The stored rand1 and rand2 arrays are passed as they are, since the getters return the
        // fields directly. Anything the native step writes into them therefore also changes
        // mResetPINInfo and is what gets hex-encoded and backed up next.
        if (SAR_OK.value() != (ret[0] = ResetSignKeyPINAndRandom(payload, pin, rand1, rand2, mResetPINInfo.getLocalPubKey()))) {
            LogUtils.e(TAG, "ResetSignKeyPINWithServerCooperation: failed to reset sign key pin and random, ret=", ret[0]);
            return ret[0];
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        String random = StringUtils.bytesToHexString(rand1) + StringUtils.bytesToHexString(rand2);
        LogUtils.i(TAG, "ResetSignKeyPINWithServerCooperation: try to backup new random on server, keyID=",
                serverAuthInfo.getKeyID());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Backs up the factors as left by the reset step; a failure here returns before
                // the sign key is rebuilt.
                KeyBackupResponse keyBackupResponse = ServerCooperation.getInstance().backupKey(serverAuthInfo, random);
                if (keyBackupResponse.getStatus() != 0) {
                    ret[0] = keyBackupResponse.getStatus();
                    LogUtils.e(TAG, "ResetSignKeyPINWithServerCooperation: failed to backup new random in server, ret=", ret[0]);
                } else {
                    LogUtils.i(TAG, "ResetSignKeyPINWithServerCooperation: backup new random in server successfully");
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try{
            countDownLatch.await();
        }catch (InterruptedException e){
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "ResetSignKeyPINWithServerCooperation: failed in waiting thread synchronize: ", e);
        }

        if(SAR_OK.value() != ret[0]){
            LogUtils.e(TAG, "ResetSignKeyPINWithServerCooperation: failed to backup key factor on server, ret=", ret[0]);
            return ret[0];
        }
        ECCPublicKeyBlob rootAuthPubKeyBlob = new ECCPublicKeyBlob();
        // Rebuilds the sign key from the stored key ID and server public key, passing false for
        // generateNewRootKey, unlike the generation and recovery flows.
        ret[0] = GenerateSignKeyWithRandom(containerHandle, mResetPINInfo.getKeyID(), mResetPINInfo.getServerPubKey(),
                serverAuthInfo.getAppID(), serverAuthInfo.getAppSecret(), serverAuthInfo.getServerListString(),
                rootAuthPubKeyBlob, false);
        LogUtils.i(TAG, "ResetSignKeyPINWithServerCooperation: generate sign key with random, ret=", ret[0]);
        return ret[0];
    }
    /**
     * Per-instance state shared between the two reset calls. Because the class is a singleton, it
     * acts as one slot for the whole process, and it is not cleared after a reset.
     */
    private ResetPINInfo mResetPINInfo = null;

    /**
     * Holder for the values the reset call needs. Its private constructor and getContainerHandle
     * remain reachable from CoreLib because this is an inner class.
     */
    class ResetPINInfo{
        private byte[] mRand1;
        private byte[] mRand2;
        private byte[] mLocalPubKey;
        private byte[] mServerPubKey;
        private String mKeyID;
        private int mContainerHandle;

        public byte[] getRand1(){return mRand1;}
        public byte[] getRand2(){return mRand2;}
        public byte[] getLocalPubKey(){return mLocalPubKey;}
        public byte[] getServerPubKey(){return mServerPubKey;}
        public String getKeyID(){return mKeyID;}
        private int getContainerHandle(){return mContainerHandle;}
        private ResetPINInfo(int containerHandle, byte[] rand1, byte[] rand2, byte[] localPubKey,
                             byte[] serverPubKey, String keyID){
            mRand1 = rand1;
            mRand2 = rand2;
            mLocalPubKey = localPubKey;
            mServerPubKey = serverPubKey;
            mKeyID = keyID;
            mContainerHandle = containerHandle;
        }
    }
    /** 利用签名密钥对与服务器协同解密
     * @param containerHandle
     * @param pin
     * @param serverAuthInfo
     * @param payload
     * @return  SAR_OK->解密成功 SAR_FAIL->协同解密初始化错误 SAR_THREADSYNCHRONIZEERR->解密内容发送到服务器等待服务器结果失败
     */
    public int ECCDecryptBySignKeyPairWithServerOperation(int containerHandle, String pin, ServerAuthInfo serverAuthInfo,
                                                          ECCCipherBlob eccCipherBlob, ByteArray payload){
        LogUtils.i(TAG, "ECCDecryptBySignKeyPairWithServerOperation: begin");
        final int[] ret = {SAR_OK.value()};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ByteArray inter = new ByteArray();
        ByteArray data = new ByteArray();
        LogUtils.i(TAG, "ECCDecryptBySignKeyPairWithServerOperation: cooperate decrypt initialize");
        // Only the cipher point's X and Y coordinates go into the initialize step. It returns
        // inter, kept locally, and data, which is sent to the server; an initialize failure
        // becomes SAR_FAIL.
        if (0 != (ret[0] = SM2CoDecryptInitialize(eccCipherBlob.getXCoordinate(),
                eccCipherBlob.getYCoordinate(), inter, data))) {
            LogUtils.e(TAG, "ECCDecryptBySignKeyPairWithServerOperation: failed to cooperate decrypt initialize, ret=",
                    ret[0]);
            return SAR_FAIL.value();
        }

        final String cipher = StringUtils.bytesToHexString(data.getByteArray());

        final ByteArray serverResultByteArray = new ByteArray();
        LogUtils.i(TAG, "ECCDecryptBySignKeyPairWithServerOperation: try to cooperate decrypt with server, keyID=",
                serverAuthInfo.getKeyID(), ", cipher=", cipher);
        new Thread(new Runnable(){
            @Override
            public void run() {
                // A nonzero server status is copied into ret[0], so integration is skipped and
                // that status is returned.
                DecryptResponse decryptResponse = ServerCooperation.getInstance().decrypt(serverAuthInfo, cipher);
                if(decryptResponse.getStatus()!= 0){
                    ret[0] = decryptResponse.getStatus();
                    LogUtils.e(TAG, "ECCDecryptBySignKeyPairWithServerOperation: failed to cooperate decrypt with server, ret=", ret[0]);
                } else {
                    byte[] serverIntermediate = StringUtils.hexStringToBytes(decryptResponse.getPlain());
                    serverResultByteArray.setByteArray(serverIntermediate);
                    LogUtils.i(TAG, "ECCDecryptBySignKeyPairWithServerOperation: server decrypt successfully");
                }
                countDownLatch.countDown();
            }
        }).start();
        // 等待线程同步
        try {
            countDownLatch.await();
        }catch (InterruptedException e) {
            e.printStackTrace();
            ret[0] = SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "ECCDecryptBySignKeyPairWithServerOperation: failed in waiting thread synchronize: ", e);
        }

        if(SAR_OK.value() == ret[0]){
            // Merges the local intermediate, the whole cipher blob and the server's result under
            // the PIN, and writes the plaintext into the caller's payload holder.
            ret[0] = SM2CoDecryptIntegrate(containerHandle, pin, inter.getByteArray(), eccCipherBlob,
                    serverResultByteArray.getByteArray(), payload);
            LogUtils.i(TAG, "ECCDecryptBySignKeyPairWithServerOperation: integrate server decrypt result, ret=", ret[0]);
        } else {
            LogUtils.e(TAG, "ECCDecryptBySignKeyPairWithServerOperation: failed to cooperate decrypt with server, ret=", ret[0]);
        }
        LogUtils.i(TAG, "ECCDecryptBySignKeyPairWithServerOperation: complete, ret=", ret[0]);
        return ret[0];
    }

    /** 设置管理员公钥（去掉首字节后保存）
     * @param publicKeyBlob
     */
    public void SetAdminPublicKey(ECCPublicKeyBlob publicKeyBlob){
        // A null blob, a null byte form or one of at most 1 byte leaves any earlier admin key
        // unchanged. Otherwise the first byte is dropped, so a 65-byte form is stored as 64 bytes.
        if(publicKeyBlob != null){
            byte [] adminPubKey = publicKeyBlob.toByteArray();
            if(adminPubKey != null && adminPubKey.length > 1){
                mAdminPubKey = Arrays.copyOfRange(adminPubKey, 1, adminPubKey.length);
            }
        }
    }

    /***********************Native Methods**************************************************************************************/
    //Key
    private native int ImportECCKeyPairWithSessionKey(int containerHandle, EnvelopedKeyBlob envelopedKeyBlob, byte[] decryptSessionKeyBytes);
    /**
     * Co-sign runs in two native steps around the server call: initialize yields Q and the hash,
     * and integrate takes that hash and the server result.
     */
    private native int SM2CoSignInitialize(int containerHandle, byte[] data, ByteArray hash, ByteArray Q,boolean needHash);
    private native int SM2CoSignIntegrate(int containerHandle, String pin, byte[] hashData, byte[] serverResult, ECCSignatureBlob signatureBlob);
    /**
     * Used by sign-key generation with the admin key and by recovery with null. It writes a
     * 64-byte public key into localPubKey and extra key data into keyData.
     */
    private native int GenerateSignKeyLocalPart(String pin, byte[] rand1, byte[] rand2, byte[] localPubKey,
                                                byte[] adminPubKey, ByteArray keyData);
    private native int GenerateSignKeyWithRandom(int containerHandle, String keyID, byte[] serverPubKey, String appID,
                                                String appSecret, String serverAddresses, ECCPublicKeyBlob eccPublicKeyBlob,
                                                boolean generateNewRootKey);
    /**
     * Staged PIN change: this step must come first, and the update step below is called only after
     * the server backup succeeds.
     */
    private native int ChangeSignKeyPINAndRandomWithServerCooperation(int containerHandle, String oldPIN, String newPIN, byte[] rand1, byte[] rand2);
    private native int ChangeSignKeyPINUpdateWithServerCooperation(int containerHandle);
    /**
     * Co-decrypt counterpart: initialize works from the cipher point alone, and integrate needs
     * the PIN, the initialize output and the server result.
     */
    private native int SM2CoDecryptInitialize(byte[] x, byte[] y, ByteArray inter, ByteArray data);
    private native int SM2CoDecryptIntegrate(int containerHandle, String pin, byte[] enc0, ECCCipherBlob eccCipherBlob, byte[] dec0, ByteArray plain);
    /**
     * Restore pair: the initialize step's outputs feed the server call and then the integrate
     * step, which also needs the PIN.
     */
    private native int RestoreDataEncryptionKeyInitializeWithServerCooperation(int containerHandle, ByteArray serverPart, ByteArray cipherPart);
    private native int RestoreDataEncryptionKeyIntegrateWithServerCooperation(int containerHandle, String pin, byte[] data, byte[] serverResult);

    //Cert
    public native int ImportCertificate(int containerHandle,boolean isSignKey,byte[] certData);

    //R&R
    private native int ResetSignKeyPINAndRandom(byte[] payload, String pin, byte[] rand1, byte[] rand2, byte[] localPubKey);

    //Extend
    public native int ECCDecryptBySignKeyPair(int containerHandle, String pin, ECCCipherBlob eccCipherBlob, ByteArray plain);
    /***********************Native Methods**************************************************************************************/
}
