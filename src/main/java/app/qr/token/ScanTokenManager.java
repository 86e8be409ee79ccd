/*
 * Manages one secure-core device session and uses it to sign scan tokens. initialize must run
 * first: it starts the device, opens or creates the "ScanApp" application and the "ScanContainer"
 * container in that order, and then restores, generates or reuses the container's sign key pair.
 * generateToken depends on signContainer being set by that sequence. It builds a JSON token,
 * encrypts the caller's extra info into it, signs the JSON bytes in the container and returns a
 * four-part dot-joined string.
 */
package app.qr.token;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import util.PrefStore;
import common.SignatureEncoder;
import common.SymmetricCipher;

import logger.ScanLogger;

import com.brirevel.mck.MckDevice;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.cls.ILocalApplication;
import com.brirevel.mck.cls.ILocalContainer;
import com.brirevel.mck.cls.ILocalDevice;
import com.brirevel.mck.comm.ServerInfo;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ContainerType;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;
import com.brirevel.utils.SPUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyravan.mlkitscanner.exception.ScanException;
import com.cyravan.mlkitscanner.model.ExtraInfoBean;
import com.cyravan.mlkitscanner.model.ExtraMessage;
import com.cyravan.mlkitscanner.model.QrTokenData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import config.MckConfig;
import net.ExtraInfoSerializer;
import crypto.CipherUtil;
import crypto.HashUtil;

public class ScanTokenManager {

    /**
     * Both server fields are read once, when the class loads, from MckConfig's appId and
     * appSecret. They are later passed together with serverInfos to the container for key restore
     * and key generation.
     */
    public static final String serverAddress = MckConfig.appId;
    public static final String serverPath = MckConfig.appSecret;
    // system property: the PIN of the co-operative sign key, instead of the built-in one
    public static final String SIGN_KEY_PIN_PROPERTY = "scan.sign.pin";
    /**
     * Read once at class load, so setting the system property later has no effect. The same PIN is
     * used for key restore, key generation and every signing call.
     */
    public static final String signKeyPin = System.getProperty(SIGN_KEY_PIN_PROPERTY, "111111");
    /**
     * A shared mutable static list that every instance uses. getServerInfos hands out this same
     * list, not a copy.
     */
    public static List<ServerInfo> serverInfos = new ArrayList<>();
    public static final String keyFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dzj/keyId.dat";

    public ECCPublicKeyBlob signPublicKey = null;
    public ILocalApplication application;
    public ILocalContainer signContainer;
    public ILocalDevice device;

    static {
        // Fills serverInfos with its single entry before any instance can use it.
        serverInfos.add(new ServerInfo(MckConfig.ip, MckConfig.port));
    }

    /**
     * 单例模式
     */
    public static final class SingletonHolder {
        /**
         * Holder-class idiom: the instance is built the first time SingletonHolder is touched. The
         * constructor is still public, so any other instance gets its own application, container
         * and key state.
         */
        public static final ScanTokenManager instance = new ScanTokenManager();

        public static ScanTokenManager getInstance() {
            return instance;
        }
    }

    /**
     * Only takes the device handle. application, signContainer and signPublicKey stay null until
     * initialize succeeds.
     */
    public ScanTokenManager() {
        device = MckDevice.getInstance();
    }

    public static final ScanTokenManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * get mck协同服务器地址
     */
    public static String getServerAddress(){
        return serverAddress;
    }
    /**
     * get mck协同服务器路径
     */
    public static String getServerPath(){
        return serverPath;
    }
    /**
     * get mck协同服务器信息
     */
    public static List getServerInfos(){
        // Returns the raw, shared static list. Callers that add to it change what every later key
        // operation receives.
        return serverInfos;
    }
    /**
     * get mck协同容器
     */
    public static ILocalContainer getSignContainer(ScanTokenManager scanTokenManager){
        // Static accessor used inside the key-generation Callable to reach this instance's
        // container from the worker thread.
        return scanTokenManager.signContainer;
    }
    /**
     * 初始化
     */
    public void initialize(Context context) throws ScanException {
        // 检查是否初始化
        ResultCode ret = device.Initialize(context);
        // Any result other than SAR_OK stops initialization before the application or container
        // are touched. The steps below dereference application and then signContainer, so their
        // order cannot change.
        if (ret != ResultCode.SAR_OK) {
            ScanLogger.error("failed to initialize secure core device: " + ret);
            throw new ScanException("failed to initialize secure core device: " + ret);
        }
        // 检查以及打开应用
        openApplication();
        /* 检查协同容器是否存在，如果不存在，则创建一个
         * SKF_OpenContainer中SAR_CONTAINERNOTEXIST错误码也返回null，需要再次调用
         * SKF_CreateContainer，捕获所有异常情况
         */
        openSignContainer();
        /* 检查sm2密钥对是否存在
         * 1. 不存在则检查是否已保存过keyId
         * 2. 如果保存过，则使用保存的keyId从mck存储服务器上恢复sm2密钥
         * 3. 恢复失败或未保存过，则生成密钥对并同步至存储服务器
         * 4. 密钥对已存在，则直接使用
         */
        restoreOrGenerateSignKey();
    }

    /**
     * 检查以及打开应用
     */
    public final void openApplication() throws ScanException {
        ScanLogger.info("check application status");
        // A second call on an already-initialized instance skips both open and create.
        if (application != null) {
            ScanLogger.info("application is opened");
        } else {
            ScanLogger.info("application is not opened, try to open it");
            try {
                // Open can fail in two ways: it throws SAR_APPLICATIONNOTEXISTS, which is
                // swallowed, or it returns null. Either way application stays null and the create
                // branch below runs. Any other error code aborts.
                application = device.SKF_OpenApplication("ScanApp");
            } catch (MckException e) {
                // 仅当应用不存在，进行之后步骤
                if (e.getError() != ResultCode.SAR_APPLICATIONNOTEXISTS.value()) {
                    ScanLogger.error("failed to open application: " + e);
                    throw new ScanException("failed to open application: " + e);
                }
            }
            // 检查存在返回
            if (application != null) {
                ScanLogger.info("application is opened");
            } else {
                // 不存在则初始化创建
                ScanLogger.info("application doesn't exist, try to create it");
                try {
                    application = device.SKF_CreateApplication("ScanApp");
                } catch (MckException e) {
                    ScanLogger.error("failed to create application: " + e);
                    throw new ScanException("failed to create application: " + e);
                }
            }
        }
    }
    /**
     * 检查协同容器是否存在，如果不存在，则创建一个
     * SKF_OpenContainer中SAR_CONTAINERNOTEXIST错误码也返回null，需要再次调用
     * SKF_CreateContainer，捕获所有异常情况
     */
    public final void openSignContainer() throws ScanException {
        ScanLogger.info("check container existence");
        // Needs application to be non-null, so openApplication must have run first, or this throws
        // NullPointerException.
        if (signContainer != null) {
            ScanLogger.info("container is opened");
        } else {
            ScanLogger.info("container is not opened, try to open it");
            try {
                // Same pattern as the application: SAR_CONTAINERNOTEXIST is swallowed and a null
                // result leads to SKF_CreateContainer. Other error codes are rethrown as
                // ScanException.
                signContainer = application.SKF_OpenContainer("ScanContainer");
            } catch (MckException e) {
                // 容器不存在不做处理
                if (e.getError() != ResultCode.SAR_CONTAINERNOTEXIST.value()) {
                    ScanLogger.error("failed to open container: " + e);
                    throw new ScanException("failed to open container: " + e);
                }
            }
            // 检查存在返回
            if (signContainer != null) {
                ScanLogger.info("container is opened");
            } else {
                // 不存在则初始化创建
                ScanLogger.info("container doesn't exist, try to create it");
                try {
                    signContainer = application.SKF_CreateContainer("ScanContainer");
                } catch (MckException e) {
                    ScanLogger.error("failed to create container: " + e);
                    throw new ScanException("failed to create container: " + e);
                }
            }
        }
    }
    /**
     *  检查sm2密钥对是否存在
     * 1. 不存在则检查是否已保存过keyId
     * 2. 如果保存过，则使用保存的keyId从mck存储服务器上恢复sm2密钥
     * 3. 恢复失败或未保存过，则生成密钥对并同步至存储服务器
     * 4. 密钥对已存在，则直接使用
     */
    public final void restoreOrGenerateSignKey() throws ScanException {
        ScanLogger.info("check container type");
        // Needs signContainer to be set. The type decides both the rejection below and, later,
        // whether a new key is generated or an existing public key is exported.
        ContainerType containerType = signContainer.SKF_GetContainerType();

        // Only an SM2_LOCAL container is rejected. Every other type goes on to the existence
        // check.
        if (containerType == ContainerType.SM2_LOCAL) {
            ScanLogger.error("Fatal error: container is not sm2 coop key");
            throw new ScanException("Fatal error: container is not sm2 coop key");
        }else{
            ScanLogger.info("开始恢复协作签名密钥");
            // Three outcomes: SAR_OK exports the existing public key and returns;
            // SAR_KEYNOTFOUNDERR tries a server restore; any other code falls through to the
            // type-based branch below.
            ResultCode checkRet = signContainer.SKF_CheckKeyPairExistence(true);
            ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
            if (checkRet == ResultCode.SAR_OK) {
                try {
                    boolean flag = pubKey.readFromByteArray(signContainer.SKF_ExportPublicKey(true));
                    if (!flag) {
                        ScanLogger.error("failed to parse sign public key from byte array");
                        throw new ScanException("failed to parse sign public key from byte array");
                    } else {
                        signPublicKey = pubKey; //赋值
                        ScanLogger.info("restore sign public key success");
                        return;
                    }
                } catch (MckException e) {
                    throw new ScanException(e.toString());
                }
            } else if (checkRet == ResultCode.SAR_KEYNOTFOUNDERR) {
                // 如果keyId存在，则从存储服务器上恢复密钥
                ScanLogger.info("key not found, try to restoreSignKey coop key");
                // Server credentials must be set on the container before restoreSignKey. The
                // key-generation call below takes them as arguments instead.
                signContainer.setServerAuthInfo(ScanTokenManager.getServerAddress(), ScanTokenManager.getServerPath(), ScanTokenManager.getServerInfos());
                String keyId = PrefStore.getInstance().getString("keyId");
                ScanLogger.info("keyId :"+keyId);
                // With no saved keyId, or when restore fails, nothing is thrown here. Control
                // falls through to generation or export based on containerType.
                if (!TextUtils.isEmpty(keyId)) {
                    // Restores using the keyId saved in PrefStore by an earlier successful
                    // generation in the branch below.
                    ResultCode restRet = signContainer.restoreSignKey(signKeyPin, keyId);
                    if (restRet == ResultCode.SAR_OK) {
                        ScanLogger.info("restore sign key success");
                        try {
                            boolean flag = pubKey.readFromByteArray(signContainer.SKF_ExportPublicKey(true));
                            if (!flag) {
                                ScanLogger.error("failed to parse sign public key from byte array");
                                throw new ScanException("failed to parse sign public key from byte array");
                            } else {
                                signPublicKey = pubKey; //赋值
                                ScanLogger.info("restore sign public key success");
                                return;
                            }
                        } catch (MckException e) {
                            throw new ScanException(e.toString());
                        }
                    } else {
                        ScanLogger.error("failed to restore sign key: " + restRet.toString());
                    }
                }
            }
            /**
             *  如果sm2 coop key不存在，则生成，并保存keyId
             */
            if (containerType == ContainerType.NoKey) {
                ScanLogger.info("no key in container, try to generate coop key");
                Algorithm algoSign = Algorithm.SGD_SM2_1;
                /**
                 * 异步生成keyId
                 */
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                // pubKey is passed into the generation call. Whatever that call leaves in it is
                // assigned to signPublicKey at the end of the method.
                Callable<ResultCode> callable = new Callable<ResultCode>() {
                    @Override
                    public ResultCode call() throws Exception {
                        return getSignContainer(ScanTokenManager.this).SKF_GenECCKeyPair(signKeyPin, algoSign,getServerAddress(),getServerPath(),getServerInfos(),pubKey);
                    }
                };
                // The single-thread pool runs just this one task. Calling shutdown right after
                // submit still lets the task finish, and no further work can be submitted.
                Future<ResultCode> flag = executorService.submit(callable);
                executorService.shutdown();
                try {
                    // get blocks the calling thread until generation ends, so initialize stays
                    // synchronous despite the worker thread.
                    ResultCode resultCode = flag.get();
                    if (resultCode != ResultCode.SAR_OK) {
                        ScanLogger.error("failed to generate coop key: " + resultCode);
                        throw new ScanException("failed to generate coop key: " + resultCode.toString());
                    } else {
                        // The new key's id is saved under "keyId" so that a later KEYNOTFOUND case
                        // can restore it from the server instead of generating again.
                        String keyId = signContainer.getSignKeyID();
                        ScanLogger.info("写入keyID :"+keyId);
                        /**
                         * 存储keyId
                         */
                        PrefStore.getInstance().putString("keyId", keyId);
                    }
                } catch (Exception e) {
                    // This catch also wraps the ScanException thrown just above. For example, a
                    // result X gives the message "failed to generate coop key: failed to generate
                    // coop key: X".
                    ScanLogger.error("failed to generate coop key: " + e.getMessage());
                    throw new ScanException("failed to generate coop key: " + e.getMessage());
                }
            } else {
                // The key exists, but either the check result was neither SAR_OK nor KEYNOTFOUND,
                // or restore failed on a container whose type is not NoKey.
                ScanLogger.info("sm2 coop key already in container, try to export public key");
                // 如果sm2 coop key存在，则导出公钥
                byte[] pubKeyData;
                try {
                    pubKeyData = signContainer.SKF_ExportPublicKey(true);
                } catch (MckException e) {
                    ScanLogger.error("failed to export sign public key: " + e);
                    throw new ScanException("failed to export sign public key: " + e);
                }
                boolean flag = pubKey.readFromByteArray(pubKeyData);
                if (!flag) {
                    ScanLogger.error("failed to parse sign public key from byte array");
                    throw new ScanException("failed to parse sign public key from byte array");
                }
            }
            // Reached only by the generate and export paths. The two restore paths have already
            // assigned the key and returned.
            signPublicKey = pubKey; //赋值
        }
    }

    /**
     * Returns "EQ.<keyID>.<payload>.<signature>". Each part after the prefix is URL-safe Base64
     * with newlines and '=' padding removed. For example, 5 input bytes give 8 Base64 characters,
     * and dropping the single '=' leaves 7. The signature covers the JSON bytes, not the Base64
     * text.
     */
    public String generateToken(String svr, ExtraInfoBean qrExtraInfo) throws ScanException {
        try {
            final String signKeyID = SPUtil.getInstance().getString("signKeyID", "");
            // Android's URL_SAFE flag alone still wraps output lines, so newlines are stripped
            // along with the padding.
            final String keyID = Base64.encodeToString(signKeyID.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE)
                    .replace("\n", "")
                    .replace("=", "");
            QrTokenData data = new QrTokenData();
            // set svr
            data.setSvr(svr);
            // set timestamp
            data.setTs(System.currentTimeMillis());
            // A null argument is replaced by an empty bean, so serialization and getPhone below
            // always have an object to work on.
            if (qrExtraInfo == null) {
                qrExtraInfo = new ExtraInfoBean();
            }
            final String userPhoneNo = qrExtraInfo.getPhone();
            String user = "";
            if (TextUtils.isEmpty(userPhoneNo)) {
                user = "";
            } else {
                user = userPhoneNo;
            }
            ExtraMessage m = new ExtraMessage();
            m.setUser(user);
            m.setUuid(svr);
            // A fresh 16-byte key is made on every call. It encrypts only this token's extra info
            // and is then combined with the ciphertext by SymmetricCipher.wrap.
            byte[] plainKey = SymmetricCipher.generateKey(16);
            try {
                final String extraInfoJsonStr = ExtraInfoSerializer.toJson(qrExtraInfo);
                byte[] extraInfoBytesUTF8 = extraInfoJsonStr.getBytes(StandardCharsets.UTF_8);
                // user phone number for generate encrypt iv
                String rawIvKey = user.concat("MiPingSaoMaYanZheng");
                // The IV depends only on the user string, so the same phone number always gives
                // the same IV.
                byte[] rawIvData = rawIvKey.getBytes(StandardCharsets.UTF_8);
                byte[] rawIvDigestByte = HashUtil.digest(rawIvData);
                byte[] aesIvBytes = new byte[16];
                // Takes the first 16 bytes of the digest as the IV. HashUtil.digest must return at
                // least 16 bytes, or arraycopy throws and the catch below wraps the error.
                System.arraycopy(rawIvDigestByte, 0, aesIvBytes, 0, 16);
                // The IV comes first, then the key, then the UTF-8 JSON of the extra info.
                byte[] bodyEncryptData = CipherUtil.encrypt(aesIvBytes, plainKey, extraInfoBytesUTF8);
                byte[] extraMessage = SymmetricCipher.wrap(plainKey, bodyEncryptData);
                String b64QrExtra = Base64.encodeToString(extraMessage, Base64.URL_SAFE).replace("\n", "").replace("=", "");
                m.setExtra(b64QrExtra);
                // Turning off HTML escaping keeps characters such as '<' or '=' literal in the
                // JSON. Otherwise the signed bytes would hold escape sequences instead.
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                // set message
                data.setM(m);
                // data must carry m, with its extra field filled, before it is serialized. The
                // serialized bytes are both signed and encoded as the payload, so any change after
                // this line would not be covered by the signature.
                String signData = gson.toJson(data);
                byte[] signDataBytes = signData.getBytes(StandardCharsets.UTF_8);
                String b64QrData = Base64.encodeToString(signDataBytes, Base64.URL_SAFE);
                final String b64QrData_enc = b64QrData.replace("\n", "").replace("=", "");
                ECCSignatureBlob eccSignData = new ECCSignatureBlob();
                // Needs initialize to have set signContainer. If it is null, the
                // NullPointerException is wrapped by the catches below.
                ResultCode resultCode = signContainer.SKF_ECCHashAndSignData(signKeyPin, signDataBytes, eccSignData);
                if (resultCode == ResultCode.SAR_OK) {
                    // The signature's R and S values are passed to SignatureEncoder.encode, and
                    // that output is what gets Base64-encoded.
                    final byte[] eccSignDataToBytes = SignatureEncoder.encode(eccSignData.getR(), eccSignData.getS());
                    String b64QrData_sign = Base64.encodeToString(eccSignDataToBytes, Base64.URL_SAFE);
                    b64QrData_sign = b64QrData_sign.replace("\n", "").replace("=", "");
                    // b64QrData is reused to hold the full token. The keyID segment comes from
                    // SPUtil's "signKeyID", not from the PrefStore "keyId" written during key
                    // generation.
                    b64QrData = "EQ".concat(".").concat(keyID).concat(".").concat(b64QrData_enc).concat(".").concat(b64QrData_sign);
                }else{
                    throw new ScanException("failed to sign token: " + resultCode);
                }
                Log.d("GenScanToken","genToken length: "+b64QrData.length());
                return b64QrData;
            } catch (Exception e) {
                // This catch also wraps the sign failure above. For example, a result X becomes
                // "genToken exceptionfailed to sign token: X", and the outer catch then rethrows
                // it with the same message.
                ScanLogger.error("exception:" + e.getMessage());
                throw new ScanException("genToken" + " exception" + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure reaches the caller as a ScanException carrying only the inner message.
            // The original exception is printed here and then dropped.
            throw new ScanException(e.getMessage());
        }
    }
}
