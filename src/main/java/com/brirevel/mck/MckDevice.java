package com.brirevel.mck;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.brirevel.mck.blob.BlockCipherParam;
import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCKeyPairBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.blob.ECCSignatureBlob;
import com.brirevel.mck.blob.EnvelopedKeyBlob;
import com.brirevel.mck.blob.RSAPublicKeyBlob;
import com.brirevel.mck.cls.IElement;
import com.brirevel.mck.cls.IHash;
import com.brirevel.mck.cls.ILocalAgreement;
import com.brirevel.mck.cls.ILocalApplication;
import com.brirevel.mck.cls.ILocalContainer;
import com.brirevel.mck.cls.ILocalDevice;
import com.brirevel.mck.cls.IMac;
import com.brirevel.mck.cls.ISessionKey;
import com.brirevel.mck.comm.ServerAuthInfo;
import com.brirevel.mck.comm.ServerInfo;
import com.brirevel.mck.comm.request.UpPubkeyRequest;
import com.brirevel.mck.data.Algorithm;
import com.brirevel.mck.data.ByteArray;
import com.brirevel.mck.data.ContainerType;
import com.brirevel.mck.data.DeviceInfo;
import com.brirevel.mck.data.ElementType;
import com.brirevel.mck.data.FileAttribute;
import com.brirevel.mck.data.Handle;
import com.brirevel.mck.data.Int;
import com.brirevel.mck.data.PINInfo;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.excep.MckException;
import com.brirevel.mck.tool.EnumUtils;
import com.brirevel.utils.LogUtils;
import com.brirevel.utils.PhoneStateUtils;
import com.brirevel.utils.RegexsUtils;
import com.brirevel.utils.SPUtil;
import com.brirevel.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide root of the object tree, created lazily by getInstance and never reassigned after
 * that. Its monitor is the lock that the device and all inner classes take before using the native
 * library or any list of open objects. Java monitors are reentrant, so a close that cascades from
 * a parent to its children can take the lock again on the same thread.
 */
public class MckDevice extends BaseElement implements ILocalDevice {
    /**
     * Log tag shared by the device and, through the enclosing scope, by every inner class, so all
     * wrapper logs appear under one tag.
     */
    private static final String TAG = "SC-LOC";

    // singleton class for mck device instance
    private static ILocalDevice mDevice = null;
    /**
     * Native library wrapper fetched once in the constructor; inner classes reach it through the
     * enclosing instance, so every Application, Container and child object uses the same CoreLib.
     */
    private CoreLib mCoreLib = null;
    /**
     * Assigned by Initialize from the phone-state helper; each Container embeds it in the device
     * ID it reports to the servers.
     */
    private static String mDeviceID = "";
    /**
     * Calling application's package name, trimmed by Initialize to at most
     * MAX_APPLICATION_NAME_LENGTH characters. It names the per-caller directory checked in the
     * native library and is the prefix of every full application name, 'package/appName'.
     */
    private static String mAppName = "";

    /**
     * Limit in characters for the package-name prefix; when trimming, Initialize keeps the last
     * characters, not the first.
     */
    private final static int MAX_APPLICATION_NAME_LENGTH = 64;
    /**
     * Single cap reused for every list of open objects: applications and hashes on the device,
     * containers per application, and session keys, MACs and agreements per container. Each open
     * compares size() with it under the lock before the native call, so no list grows past 16
     * entries.
     */
    private final static int MAX_OPENED_CIPHER_OBJ_COUNT = 16;
    /**
     * Largest accepted user or sponsor ID, in bytes, for digest initialisation and ECC key
     * agreement; IDs of exactly 32 bytes are accepted.
     */
    private final static int MAX_USER_ID_LENGTH = 32;

    /**
     * Applications opened or created through this device. An Application removes itself in
     * SKF_CloseApplication, and name lookups in this list stop the same full name from being
     * opened twice or deleted while open.
     */
    private List<ILocalApplication> mAppList = new ArrayList<>();
    /**
     * Open digest objects; Hash.SKF_CloseHandle removes entries, and SKF_DisconnectDev empties the
     * list by closing them.
     */
    private List<IHash> mHashList = new ArrayList<>();
    /**
     * True only between a successful Initialize and the next SKF_DisconnectDev. The
     * application-level methods check it; random generation, standalone key-pair generation,
     * SM2Decrypt, digest init and the verify and encrypt helpers do not.
     */
    private boolean mInitialized = false;

    // private constructor
    private MckDevice() {
        // A device has no parent and uses handle 0; its log tag doubles as its name.
        super(null, 0, TAG);
        mType = ElementType.Device;

        // Only the CoreLib instance is obtained here; the data and log directories are handed to
        // it later by Initialize.
        mCoreLib = CoreLib.getInstance();
        LogUtils.i(TAG, "Mck device constructed");
    }

    /**
     * Releases the native library when the device object is finalized. The static mDevice field
     * keeps the singleton reachable while the class is loaded, so SKF_DisconnectDev is the
     * explicit teardown during normal use.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        mCoreLib.Finalize();

        LogUtils.i(TAG, "Mck device deconstructed");
    }

    /**
     * Declared static synchronized, so the null check and the construction run on the class lock
     * and concurrent first callers share one instance.
     */
    public static synchronized ILocalDevice getInstance() {
        if(null == mDevice) {
            mDevice = new MckDevice();
            LogUtils.i(TAG, "Create new Mck Device instance");
        }
        return mDevice;
    }

    /**
     * The timeout setters and getters forward to the ServerCooperation singleton, so the values
     * apply to the whole process rather than to one container.
     */
    @Override
    public void setServerConnectTimeout(int timeout) {
        ServerCooperation.getInstance().setServerConnectTimeout(timeout);
    }

    @Override
    public void setServerReadTimeout(int timeout) {
        ServerCooperation.getInstance().setServerReadTimeout(timeout);
    }

    @Override
    public int getServerConnectTimeout() {
        return ServerCooperation.getInstance().getServerConnectTimeout();
    }

    @Override
    public int getServerReadTimeout() {
        return ServerCooperation.getInstance().getServerReadTimeout();
    }

    /**
     * Prepares the device in three steps: shared-preferences setup and identity capture, native
     * root and log directory setup, and a check of the caller's native directory. A second call
     * after success returns SAR_OK without reading the context again. A null context gives
     * SAR_OBJERR. Either native failure gives SAR_NOTINITIALIZEERR and leaves the flag false, so
     * Initialize can be retried.
     */
    @Override
    public ResultCode Initialize(Context context) {
        LogUtils.i(TAG, "Initialize: begin");

        if(mInitialized) {
            LogUtils.e(TAG, "Initialize: already intialized");
            return ResultCode.SAR_OK;
        }

        if(null == context) {
            LogUtils.e(TAG, "Initialize: context can't be null");
            return ResultCode.SAR_OBJERR;
        }

        // Native data lives under the app's internal files directory, while native logs go to the
        // external Downloads directory.
        String dataDir = context.getFilesDir().getPath();
        String logDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;

        // initialize sp utils
        SPUtil.getInstance().init(context);

        // get device id
        mDeviceID = PhoneStateUtils.getDeviceID(context);

        // get app name
        mAppName = context.getApplicationInfo().packageName;
        // Keeps the tail of a long package name. A 70-character name becomes substring(6), which
        // drops its first 6 characters and leaves exactly 64.
        if(mAppName.length() > MAX_APPLICATION_NAME_LENGTH) {
            mAppName = mAppName.substring(mAppName.length() - MAX_APPLICATION_NAME_LENGTH);
        }

        LogUtils.i(TAG, "Initialize: try to initialize Mck, dataDir=", dataDir, " logDir=", logDir);

        // Only the native calls and the flag update are serialised; the identity fields above are
        // written before the lock is taken.
        synchronized (this) {
            // initialize core lib
            int validResult = ResultCode.SAR_OK.value();
            // Both native results are compared with the numeric value of SAR_OK, and any other
            // code stops initialisation.
            int ret = mCoreLib.InitializeJNI(dataDir, logDir);
            if(validResult != ret) {
                LogUtils.e(TAG, "Initialize: failed to set RootDir=", dataDir, ", LogDir=", logDir, ", ret=", ret);
                return ResultCode.SAR_NOTINITIALIZEERR;
            }

            LogUtils.i(TAG, "Initialize: check app directory=", mAppName);

            // check calling application directory
            ret = ResultCode.SAR_OK.value();
            // Confirms the per-package directory under the data root. Create, enumerate, delete
            // and open repeat this check before they touch applications.
            ret = mCoreLib.CheckCallingAppDirectory(mAppName);
            if(validResult != ret) {
                LogUtils.e(TAG, "Failed to check app directory=", mAppName, ", ret=", ret);
                return ResultCode.SAR_NOTINITIALIZEERR;
            }

            // set Mck initialize flag
            mInitialized = true;
        }
        LogUtils.i(TAG, "Initialize: successfully");
        return ResultCode.SAR_OK;
    }

    /**
     * Tears down everything opened through this device: every open hash, then every open
     * application, whose close in turn closes its containers and their children. Each loop always
     * takes element 0, because each close removes that element from the list. The close methods
     * take the same monitor again, which the holding thread is allowed to do. The flag is cleared
     * and SAR_OK returned without checking whether the device had been initialised.
     */
    @Override
    public ResultCode SKF_DisconnectDev() {
        LogUtils.i(TAG, "SKF_DisconnectDev: begin");

        synchronized (this) {
            // close all hashes
            while(mHashList.size() > 0) {
                IHash hash = mHashList.get(0);
                LogUtils.i(TAG, "SKF_DisconnectDev: close hash (handle=", hash.getHandle(), ")");
                hash.SKF_CloseHandle();
            }

            // close all applications
            while(mAppList.size() > 0) {
                ILocalApplication app = mAppList.get(0);
                LogUtils.i(TAG, "SKF_DisconnectDev: close app (name=", app.getName(), ")");
                app.SKF_CloseApplication();
            }

            // reset mck initialize flag
            mInitialized = false;
        }

        LogUtils.i(TAG, "SKF_DisconnectDev: complete");

        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode SKF_SetLabel(String label) {
        // not support yet
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public DeviceInfo SKF_GetDevInfo() {
        // not support yet
        return new DeviceInfo();
    }

    @Override
    public ResultCode SKF_LockDev(int timeout) {
        // not support yet
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ResultCode SKF_UnlockDev() {
        // not support yet
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public byte[] SKF_Transmit(byte[] data) throws MckException {
        // not support yet
        throw new MckException(ResultCode.SAR_NOTSUPPORTYETERR.value());
    }

    @Override
    public ResultCode SKF_ChangeDevAuthKey(byte[] authKey) {
        // not support yet
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ResultCode SKF_DevAuth(byte[] authData) {
        // not support yet
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    /**
     * Creates a new application in the caller's native directory and returns it already open and
     * registered. Failures throw MckException carrying one code: SAR_NOTINITIALIZEERR before
     * Initialize, SAR_INVALIDPARAMERR for a rejected name, SAR_MAXOPENEDCIPHEROBJCOUNT once 16
     * applications are open, or the native result of the directory check or the creation.
     */
    @Override
    public ILocalApplication SKF_CreateApplication(String appName) throws MckException {
        if(!mInitialized) {
            LogUtils.e(TAG, "SKF_CreateApplication: Mck device is not initalized yet");
            throw new MckException(ResultCode.SAR_NOTINITIALIZEERR.value());
        }

        int errorCode = ResultCode.SAR_OK.value();
        if(!RegexsUtils.isValidApplicationName(appName)) {
            errorCode = ResultCode.SAR_INVALIDPARAMERR.value();
            LogUtils.e(TAG, "SKF_CreateApplication: app name is invalid");
        } else {
            synchronized (this) {
                // The cap is checked inside the lock, so two threads cannot both pass it while 15
                // applications are open.
                if (mAppList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                    int ret = ResultCode.SAR_OK.value();

                    // check calling application directory
                    ret = mCoreLib.CheckCallingAppDirectory(mAppName);
                    LogUtils.i(TAG, "SKF_CreateApplication: check directory for app ", mAppName, " ret=", ret);
                    if (ResultCode.SAR_OK.value() == ret) {
                        // build app full name
                        String fullAppName = mAppName + "/" + appName;
                        // The full name joins the package and the requested name. Package
                        // 'com.example.app' and name 'wallet' give 'com.example.app/wallet', which
                        // is what the native library receives and what Application.getName later
                        // returns.
                        Handle handleContainer = new Handle();
                        // The other literal arguments are the same for every application created
                        // here; the new native handle comes back through the Handle holder.
                        ret = mCoreLib.CreateApplication(fullAppName, "123456", 10, "123456", 10, 0, handleContainer);
                        LogUtils.i(TAG, "SKF_CreateApplication: create application handle for app=", fullAppName, ", handle=", handleContainer, ", ret=", ret);
                        if (ResultCode.SAR_OK.value() == ret) {
                            // Because the new application goes into mAppList, an immediate
                            // SKF_OpenApplication or SKF_DeleteApplication with the same name is
                            // refused until it is closed.
                            Application app = new Application(this, handleContainer.getHandle(), fullAppName);
                            mAppList.add(app);
                            return app;
                        }
                    }
                    // Reached when either the directory check or the native create failed; ret
                    // holds whichever result was not SAR_OK.
                    errorCode = ret;
                } else {
                    errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                    LogUtils.e(TAG, "SKF_CreateApplication: count of opened application has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                }
            }
        }

        // Every failure path ends in this single throw, including the invalid-name path that never
        // takes the lock.
        throw new MckException(errorCode);
    }

    /**
     * Fills the caller's list with the application names from the caller's native directory and
     * returns the native result as a ResultCode. The list is cleared only after the directory
     * check succeeds, so a failed directory check leaves the caller's previous contents in place.
     */
    @Override
    public ResultCode SKF_EnumApplication(List<String> appNames) {
        if(!mInitialized) {
            LogUtils.e(TAG, "SKF_EnumApplication: Mck device is not initalized yet");
            return ResultCode.SAR_NOTINITIALIZEERR;
        }

        if(null == appNames) {
            LogUtils.e(TAG, "SKF_EnumApplication: app name list is null");
            return ResultCode.SAR_OBJERR;
        }

        synchronized (this) {
            int ret = ResultCode.SAR_OK.value();

            // check calling application directory
            ret = mCoreLib.CheckCallingAppDirectory(mAppName);
            LogUtils.i(TAG, "SKF_EnumApplication: check directory for app ", mAppName, ", ret=", ret);

            // enumerate applications
            if (ResultCode.SAR_OK.value() == ret) {
                appNames.clear();
                ret = mCoreLib.EnumApplications(mAppName, appNames);
                LogUtils.i(TAG, "SKF_EnumApplication: enum application for app ", mAppName, ", ret=", ret);
            }
            // EnumUtils.getEnum turns the raw native integer into the matching ResultCode
            // constant; every method here that returns a ResultCode from native code uses this
            // mapping.
            return EnumUtils.getEnum(ResultCode.class, ret);
        }

    }

    /**
     * Deletes an application by its short name. An application open in this process is refused
     * with SAR_APPLICATIONALREADYOPENED before any native call. Otherwise the directory check must
     * pass before the native delete runs, and the code returned is from whichever of the two ran
     * last.
     */
    @Override
    public ResultCode SKF_DeleteApplication(String appName) {
        if(!mInitialized) {
            LogUtils.e(TAG, "SKF_DeleteApplication: Mck device is not initalized yet");
            return ResultCode.SAR_NOTINITIALIZEERR;
        }

        if(!RegexsUtils.isValidApplicationName(appName)) {
            LogUtils.e(TAG, "SKF_DeleteApplication: app name is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        synchronized (this) {
            int ret = ResultCode.SAR_OK.value();

            // build app full name
            String fullAppName = mAppName + "/" + appName;

            // check if app already opened
            for(ILocalApplication app : mAppList) {
                // Compared in the full 'package/name' form, since that is the name each
                // Application carries.
                if(app.getName().equals(fullAppName)) {
                    LogUtils.i(TAG, "SKF_DeleteApplication: app ", fullAppName, " already opened, can't be deleted");
                    return ResultCode.SAR_APPLICATIONALREADYOPENED;
                }
            }

            // check calling application directory
            ret = mCoreLib.CheckCallingAppDirectory(mAppName);
            LogUtils.i(TAG, "SKF_DeleteApplication: try to check directory for app ", mAppName, ", ret=", ret);

            // delete application
            if (ResultCode.SAR_OK.value() == ret) {
                ret = mCoreLib.DeleteApplication(fullAppName);
                LogUtils.i(TAG, "SKF_DeleteApplication: delete app ", fullAppName, ", ret=", ret);
            }
            return EnumUtils.getEnum(ResultCode.class, ret);
        }
    }

    /**
     * Opens an existing application and registers it. An application that is already open in this
     * process is an error, thrown from inside the locked loop; the monitor is released as the
     * exception leaves the synchronized block.
     */
    @Override
    public ILocalApplication SKF_OpenApplication(String appName) throws MckException {
        if(!mInitialized) {
            LogUtils.e(TAG, "SKF_OpenApplication: Mck device is not initalized yet");
            throw new MckException(ResultCode.SAR_NOTINITIALIZEERR.value());
        }

        // check app name
        if(!RegexsUtils.isValidApplicationName(appName)) {
            LogUtils.e(TAG, "SKF_OpenApplication: app name is invalid");
            throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        synchronized (this) {
            int ret = ResultCode.SAR_OK.value();

            // check if opened application count reach capacity
            if (mAppList.size() >= MAX_OPENED_CIPHER_OBJ_COUNT) {
                LogUtils.e(TAG, "SKF_OpenApplication: count of opened application has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
            } else {
                // build app full name
                String fullAppName = mAppName + "/" + appName;

                // check if application already opened
                 for (ILocalApplication app : mAppList) {
                    if (app.getName().equals(fullAppName)) {
                        LogUtils.i(TAG, "SKF_OpenApplication: app ", fullAppName, " already opened");
                        ret = ResultCode.SAR_APPLICATIONALREADYOPENED.value();
                        throw new MckException(ret);
                    }
                }

                // check calling application directory
                ret = mCoreLib.CheckCallingAppDirectory(mAppName);
                LogUtils.i(TAG, "SKF_OpenApplication: try to check directory for app ", mAppName, ", ret=", ret);

                if (ResultCode.SAR_OK.value() == ret) {
                    // open application
                    Handle handleContainer = new Handle();
                    ret = mCoreLib.OpenApplication(fullAppName, handleContainer);
                    LogUtils.i(TAG, "SKF_OpenApplication: open application handle for app=", fullAppName, " handle=", handleContainer, ", ret=", ret);
                    if (ResultCode.SAR_OK.value() == ret) {
                        // construct application object and add to list
                        Application app = new Application(this, handleContainer.getHandle(), fullAppName);
                        mAppList.add(app);
                        return app;
                    }
                }
            }
            // Here ret holds the cap error, the directory-check result or the native open result.
            throw new MckException(ret);
        }
    }

    /**
     * Returns randomLen bytes that the native generator fills in place. Zero or negative lengths
     * return an empty array without a native call. No initialisation check is made.
     */
    @Override
    public byte[] SKF_GenRandom(int randomLen) {
        // This guard also avoids allocating an array of negative size, which Java would reject
        // with NegativeArraySizeException.
        if (0 >= randomLen) {
            return new byte[0];
        }

        byte[] random = new byte[randomLen];

        synchronized (this) {
            mCoreLib.GenRandom(random);
        }

        return random;
    }

    /**
     * Generates a bare SM2 key pair that belongs to no container. The native call fills buffers
     * sized by Algorithm's SM2 length constants; the private key is stored as raw bytes and the
     * public key bytes are parsed into an ECCPublicKeyBlob. A native failure throws its code
     * before any blob is built.
     */
    @Override
    public ECCKeyPairBlob generateECCKeyPair() throws MckException {
        byte[] pubkey = new byte[Algorithm.SM2_PUB_KEY_LENGTH];
        byte[] priKey = new byte[Algorithm.SM2_PRI_KEY_LENGTH];
        int ret = ResultCode.SAR_OK.value();

        synchronized (this) {
            ret = mCoreLib.GenerateECCKeyPair(pubkey, priKey);
        }

        if (ResultCode.SAR_OK.value() != ret) {
            throw new MckException(ret);
        }

        ECCKeyPairBlob keyPairBlob = new ECCKeyPairBlob();
        keyPairBlob.setPrivateKey(priKey);
        ECCPublicKeyBlob pubKeyBlob = new ECCPublicKeyBlob();
        pubKeyBlob.readFromByteArray(pubkey);
        keyPairBlob.setPublicKey(pubKeyBlob);

        return keyPairBlob;
    }

    /**
     * Decrypts an SM2 ciphertext with a raw private key supplied by the caller. The key must be
     * exactly SM2_PRI_KEY_LENGTH bytes. The ciphertext must be strictly longer than
     * MIN_SM2_CIPHER_BLOB_LENGTH; one of exactly that length is rejected because the test uses >=.
     * The plaintext comes back through the ByteArray holder.
     */
    @Override
    public byte[] SM2Decrypt(byte[] priKey, byte[] cipher) throws MckException {
        if (null == priKey || null == cipher) {
            LogUtils.e(TAG, "SM2Decrypt: priKey or cipher is null");
            throw new MckException(ResultCode.SAR_OBJERR.value());
        }

        if (Algorithm.SM2_PRI_KEY_LENGTH != priKey.length) {
            LogUtils.e(TAG, "SM2Decrypt: prikey length ", priKey.length, " is not equal to ", Algorithm.SM2_PRI_KEY_LENGTH);
            throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        if(Algorithm.MIN_SM2_CIPHER_BLOB_LENGTH >= cipher.length) {
            LogUtils.e(TAG, "SM2Decrypt: cipher length ", cipher.length,
                    " is less than ", Algorithm.MIN_SM2_CIPHER_BLOB_LENGTH);
            throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        ByteArray plainData = new ByteArray();
        int ret = ResultCode.SAR_OK.value();

        synchronized (this) {
            ret = mCoreLib.SM2Decrypt(priKey, cipher, plainData);
        }

        LogUtils.i(TAG, "SM2Decrypt: ret=", ret);

        if (ResultCode.SAR_OK.value() != ret) {
            throw new MckException(ret);
        }

        return plainData.getByteArray();
    }

    /**
     * Installs the administrator public key in the native library once the blob passes the null
     * and isValid checks; the boolean reports only those checks.
     */
    @Override
    public boolean setAdminPublicKey(ECCPublicKeyBlob pubKeyBlob) {
        if (null == pubKeyBlob || !pubKeyBlob.isValid()) {
            return false;
        }

        mCoreLib.SetAdminPublicKey(pubKeyBlob);
        return true;
    }

    @Override
    public ResultCode SKF_RSAVerify(RSAPublicKeyBlob pubKeyBlob, byte[] data, byte[] signature) {
        // not support yet
        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    /**
     * Verifies an SM2 signature over a precomputed digest, which must be exactly SM3_HASH_LENGTH
     * bytes. Null arguments give SAR_OBJERR and invalid blobs give SAR_INVALIDPARAMERR before the
     * native verify runs.
     */
    @Override
    public ResultCode SKF_ECCVerify(ECCPublicKeyBlob pubKeyBlob, byte[] hashData, ECCSignatureBlob signature) {
        if ((null == pubKeyBlob) || (null == hashData) || (null == signature)) {
            LogUtils.e(TAG, "SKF_ECCVerify: public key or hash data or signature is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e(TAG, "SKF_ECCVerify: public key parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        if (!signature.isValid()) {
            LogUtils.e(TAG, "SKF_ECCVerify: signature parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        // validate hash data length
        if (Algorithm.SM3_HASH_LENGTH != hashData.length) {
            LogUtils.e(TAG, "SKF_ECCVerify: hash data length is not equal to ", Algorithm.SM3_HASH_LENGTH);
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        int ret = ResultCode.SAR_OK.value();

        synchronized (this) {
            ret = mCoreLib.ECCVerify(pubKeyBlob, hashData, signature);
        }

        LogUtils.i(TAG, "SKF_ECCVerify: ecc verify ret=", ret);

        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Makes the same checks as SKF_ECCVerify, except that the input is raw data of any length,
     * which the native call hashes before verifying.
     */
    @Override
    public ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob pubKeyBlob, byte[] data, ECCSignatureBlob signature) {
        if ((null == pubKeyBlob) || (null == data) || (null == signature)) {
            LogUtils.e(TAG, "SKF_ECCHashAndVerify: public key or data or signature is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e(TAG, "SKF_ECCHashAndVerify: public key blob parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        if (!signature.isValid()) {
            LogUtils.e(TAG, "SKF_ECCHashAndVerify: signature blob parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        int ret = ResultCode.SAR_OK.value();

        synchronized (this) {
            ret = mCoreLib.ECCHashAndVerify(pubKeyBlob, data, signature);
        }

        LogUtils.i(TAG, "SKF_ECCHashAndVerify: ecc hash and verify ret=", ret);

        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Encrypts with an external public key. cipherData is an output object filled by the native
     * call, so it must be non-null but its contents are not checked.
     */
    @Override
    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pubKeyBlob, byte[] plainData, ECCCipherBlob cipherData) {
        if ((null == pubKeyBlob) || (null == plainData) || (null == cipherData)) {
            LogUtils.e(TAG, "SKF_ExtECCEncrypt: public key or plain or cipher is null");
            return ResultCode.SAR_OBJERR;
        }

        if (!pubKeyBlob.isValid()) {
            LogUtils.e(TAG, "SKF_ExtECCEncrypt: public key blob parameter is invalid");
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        int ret = ResultCode.SAR_OK.value();

        synchronized (this) {
            ret = mCoreLib.ExtECCEncrypt(pubKeyBlob, plainData, cipherData);
        }

        LogUtils.i(TAG, "SKF_ExtECCEncrypt: ecc encrypt ret=", ret);

        return EnumUtils.getEnum(ResultCode.class, ret);
    }

    /**
     * Opens a digest object and registers it in mHashList. The user ID is optional. When it is
     * present, the public key must pass ECCPublicKeyBlob.isValid and the ID may be at most 32
     * bytes. When it is absent, the public key is not checked, and both values go to native code
     * as given. The caller owns the returned Hash and closes it with SKF_CloseHandle.
     */
    @Override
    public IHash SKF_DigestInit(Algorithm digestAlg, ECCPublicKeyBlob pubkeyBlob, byte[] userId) throws MckException {
        // validate user ID parameters
        if (null != userId) {
            // if user ID is not null, then pubkey parameter should not be null
            if(!ECCPublicKeyBlob.isValid(pubkeyBlob)) {
                LogUtils.e(TAG, "SKF_DigestInit: public key blob parameter is invalid");
                throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
            }

            // check length of user ID
            if (userId.length > MAX_USER_ID_LENGTH) {
                LogUtils.e(TAG, "SKF_DigestInit: ID length should not be greater than ", MAX_USER_ID_LENGTH);
                throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
            }
        }

        Handle handleContainer = new Handle();
        int errorCode = ResultCode.SAR_OK.value();

        synchronized(this) {
            // The cap of 16 open hashes is checked in the same locked section as the native init,
            // so no other thread can open a hash in between.
            if(mHashList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                int ret = mCoreLib.DigestInit(digestAlg.value(), pubkeyBlob, userId, handleContainer);
                LogUtils.i(TAG, "SKF_DigestInit: algID=", digestAlg.value(), ", handle=", handleContainer, ", ret=", ret);
                if (ret == ResultCode.SAR_OK.value()) {
                    Hash obj = new Hash(this, handleContainer.getHandle());
                    mHashList.add(obj);
                    return obj;
                } else {
                    errorCode = ret;
                }
            } else {
                errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                LogUtils.e(TAG, "SKF_DigestInit: count of opened hash has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
            }
        }

        throw new MckException(errorCode);
    }

//------------------------------------------------------------------------------------------------------
// inner class only used by Mck library, implements following interfaces(or partially), invisible for app
//  ILocalAgreement
//  ILocalApplication
//  ILocalContainer
//  IHash
//  IMac
//  ISessionKey
//------------------------------------------------------------------------------------------------------
    private class Hash extends BaseElement implements IHash {
        /**
         * Digest object bound to one native handle, created only by SKF_DigestInit with the device
         * as parent and an empty name. Each operation first checks isOpened, so calls after
         * SKF_CloseHandle fail with SAR_ALREADYCLOSED and never reach native code.
         */
        Hash(IElement parent, int handle) {
            super(parent, handle, "");

            mType = ElementType.Hash;

            LogUtils.i(TAG, "Hash ", handle, " constructed");
        }

        /**
         * One-shot digest of data. Null data is reported as SAR_OBJERR through the exception, and
         * a native failure throws its own code.
         */
        @Override
        public byte[] SKF_Digest(byte[] data) throws MckException {
            if(!this.isOpened()) {
                LogUtils.e(TAG, "SKF_Digest: Hash object already closed");
                throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            int ret = ResultCode.SAR_OK.value();
            if(null != data) {
                ByteArray digestData = new ByteArray();
                synchronized(MckDevice.this) {
                    ret = mCoreLib.Digest(mHandle, data, digestData);
                }

                LogUtils.i(TAG, "SKF_Digest: ret=", ret);

                if(ResultCode.SAR_OK.value() == ret) {
                    return digestData.getByteArray();
                }
            } else {
                LogUtils.i(TAG, "SKF_Digest: data is null");
                ret = ResultCode.SAR_OBJERR.value();
            }
            throw new MckException(ret);
        }

        /**
         * Adds more data to the running digest and returns a result code, whereas SKF_Digest and
         * SKF_DigestFinal throw. The order of update and final calls is left to the native
         * library.
         */
        @Override
        public ResultCode SKF_DigestUpdate(byte[] data) {
            int ret = ResultCode.SAR_OK.value();
            if(!this.isOpened()) {
                LogUtils.e(TAG, "SKF_DigestUpdate: Hash object already closed");
                return ResultCode.SAR_ALREADYCLOSED;
            }

            if(null == data) {
                LogUtils.e(TAG, "SKF_DigestUpdate: data is null");
                return ResultCode.SAR_OBJERR;
            }

            synchronized(MckDevice.this) {
                ret = mCoreLib.DigestUpdate(mHandle, data);
            }

            LogUtils.i(TAG, "SKF_DigestUpdate: ret=", ret);

            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Finishes the running digest and returns the value from the ByteArray holder; a native
         * failure throws.
         */
        @Override
        public byte[] SKF_DigestFinal() throws MckException {
            if(!this.isOpened()) {
                LogUtils.e(TAG, "SKF_DigestFinal: Hash object already closed");
                throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            ByteArray digestData = new ByteArray();
            int ret = ResultCode.SAR_OK.value();
            synchronized(MckDevice.this) {
                ret = mCoreLib.DigestFinal(mHandle, digestData);
            }
            LogUtils.i(TAG, "SKF_DigestFinal: ret=", ret);
            if(ret != ResultCode.SAR_OK.value()) {
                        throw new MckException(ret);
            }

            return digestData.getByteArray();
        }

        /**
         * Removes this hash from the device list before BaseElement closes the handle, which is
         * what lets the loop in SKF_DisconnectDev move on. A second close returns
         * SAR_ALREADYCLOSED and leaves the list untouched.
         */
        @Override
        public ResultCode SKF_CloseHandle() {
            if(!this.isOpened()) {
                LogUtils.e(TAG, "SKF_CloseHandle: Hash object already closed");
                return ResultCode.SAR_ALREADYCLOSED;
            }

            synchronized (MckDevice.this) {
                mHashList.remove(this);
            }

            LogUtils.i(TAG, "SKF_CloseHandle: remove hash(handle=", this.mHandle, ") from list");

            return super.SKF_CloseHandle();
        }
    }

    /**
     * Application opened under the caller's package; its name is the full 'package/name' form. It
     * owns mContainerList, capped at 16, and its handle is passed to every native container call.
     */
    private class Application extends BaseElement implements ILocalApplication {
        private List<ILocalContainer> mContainerList = new ArrayList<>();

        Application(IElement parent, int handle, String name) {
            super(parent, handle, name);

            mType = ElementType.Application;
            LogUtils.i(TAG, "Application ", name, " handle ", handle, " constructed");
        }

        /**
         * Closes the application in three steps. First every open container is closed, and each
         * removes itself from mContainerList, which ends the loop. Then the application leaves the
         * device's mAppList, and finally BaseElement closes the native handle. An application that
         * is already closed returns SAR_ALREADYCLOSED.
         */
        @Override
        public ResultCode SKF_CloseApplication() {
            LogUtils.i(TAG, "SKF_CloseApplication: begin");

            if(!isOpened()) {
                LogUtils.e(TAG, "SKF_CloseApplication: application ", mName, " already closed");
                return ResultCode.SAR_ALREADYCLOSED;
            }

            // close app and remove it from collection
            synchronized (MckDevice.this) {
                while (mContainerList.size() > 0) {
                    ILocalContainer container = mContainerList.get(0);
                    LogUtils.i(TAG, "SKF_CloseApplicaiton: close container ", container.getName());
                    container.SKF_CloseContainer();
                }
                mAppList.remove(this);
            }

            LogUtils.i(TAG, "SKF_CloseApplication: complete");

            return SKF_CloseHandle();
        }

        @Override
        @Deprecated
        public ResultCode SKF_ChangePIN(int pinType, String oldPIN, String newPIN, Int retryCount) {
            // not support yet
            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        @Deprecated
        public ResultCode SKF_GetPINInfo(int pinType, PINInfo pinInfo) {
            // not support yet
            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        @Deprecated
        public ResultCode SKF_VerifyPIN(int pinType, String pin, Int retryCount) {
            // not support yet
            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        @Deprecated
        public ResultCode SKF_UnblockPIN(String adminPIN, String newUserPIN, Int retryCount) {
            // not support yet
            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        @Deprecated
        public ResultCode SKF_ClearSecureState() {
            // not support yet
            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        /**
         * Creates a container in this application and returns it open and registered. Failures
         * throw SAR_ALREADYCLOSED, SAR_INVALIDPARAMERR for a rejected name,
         * SAR_MAXOPENEDCIPHEROBJCOUNT once 16 containers are open, or the native result.
         */
        @Override
        public ILocalContainer SKF_CreateContainer(String containerName) throws MckException {
            if(!isOpened()) {
                LogUtils.e(TAG, "SKF_CreateContainer: application ", mName, " already closed");
                throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            int errorCode = ResultCode.SAR_OK.value();

            if(!RegexsUtils.isValidContainerName(containerName)) {
                LogUtils.e(TAG, "SKF_CreateContainer: container name is invalid");
                errorCode = ResultCode.SAR_INVALIDPARAMERR.value();
            } else {
                Handle handleContainer = new Handle();

                synchronized (MckDevice.this) {
                    if(mContainerList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                        int ret = mCoreLib.CreateContainer(mHandle, containerName, handleContainer);
                        LogUtils.i(TAG, "SKF_CreateContainer: create container handle for name=", containerName, ", handle=", handleContainer, ", ret=", ret);
                        if (ret == ResultCode.SAR_OK.value()) {
                            // The Container constructor makes further native calls to load the
                            // server info and the key type, and it runs while the lock is still
                            // held.
                            Container container = new Container(this, handleContainer.getHandle(), containerName);
                            mContainerList.add(container);
                            return container;
                        } else {
                            errorCode = ret;
                        }
                    } else {
                        errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        LogUtils.e(TAG, "SKF_CreateContainer: count of opened container has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                    }
                }
            }

            throw new MckException(errorCode);
        }

        /**
         * Deletes a container by name unless it is open in this application, in which case it
         * returns SAR_CONTAINERALREADYOPENED. The open check and the native delete share one
         * locked section, so no open from another thread can fall between them.
         */
        @Override
        public ResultCode SKF_DeleteContainer(String containerName) {
            if(!isOpened()) {
                LogUtils.e(TAG, "SKF_DeleteContainer: application ", mName, " already closed");
                return ResultCode.SAR_ALREADYCLOSED;
            }

            if(!RegexsUtils.isValidContainerName(containerName)) {
                LogUtils.e(TAG, "SKF_DeleteContainer: container name is invalid");
                return ResultCode.SAR_INVALIDPARAMERR;
            }

            int ret = ResultCode.SAR_OK.value();

            synchronized(MckDevice.this) {
                for(ILocalContainer container : mContainerList) {
                    if (container.getName().equals(containerName)) {
                        LogUtils.e(TAG, "SKF_DeleteContainer: container ", containerName, " already opened, cannot be deleted");
                        return ResultCode.SAR_CONTAINERALREADYOPENED;
                    }
                }

                ret = mCoreLib.DeleteContainer(mHandle, containerName);
            }

            LogUtils.e(TAG, "SKF_DeleteContainer: delete container ", containerName, ", ret=", ret);

            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Lists container names into the caller's list. The list is cleared before the lock and
         * the native call, so after a failure the caller sees an empty list rather than stale
         * names.
         */
        @Override
        public ResultCode SKF_EnumContainer(List<String> containerNames) {
            if(!isOpened()) {
                LogUtils.e(TAG, "SKF_EnumContainer: application ", mName, " already closed");
                return ResultCode.SAR_ALREADYCLOSED;
            }

            if (null == containerNames) {
                LogUtils.e(TAG, "SKF_EnumContainer: container name list is null");
                return ResultCode.SAR_OBJERR;
            }

            // clear container name list
            containerNames.clear();

            int ret = ResultCode.SAR_OK.value();

            synchronized (MckDevice.this) {
                ret = mCoreLib.EnumContainers(mHandle, containerNames);
            }

            LogUtils.i(TAG, "SKF_EnumContainer: ret=", ret);

            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Opens an existing container. Cap and duplicate-name failures are thrown from inside the
         * locked section; the final throw covers name validation and native open failures.
         */
        @Override
        public ILocalContainer SKF_OpenContainer(String containerName) throws MckException {
            if(!isOpened()) {
                LogUtils.e(TAG, "SKF_OpenContainer: application ", mName, " already closed");
                throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            int errorCode = ResultCode.SAR_OK.value();

            if(!RegexsUtils.isValidContainerName(containerName)) {
                LogUtils.e(TAG, "SKF_OpenContainer: container name is invalid");
                errorCode = ResultCode.SAR_INVALIDPARAMERR.value();
            } else {
                Handle handleContainer = new Handle();

                synchronized (MckDevice.this) {
                    if(mContainerList.size() >= MAX_OPENED_CIPHER_OBJ_COUNT) {
                        LogUtils.e(TAG, "SKF_OpenContainer: count of opened container has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                        throw new MckException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
                    }

                    for(ILocalContainer existingContainer : mContainerList) {
                        if(existingContainer.getName().equals(containerName)) {
                            LogUtils.i(TAG, "SKF_OpenConainter: container ", containerName, "already opened");
                            throw new MckException(ResultCode.SAR_CONTAINERALREADYOPENED.value());
                        }
                    }

                    int ret = mCoreLib.OpenContainer(mHandle, containerName, handleContainer);
                    LogUtils.i(TAG, "SKF_OpenConainter: open container handle for name=", containerName, ", handle", handleContainer, ", ret=", ret);
                    if(ret == ResultCode.SAR_OK.value()) {
                        Container container = new Container(this, handleContainer.getHandle(), containerName);
                        mContainerList.add(container);
                        return container;
                    } else {
                        errorCode = ret;
                    }
                }
            }

            throw new MckException(errorCode);
        }

        /**
         * Container opened in an application. It caches the key type and the server authentication
         * info, owns the lists of session keys, MACs and agreements (each capped at 16), and
         * chooses between the local and the server-cooperation native paths. It also holds the
         * socket client that uploads a newly generated public key.
         */
        private class Container extends BaseElement implements ILocalContainer {
            private List<ISessionKey> mSessionKeyList = new ArrayList<>();
            private List<IMac> mMacList = new ArrayList<>();
            private List<ILocalAgreement> mAgreementList = new ArrayList<>();
            /**
             * Server credentials and IDs for this container. The device ID is set in the
             * constructor and the rest is loaded from native storage. setServerAuthInfo,
             * cooperative key generation and key restore update it later.
             */
            private ServerAuthInfo mServerAuthInfo = new ServerAuthInfo();
            /**
             * Key type read from native code when the container is constructed, and changed only
             * by a successful key generation or restore. SM2_LOCAL selects the local native calls
             * and SM2_COOP the server-cooperation calls. NoKey is also the fallback when the type
             * cannot be read.
             */
            private ContainerType mContainerType = ContainerType.NoKey;

            /**
             * JSON helpers for the public-key upload. Gson serialises the request, and JsonParser
             * only checks that a decrypted reply is well-formed JSON.
             */
            private Gson mGson = new Gson();
            /**
             * Last decrypted server reply accepted by isValidResponse.
             */
            private String mServerResponse = "";
            /**
             * Raw reply body from the most recent upload2Server exchange; the upload loop replaces
             * it for each server that answers.
             */
            private byte[] mServerResponseBytes = null;
            private Random mRandom = new Random();
            /**
             * Socket timeouts in milliseconds for upload2Server: 30 seconds to connect and 50
             * seconds per blocking read.
             */
            private int DEFAULT_CONNECT_TIMEOUT = 30000;
            private int DEFAULT_READ_TIMEOUT = 50000;

            private JsonParser mJsonParser = new JsonParser();

            /**
             * Builds the container's server identity and loads its cached state. For example,
             * device ID 'D1', application 'com.example.app/wallet' and container 'c1' format as
             * 'D1_com.example.app/wallet_c1'. If the type cannot be read, the container is treated
             * as NoKey. Signing and PIN changes then report SAR_KEYNOTFOUNDERR, and operations
             * that need the data encryption key report SAR_DATAKEYERR.
             */
            Container(IElement parent, int handle, String name) {
                super(parent, handle, name);

                mType = ElementType.Container;

                LogUtils.i(TAG, "container ", name, " handle ", handle, " constructed");

                mServerAuthInfo.setDeviceID(String.format("%s_%s_%s", mDeviceID, parent.getName(), name));
                // Fills the remaining server fields from what the native library has stored for
                // this handle.
                mCoreLib.GetServerAuthInfo(mHandle, mServerAuthInfo);

                Int containerType = new Int();
                int validResult = ResultCode.SAR_OK.value();
                int ret = mCoreLib.GetContainerType(handle, containerType);
                if (validResult == ret) {
                    mContainerType = ContainerType.get(containerType.getInt());
                } else {
                    mContainerType = ContainerType.NoKey;
                    LogUtils.e(TAG, "failed to get container type when construct container");
                }
            }

            /**
             * Makes sure the container's data encryption key is usable before a protected
             * operation. Only SM2_LOCAL and SM2_COOP containers qualify; others get
             * SAR_KEYNOTFOUNDERR. If the native status check fails, the key is restored with the
             * PIN: locally for SM2_LOCAL, through the servers for SM2_COOP. A failed restore
             * becomes SAR_FAIL. Callers hold the device lock and call EraseDataEncryptionKey after
             * the protected call.
             */
            private int ConfirmDataEncryptionStatus(int containerHandle, String userPIN) {
                LogUtils.i(TAG, "ConfirmDataEncryptionStatus: begin");

                if (!((ContainerType.SM2_COOP == mContainerType) || (ContainerType.SM2_LOCAL == mContainerType))) {
                    LogUtils.e(TAG, "ConfirmDataEncryptionStatus: no sign key pair exists");
                    return ResultCode.SAR_KEYNOTFOUNDERR.value();
                }

                int validResult = ResultCode.SAR_OK.value();
                int ret = validResult;

                // A SAR_OK status means the key is already usable, so no PIN-based restore is
                // attempted.
                ret = mCoreLib.CheckDataEncryptionKeyStatus(containerHandle);
                if (validResult != ret) {
                    LogUtils.i(TAG, "ConfirmDataEncryptionStatus: local data encryption key is not ready, ret=", ret, ", try to recovery");

                    if (ContainerType.SM2_LOCAL == mContainerType) {
                        // recover local data encryption key using user PIN
                        LogUtils.i(TAG, "ConfirmDataEncryptionStatus: try to restore local data encryption key locally");
                        ret = mCoreLib.RestoreDataEncryptionKey(containerHandle, userPIN);
                    } else {
                        // recover local data encryption key through server cooperation
                        LogUtils.i(TAG, "ConfirmDataEncryptionStatus: try to restore local data encryption key with server cooperation");
                        ret = mCoreLib.RestoreDataEncryptionKeyWithServerCooperation(containerHandle, userPIN, mServerAuthInfo);
                    }

                    if (validResult != ret) {
                        LogUtils.e(TAG, "ConfirmDataEncryptionStatus: failed to recovery local data encryption key, ret=", ret);
                        return ResultCode.SAR_FAIL.value();
                    }
                }

                // confirm local data encryption key status, if not ready then return error
                LogUtils.i(TAG, "ConfirmDataEncryptionStatus: confirm local data encryption key, ret=", ret);
                // Reaching this point means either the status check or the restore returned
                // SAR_OK, so the value returned is SAR_OK.
                return ret;
            }

            /**
             * Closes the children before the container itself: session keys, then MACs, then
             * agreements. Each loop relies on the child's close removing it from its list. The
             * container then leaves its application's list, and BaseElement closes the native
             * handle.
             */
            @Override
            public ResultCode SKF_CloseContainer() {
                LogUtils.i(TAG, "SKF_CloseContainer: begin");

                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_CloseContainer: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                synchronized(MckDevice.this) {
                    // close all session keys related to current container
                    while(mSessionKeyList.size() > 0) {
                        ISessionKey key = mSessionKeyList.get(0);
                        LogUtils.i(TAG, "SKF_CloseContainer: close sessionkey (handle=", key.getHandle(), ")");
                        key.SKF_CloseHandle();
                    }

                    // close all Mac related to current container
                    while(mMacList.size() > 0) {
                        IMac mac = mMacList.get(0);
                        LogUtils.i(TAG, "SKF_CloseContainer: close mac (handle=", mac.getHandle(), ")");
                        mac.SKF_CloseHandle();
                    }

                    // clean up agreements related to current container
                    while(mAgreementList.size() > 0) {
                        ILocalAgreement agreement = mAgreementList.get(0);
                        LogUtils.i(TAG, "SKF_CloseContainer: close agreement (handle=", agreement.getHandle(), ")");
                        agreement.SKF_CloseHandle();
                    }

                    // remove current container from application container list
                    mContainerList.remove(this);
                }

                LogUtils.i(TAG, "SKF_CloseContainer: completed");

                return SKF_CloseHandle();
            }

            /**
             * Creates a named file of fileSize bytes in the container. Names must pass
             * RegexsUtils.isValidFileName, and sizes must be at least 1.
             */
            @Override
            public ResultCode SKF_CreateFile(String fileName, int fileSize) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_CreateFile: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if(!RegexsUtils.isValidFileName(fileName)) {
                    // filename is not valid
                    LogUtils.e(TAG, "SKF_CreateFile: fileName is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                // Zero and negative sizes both fail here, before the lock is taken.
                if (0 >= fileSize) {
                    // filesize must be greater than 0
                    LogUtils.e(TAG, "SKF_CreateFile: fileSize ", fileSize, " must be greater than 0");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    // read/write access permissions are always passed as 0
                    ret = mCoreLib.CreateFile(mHandle, fileName, fileSize, 0, 0);
                }

                LogUtils.i(TAG, "SKF_CreateFile: fileName=", fileName, ", fileSize=", fileSize, ",ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Deletes a file by name. The open-state and name checks come first, then one native
             * call under the lock.
             */
            @Override
            public ResultCode SKF_DeleteFile(String fileName) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_DeleteFile: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if(!RegexsUtils.isValidFileName(fileName)) {
                    // filename is not valid
                    LogUtils.e(TAG, "SKF_DeleteFile: fileName is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.DeleteFile(mHandle, fileName);
                }

                LogUtils.i(TAG, "SKF_DeleteFile: fileName=", fileName, ", ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Clears the caller's list before the native call fills it, so names from an earlier
             * call never survive.
             */
            @Override
            public ResultCode SKF_EnumFiles(List<String> fileNames) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_EnumFiles: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if (null == fileNames) {
                    LogUtils.e(TAG, "SKF_EnumFiles: file list is null");
                    return ResultCode.SAR_OBJERR;
                }

                // clear file list
                fileNames.clear();

                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.EnumFiles(mHandle, fileNames);
                }

                LogUtils.i(TAG, "SKF_EnumFile: ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * The caller's FileAttribute is filled in place by the native call with the file's
             * information.
             */
            @Override
            public ResultCode SKF_GetFileInfo(String fileName, FileAttribute fileInfo) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_GetFileInfo: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if(!RegexsUtils.isValidFileName(fileName)) {
                    LogUtils.e(TAG, "SKF_GetFileInfo: fileName is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if (null == fileInfo) {
                    LogUtils.e(TAG, "SKF_GetFileInfo: file info is null");
                    return ResultCode.SAR_OBJERR;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.GetFileInfo(mHandle, fileName, fileInfo);
                }

                LogUtils.i(TAG, "SKF_GetFileInfo: fileName=", fileName, ", fileInfo=", fileInfo, ", ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Reads size bytes from offset in a protected file. The PIN is required because the
             * read needs the data encryption key. Recovery, read and erase all happen inside one
             * locked section, so no other call runs while the key is in memory. A recovery failure
             * throws SAR_DATAKEYERR; a read failure throws the native code after the key has been
             * erased.
             */
            @Override
            public byte[] SKF_ReadFile(String userPIN, String fileName, int offset, int size) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ReadFile: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_ReadFile: pin is invalid");
                    throw new MckException(ResultCode.SAR_PININVALID.value());
                }

                if(!RegexsUtils.isValidFileName(fileName)) {
                    LogUtils.e(TAG, "SKF_ReadFile: fileName is invalid");
                    throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                // An offset of 0 is accepted; only negative offsets are rejected.
                if (0 > offset) {
                    LogUtils.e(TAG, "SKF_ReadFile: offset must be equal to or greater than 0");
                    throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                if (0 >= size) {
                    // filesize must be greater than 0
                    LogUtils.e(TAG, "SKF_ReadFile: file size ", size, " must be greater than 0");
                    throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                ByteArray realData = new ByteArray();
                int ret = ResultCode.SAR_OK.value();

                synchronized(MckDevice.this) {
                    // confirm local data encryption key status, if not ready then return error
                    int validResult = ResultCode.SAR_OK.value();
                    int dataKeyStatus = ConfirmDataEncryptionStatus(mHandle, userPIN);
                    if (validResult != dataKeyStatus) {
                        LogUtils.e(TAG, "SKF_ReadFile: failed to recovery local data encryption key, ret=", dataKeyStatus);
                        throw new MckException(ResultCode.SAR_DATAKEYERR.value());
                    }

                    // The read result is checked only after the erase below, so the key is erased
                    // whether or not the read succeeded.
                    ret = mCoreLib.ReadFile(mHandle, fileName, offset, size, realData);
                    LogUtils.i(TAG, "SFK_ReadFile: fileName=", fileName, ", offset=", offset, ", size=", size, ", ret=", ret);

                    // erase data encryption key from memory
                    mCoreLib.EraseDataEncryptionKey(mHandle);
                }

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new MckException(ret);
                }

                return realData.getByteArray();
            }

            /**
             * Passes data and size to the native write at offset. It uses the same recover, write,
             * erase sequence under the lock as SKF_ReadFile, but reports every failure as a
             * ResultCode instead of throwing.
             */
            @Override
            public ResultCode SKF_WriteFile(String userPIN, String fileName, int offset, byte[] data, int size) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_WriteFile: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_WriteFile: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if(!RegexsUtils.isValidFileName(fileName)) {
                    LogUtils.e(TAG, "SKF_WriteFile: fileName is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if (null == data) {
                    LogUtils.e(TAG, "SKF_WriteFile: data is null");
                    return ResultCode.SAR_OBJERR;
                }

                if (0 > offset) {
                    LogUtils.e(TAG, "SKF_WriteFile: offset must be equal to or greater than 0");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                // size must be between 1 and data.length inclusive. A 10-byte buffer accepts sizes
                // 1 to 10 and rejects a size of 12.
                if (0 >= size || data.length < size) {
                    LogUtils.e(TAG, "SKF_WriteFile: size=", size, " must be greater than 0 and less than buffer length ", data.length);
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                int ret = ResultCode.SAR_OK.value();
                synchronized(MckDevice.this) {
                    // confirm local data encryption key status, if not ready then return error
                    int validResult = ResultCode.SAR_OK.value();
                    int dataKeyStatus = ConfirmDataEncryptionStatus(mHandle, userPIN);
                    if (validResult != dataKeyStatus) {
                        LogUtils.e(TAG, "SKF_WriteFile: failed to recovery local data encryption key, ret=", dataKeyStatus);
                        return ResultCode.SAR_DATAKEYERR;
                    }

                    ret = mCoreLib.WriteFile(mHandle, fileName, offset, data, size);
                    LogUtils.i(TAG, "SKF_WriteFile: fileName=", fileName, ", offset=", offset, ", size=", size, ", ret=", ret);

                    // erase data encryption key from memory
                    mCoreLib.EraseDataEncryptionKey(mHandle);
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            //------------------------ extension functions ------------------------------------------------------------

            @Override
            public String getSignKeyID() {
                // getSignKeyID returns the server-side sign key ID of an open SM2_COOP container.
                // A closed container or any other type yields an empty string instead of an error.
                if (!this.isOpened()) {
                    LogUtils.e(TAG, "getSignKeyID: container ", mName, " already closed");
                    return "";
                }

                if (ContainerType.SM2_COOP != mContainerType) {
                    LogUtils.e(TAG, "getSignKeyID: container type invalid: ", mContainerType.value());
                    return "";
                }

                String signKeyID = "";

                synchronized(MckDevice.this) {
                    signKeyID = mCoreLib.GetSignKeyID(mHandle);
                }

                LogUtils.i(TAG, "getSignKeyID: keyID=", signKeyID);

                return signKeyID;
            }

            /**
             * Changes the sign key PIN after verifying the old one. NoKey and RSA containers get
             * SAR_KEYNOTFOUNDERR. The change call runs only if verification returned SAR_OK;
             * otherwise the verification code is returned.
             */
            @Override
            public ResultCode changeSignKeyPIN(String oldPIN, String newPIN) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "changeSignKeyPIN: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if (!RegexsUtils.isValidPIN(oldPIN)) {
                    LogUtils.e(TAG, "changeSignKeyPIN: old pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if (!RegexsUtils.isValidPIN(newPIN)) {
                    LogUtils.e(TAG, "changeSignKeyPIN: new pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if ((ContainerType.NoKey == mContainerType) ||(ContainerType.RSA == mContainerType)) {
                    LogUtils.e(TAG, "changeSignKeyPIN: no sign key pair exist in container");
                    return ResultCode.SAR_KEYNOTFOUNDERR;
                }

                int ret = ResultCode.SAR_OK.value();
                synchronized(MckDevice.this) {
                    // SM2_LOCAL verifies and changes the PIN in the local native store. The else
                    // branch covers SM2_COOP and any other type that holds a key, and goes through
                    // the servers using mServerAuthInfo.
                    if (ContainerType.SM2_LOCAL == mContainerType) {
                        int validResult = ResultCode.SAR_OK.value();

                        // verify old PIN
                        ret = mCoreLib.VerifySignKeyPIN(mHandle, oldPIN);
                        if (validResult != ret) {
                            LogUtils.e(TAG, "changeSignKeyPIN: failed to verify old PIN :", ret);
                        } else {
                            //change old pin to new pin
                            ret = mCoreLib.ChangeSignKeyPIN(mHandle, oldPIN, newPIN);
                            LogUtils.i(TAG, "changeSignKeyPIN: ret=", ret);
                        }
                    } else {
                        int validResult = ResultCode.SAR_OK.value();

                        // verify old PIN
                        ret = mCoreLib.VerifySignKeyPINWithServerCooperation(mHandle, oldPIN, mServerAuthInfo);
                        if (validResult != ret) {
                            LogUtils.e(TAG, "changeSignKeyPIN: failed to verify old PIN with server cooperation :", ret);
                        } else {
                            //change old pin to new pin
                            ret = mCoreLib.ChangeSignKeyPINWithServerCooperation(mHandle, oldPIN, newPIN, mServerAuthInfo);
                            LogUtils.i(TAG, "changeSignKeyPIN: with server cooperation, ret=", ret);
                        }
                    }
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Exports the backup data of the local sign key. Only SM2_LOCAL containers qualify;
             * others throw SAR_CONTAINERTYPEERR, and a native failure throws its own code.
             */
            @Override
            public byte[] backupSignKey() throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "backupSignKey: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                int ret = ResultCode.SAR_OK.value();
                ByteArray backupData = new ByteArray();

                // only local sign key support backup
                if (ContainerType.SM2_LOCAL == mContainerType) {
                    synchronized(MckDevice.this) {
                        ret = mCoreLib.BackupSignKeyData(mHandle, backupData);
                    }

                    if (ResultCode.SAR_OK.value() == ret) {
                        return backupData.getByteArray();
                    }
                } else {
                    LogUtils.e(TAG, "backupSignKeyData: current container type is ",
                            mContainerType, ", only local sign key container can backup");

                    ret = ResultCode.SAR_CONTAINERTYPEERR.value();
                }

                throw new MckException(ret);
            }

            /**
             * Restores a local sign key from backup bytes into a container that has no key yet;
             * otherwise it returns SAR_KEYALREADYEXISTS. On success the cached type becomes
             * SM2_LOCAL, so later calls take the local paths.
             */
            @Override
            public ResultCode restoreSignKey(String userPIN, byte[] backupData) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "restoreSignKey: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if (!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "restoreSignKey: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if (ContainerType.NoKey != mContainerType) {
                    LogUtils.e(TAG, "restoreSignKey: sign key paire already exists");
                    return ResultCode.SAR_KEYALREADYEXISTS;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized(MckDevice.this) {
                    ret = mCoreLib.RestoreSignKeyData(mHandle, userPIN, backupData);
                }

                LogUtils.i(TAG, "restoreSignKey: ret=", ret);

                if (ResultCode.SAR_OK.value() == ret) {
                    mContainerType = ContainerType.SM2_LOCAL;
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Restores a server-held sign key identified by keyID. The key ID is written into
             * mServerAuthInfo before the native call, because that call reads the auth info. On
             * success the info is reloaded from native storage and the type becomes SM2_COOP.
             * Unlike the backup-based overload, this one does not check the current type.
             */
            @Override
            public ResultCode restoreSignKey(String userPIN, String keyID) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "restoreSignKey: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if (!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "recoverSignKey: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if (!RegexsUtils.isValidKeyID(keyID)) {
                    LogUtils.e(TAG, "recoverSignKey: keyID is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                mServerAuthInfo.setKeyID(keyID);
                int ret = ResultCode.SAR_OK.value();

                synchronized(MckDevice.this) {
                    ret = mCoreLib.RestoreSignKeyWithServerCooperation(mHandle, userPIN, mServerAuthInfo);
                }

                LogUtils.i(TAG, "recoverSignKey: keyID=", keyID, ", ret=", ret);

                if (ResultCode.SAR_OK.value() == ret) {
                    // reset keyID and container type
                    mServerAuthInfo.setKeyID(keyID);
                    mCoreLib.GetServerAuthInfo(mHandle, mServerAuthInfo);
                    mContainerType = ContainerType.SM2_COOP;
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            // implements decryptBySignKey, support both local sign key and server cooperation sign key
            @Override
            public byte[] decryptBySignKey(String userPIN, ECCCipherBlob cipherData) throws MckException {
                // decryptBySignKey decrypts with the container's sign key pair: through the
                // servers for SM2_COOP and locally for any other type. Unlike SKF_ECCDecrypt, it
                // does not recover the data encryption key. Any native result other than SAR_OK
                // throws.
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "decryptBySignKey: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                if (!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "decryptBySignKey: pin is invalid");
                    throw new MckException(ResultCode.SAR_PININVALID.value());
                }

                if (null == cipherData) {
                    LogUtils.e(TAG, "decryptBySignKey: cipher blob is null");
                    throw new MckException(ResultCode.SAR_OBJERR.value());
                }

                if (!cipherData.isValid()) {
                    LogUtils.e(TAG, "decryptBySignKey: enveloped key blob parameter is invalid");
                    throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                ByteArray realData = new ByteArray();
                int ret = ResultCode.SAR_OK.value();

                synchronized(MckDevice.this) {
                    if (ContainerType.SM2_COOP == mContainerType) {
                        LogUtils.i(TAG, "decryptBySignKey: decrypt by sign key pair with server cooperation");

                        // decrypt by sign key with server cooperation
                        ret = mCoreLib.ECCDecryptBySignKeyPairWithServerOperation(mHandle, userPIN, mServerAuthInfo, cipherData, realData);
                    } else {
                        LogUtils.i(TAG, "decryptBySignKey: decrypt by sign key pair locally");

                        // decrypt by sign key locally
                        ret = mCoreLib.ECCDecryptBySignKeyPair(mHandle, userPIN, cipherData, realData);
                    }
                }

                LogUtils.i(TAG, "decryptBySignKey: ret=", ret);

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new MckException(ret);
                }

                return realData.getByteArray();
            }

            /**
             * Fetches the encrypted PIN-reset information from the servers for this container;
             * these bytes are what resetSignKeyPIN expects as pinInfoCipher. The container type is
             * not checked here.
             */
            @Override
            public byte[] getSignKeyPINInfoCipher() throws MckException {
                if (!this.isOpened()) {
                    LogUtils.e(TAG, "getSignKeyPINInfo: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                ByteArray pinInfoCipher = new ByteArray();
                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.GetSignKeyResetPINInfoWithServerCooperation(mHandle, mServerAuthInfo, pinInfoCipher);
                }

                LogUtils.i(TAG, "getSignKeyPINInfo: complete, ret=", ret);

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new MckException(ret);
                }

                return pinInfoCipher.getByteArray();
            }

            /**
             * Sets a new sign key PIN from the encrypted reset information, through the servers.
             * The cipher goes to native code as given; only the null and PIN-format checks happen
             * here.
             */
            @Override
            public ResultCode resetSignKeyPIN(byte[] pinInfoCipher, String newPIN) {
                if (!this.isOpened()) {
                    LogUtils.e(TAG, "resetSignKeyPIN: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if ((null == pinInfoCipher) || (null == newPIN)) {
                    LogUtils.e(TAG, "resetSignKeyPIN: pinInfo or newPin is null");
                    return ResultCode.SAR_OBJERR;
                }

                if (!RegexsUtils.isValidPIN(newPIN)) {
                    LogUtils.e(TAG, "resetSignKeyPIN: old pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.ResetSignKeyPINWithServerCooperation(mHandle, mServerAuthInfo, pinInfoCipher, newPIN);
                }

                LogUtils.i(TAG, "resetSignKeyPIN: complete, ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Validates and stores server credentials. The servers are joined into one string for
             * the native call, and mServerAuthInfo is updated only after the native library
             * accepts them, so a rejected update leaves the cached info unchanged.
             */
            @Override
            public ResultCode setServerAuthInfo(String appID, String appSecret, List<ServerInfo> serverList) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "setServerAuthInfo: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if (null == appID || null == appSecret || null == serverList) {
                    LogUtils.e(TAG, "setServerAuthInfo: appID or appSecret or server list is null");
                    return ResultCode.SAR_OBJERR;
                }

                if (!RegexsUtils.isValidAppID(appID)) {
                    LogUtils.e(TAG, "setServerAuthInfo: appID is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if (!RegexsUtils.isValidAppSecret(appSecret)) {
                    LogUtils.e(TAG, "setServerAuthInfo: appSecret is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if (0 == serverList.size()) {
                    LogUtils.e(TAG, "setServerAuthInfo: server count must be greater than 0");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                int ret = ResultCode.SAR_OK.value();

                String serverListString = "";
                // For example, servers with IP 'a' and port 1 and IP 'b' and port 2 build
                // 'a:1,b:2,', and the trailing comma is removed below.
                for (int i = 0; i < serverList.size(); i++) {
                    ServerInfo info = serverList.get(i);
                    serverListString += info.getIP() + ":" + info.getPort() + ",";
                }
                // Since the server list cannot be empty at this point, this strips exactly the
                // final comma.
                if(serverListString.length() > 0) {
                    serverListString = serverListString.substring(0, serverListString.length() - 1);
                }

                synchronized (MckDevice.this) {
                    ret = mCoreLib.SetServerAuthInfo(mHandle, appID, appSecret, serverListString);
                }

                if (ResultCode.SAR_OK.value() == ret) {
                    // set server authentication info
                    mServerAuthInfo.setAppID(appID);
                    mServerAuthInfo.setAppSecret(appSecret);
                    mServerAuthInfo.setServerList(serverList);
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }
            //-------------------------------------------------------------------------------------------

            @Override
            public ContainerType SKF_GetContainerType() {
                // Returns the cached type without an open check, so it also answers for a closed
                // container.
                return mContainerType;
            }

            /**
             * Imports a certificate into the sign or the encryption slot, chosen by isSign. Only a
             * null check is made here; any further checking of the bytes is left to the native
             * call.
             */
            @Override
            public ResultCode SKF_ImportCertificate(boolean isSign, byte[] certData) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ImportCertificate: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if(null == certData) {
                    LogUtils.e(TAG, "SKG_ImportCertificate: cert data array is null");
                    return ResultCode.SAR_OBJERR;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized(MckDevice.this) {
                    ret = mCoreLib.ImportCertificate(mHandle, isSign, certData);
                }

                LogUtils.i(TAG, "SKF_ImportCertificate: signFlag=", isSign, ", ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Exports the sign or the encryption certificate, selected by isSign; a native failure
             * throws its code.
             */
            @Override
            public byte[] SKF_ExportCertificate(boolean isSign) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ExportCertificate: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                ByteArray certData = new ByteArray();
                int ret = ResultCode.SAR_OK.value();

                synchronized(MckDevice.this) {
                    ret = mCoreLib.ExportCertificate(mHandle, isSign, certData);
                }
                LogUtils.i(TAG, "SKF_ExportCertificate: signFlag=", isSign, ", ret=", ret);

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new MckException(ret);
                }

                return certData.getByteArray();
            }

            @Override
            public ResultCode SKF_GenRSAKeyPair(int keySize, RSAPublicKeyBlob pubKeyBlob) {
                // not support yet
                return ResultCode.SAR_NOTSUPPORTYETERR;
            }

            @Override
            public ResultCode SKF_ImportRSAKeyPair(Algorithm algId, byte[] wrappedKeyData, byte[] encryptedData) {
                // not support yet
                return ResultCode.SAR_NOTSUPPORTYETERR;
            }

            @Override
            public byte[] SKF_RSASignData(byte[] data) throws MckException {
                // not support yet
                throw new MckException(ResultCode.SAR_NOTSUPPORTYETERR.value());
            }

            @Override
            public ISessionKey SKF_RSAExportSessionKey(Algorithm algId, RSAPublicKeyBlob pubKeyBlob,
                                                        byte[] encryptedSessionKey) throws MckException {
                // not support yet
                throw new MckException(ResultCode.SAR_NOTSUPPORTYETERR.value());
            }

            /**
             * Generates a local SM2 key pair protected by userPIN in a container that has no key;
             * pubkeyBlob is filled by the native call. On success the cached type becomes
             * SM2_LOCAL. The algorithm argument is passed through without the SGD_SM2_1 check that
             * the cooperative overload makes.
             */
            @Override
            public ResultCode SKF_GenECCKeyPair(String userPIN, Algorithm algorithmID, ECCPublicKeyBlob pubkeyBlob) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if(ContainerType.NoKey != mContainerType) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: ecc key pair already exists");
                    return ResultCode.SAR_KEYALREADYEXISTS;
                }

                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: old pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if(null == pubkeyBlob) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: ecc public key blob is null");
                    return ResultCode.SAR_OBJERR;
                }

                int ret = ResultCode.SAR_OK.value();
                synchronized (MckDevice.this) {
                    ret = mCoreLib.GenECCKeyPair(mHandle, userPIN, algorithmID.value(), pubkeyBlob);
                }

                LogUtils.i(TAG, "SKF_GenECCKeyPair: algId=", algorithmID, " ret=", ret);

                if (ResultCode.SAR_OK.value() == ret) {
                    mContainerType = ContainerType.SM2_LOCAL;
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Generates a cooperative sign key pair with the servers. After validation, the
             * credentials are written into mServerAuthInfo before the native call, which reads
             * them, so they stay set even if generation fails. On success the type becomes
             * SM2_COOP and the key ID is read back. The result code is returned without waiting
             * for the public-key upload started afterwards.
             */
            @Override
            public ResultCode SKF_GenECCKeyPair(String userPIN, Algorithm algID, String appID, String appSecret, List<ServerInfo> serverList, ECCPublicKeyBlob pubkeyBlob) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                if(ContainerType.NoKey != mContainerType) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: ecc key pair already exists");
                    return ResultCode.SAR_KEYALREADYEXISTS;
                }

                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: old pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if (null == appID || null == appSecret || null == serverList || null == pubkeyBlob) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: appID or appSecret or server list or pubkey blob is null");
                    return ResultCode.SAR_OBJERR;
                }

                if (Algorithm.SGD_SM2_1 != algID) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: only support SGD_SM2_1");
                    return ResultCode.SAR_NOTSUPPORTALG;
                }

                if (!RegexsUtils.isValidAppID(appID)) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: appID is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if (!RegexsUtils.isValidAppSecret(appSecret)) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: appSecret is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if (0 == serverList.size()) {
                    LogUtils.e(TAG, "SKF_GenECCKeyPair: server count must be greater than 0");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                // set server authentication info
                mServerAuthInfo.setAppID(appID);
                mServerAuthInfo.setAppSecret(appSecret);
                mServerAuthInfo.setServerList(serverList);

                int ret = ResultCode.SAR_OK.value();
                synchronized (MckDevice.this) {
                    ret = mCoreLib.GenerateSignKeyPair(mHandle, userPIN, mServerAuthInfo, pubkeyBlob);
                }

                // The key ID is read back from native code right after generation, so later
                // cooperative calls through mServerAuthInfo carry it.
                if (ResultCode.SAR_OK.value() == ret) {
                    mContainerType = ContainerType.SM2_COOP;
                    mServerAuthInfo.setKeyID(mCoreLib.GetSignKeyID(mHandle));
                }

                // Saves the sign key ID to shared preferences under 'signKeyID'. getSignKeyID
                // returns an empty string unless the container is SM2_COOP, so after a failed
                // generation the stored value is empty.
                SPUtil.getInstance().put("signKeyID",getSignKeyID());

                // The upload runs on a new single-thread executor, and shutdown lets the submitted
                // task finish before the thread ends. The task is submitted whatever ret is;
                // uploadPubkey itself continues only if the container reports a sign key pair. An
                // MckException inside the task is only printed.
                ExecutorService uploader = Executors.newSingleThreadExecutor();
                uploader.execute(new Runnable() {
                    @Override
                    public void run() {
                    try {
                        Log.d(TAG, "run: ==开始上传本地公钥=>>>");
                        uploadPubkey(mServerAuthInfo, pubkeyBlob.toByteArray());
                    } catch (MckException e) {
                        e.printStackTrace();
                    }
                    }
                });
                uploader.shutdown();
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Uploads the public key to each configured server in turn. For each server it
             * authenticates the app, fetches the session ID and builds a JSON request carrying the
             * key in Base64. It then encrypts the request with a fresh 16-byte key through
             * ServerCooperation.makeRequest, sends it with upload2Server and checks the reply with
             * the same key. Problems with a single server are only logged.
             */
            private void uploadPubkey(ServerAuthInfo serverAuthInfo,byte[] pubKeyByes) throws MckException {

                ServerCooperation serverCooperation = ServerCooperation.getInstance();

                String strServerIP = "";
                int serverPort = 0;

                String responseSessionID = "";

                List<ServerInfo> serverList = serverAuthInfo.getServerList();
                String appID = serverAuthInfo.getAppID();
                String appSecret = serverAuthInfo.getAppSecret();
                String deviceID = serverAuthInfo.getDeviceID();

                Log.d(TAG, "uploadPubkey: ==serverAuthInfo=>>appID=" + appID + ", deviceID=" + deviceID);
                // Continues only when the container holds a sign key pair. The exported key is
                // used only for logging, next to the key passed in.
                if (SKF_CheckKeyPairExistence(true) == ResultCode.SAR_OK) {
                    // export sign public key
                    byte[] exportPublicKey = SKF_ExportPublicKey(true);

                    Log.d(TAG, "SKF_GenECCKeyPair: =导出公钥=pubkey>>>" + StringUtils.bytesToHexString(pubKeyByes));
                    Log.d(TAG, "SKF_GenECCKeyPair: =导出公钥=exportPublicKey>>>"+StringUtils.bytesToHexString(exportPublicKey));

                    // upload public key to multiple servers
                    for (int i = 0; i < serverList.size(); i++) {
                        ServerInfo info = serverList.get(i);
                        strServerIP = info.getIP();
                        serverPort = info.getPort();

                        LogUtils.i(TAG, "try to communicate with server ", strServerIP, "@", serverPort);

                        // continue moves on to the next server, so one server that fails
                        // authentication does not stop uploads to the others.
                        if (!serverCooperation.isAppAuthenticated(strServerIP, serverPort, appID, appSecret, deviceID)) {
                            LogUtils.e(TAG, "failed to authenticate with server ", strServerIP, "@", serverPort);
                            continue;
                        }

                        // The session ID is looked up under a key built from IP, port, app ID and
                        // device ID, the same values just used to authenticate.
                        responseSessionID = serverCooperation.getSessionID(serverCooperation.makeServerAuthInfoID(strServerIP, serverPort, appID, deviceID));

                        // Android's Base64 with the URL_SAFE flag still wraps lines and pads with
                        // '='; both are removed here. For example, a 65-byte key encodes to 88
                        // characters ending in one '=', which leaves 87.
                        String s = Base64.encodeToString(pubKeyByes, Base64.URL_SAFE).replace("\n","").replace("=","");

                        // The request fields are filled in and serialised by Gson. The session ID
                        // and the sign key ID tie the upload to this session and this key.
                        UpPubkeyRequest request = new UpPubkeyRequest();
                        request.setOp(38);
                        request.setSn(responseSessionID);
                        request.setId(getSignKeyID());
                        request.setV(1);
                        request.setPub(s);

                        String jsonRequest = mGson.toJson(request,request.getClass());
                        LogUtils.i(TAG, "request=", jsonRequest);

                        // A new 16-byte key is made for each server. makeRequest uses it for the
                        // request, and isValidResponse needs exactly 16 bytes to decrypt the
                        // reply.
                        byte[] commKey = new byte[16];
                        serverCooperation.getRandom().nextBytes(commKey);
                        byte[] requestBytes = serverCooperation.makeRequest(jsonRequest,commKey);
                        Log.d(TAG, "uploadPubkey: ==请求消息长度=>>>"+requestBytes.length);
                        Log.d(TAG, "uploadPubkey: ==请求消息长度=>>>"+StringUtils.bytesToHexString(requestBytes));
                        // upload2Server stores the reply in mServerResponseBytes; when it returns
                        // 0, the stored bytes are passed to isValidResponse with the same key.
                        int ret=upload2Server(strServerIP,serverPort, requestBytes, commKey);

                        Log.d(TAG, "uploadPubkey: ===>>>");
                        if (0 == ret) {
                            // success, parse server response
                            isValidResponse(mServerResponseBytes,commKey);
                        }
                    }
                }
            }

            /**
             * Sends one request over a new TCP socket and reads a reply framed as a 2-byte
             * big-endian length followed by that many bytes. ret moves forward stage by stage
             * (create, send, receive, parse), so an exception leaves the code of the stage that
             * failed. SAR_OK is set only after the whole body has arrived, and the streams and
             * socket are closed in finally.
             */
            private int upload2Server(String serverIP, int serverPort, byte[] request, byte[] responseKey) {
                int ret = ResultCode.SAR_SERVERCREATESOCKETERR.value();
                Socket socket = null;
                OutputStream os = null;
                InputStream is = null;
                boolean bValidResponse = false;

                // communicate with server
                try {
                    // set timeout, if server response timeout then throw exception
                    socket = new Socket();
                    // connect waits at most DEFAULT_CONNECT_TIMEOUT. setSoTimeout makes each later
                    // read throw after DEFAULT_READ_TIMEOUT, and the catch below handles it.
                    socket.connect(new InetSocketAddress(serverIP, serverPort), DEFAULT_CONNECT_TIMEOUT);
                    socket.setSoTimeout(DEFAULT_READ_TIMEOUT);

                    // prepare to send message
                    ret = ResultCode.SAR_SERVERSENDERR.value();
                    os = socket.getOutputStream();

                    // send request message to server
                    os.write(request);
                    os.flush();

                    // start to receive server response
                    ret = ResultCode.SAR_SERVERRECVERR.value();

                    // read response length
                    is = socket.getInputStream();
                    byte[] responseHeader = new byte[2];
                    // One read must deliver both header bytes; a read that returns a single byte
                    // counts as a failure and gives SAR_SERVERRECVERR.
                    int nReadCount = is.read(responseHeader);
                    if (2 != nReadCount) {
                        LogUtils.e(TAG, "upload2Server: failed to read 2 bytes length");
                        // the error code is kept even if releasing the socket fails
                        return ret;
                    } else {
                        int nResponseLength = 0;
                        int nOffset = 0;
                        int nRestLen = 0;

                        nOffset = 0;
                        ret = ResultCode.SAR_SERVERPARSERESPONSEERR.value();
                        // Masking with 255 undoes Java's signed bytes. Header 0x01 0x2C gives
                        // 1*256 + 44 = 300, and 0x80 0x00 gives 32768 rather than a negative
                        // value, so lengths range from 0 to 65535.
                        nResponseLength = (255 & responseHeader[0]) * 256 + (255 & responseHeader[1]);

                        // An empty reply is rejected with SAR_SERVERPARSERESPONSEERR.
                        if (0 == nResponseLength) {
                            LogUtils.e(TAG, "upload2Server: response length is 0");
                            return ret;
                        } else {
                            // store complete response body
                            nRestLen = nResponseLength;
                            // The body array is sized from the header, so no more than 65535 bytes
                            // are allocated for one reply.
                            mServerResponseBytes = new byte[nResponseLength];
                            // Reads until the declared length is filled or the stream ends. read
                            // returns -1 at end of stream, which leaves nRestLen above zero.
                            while (true) {
                                nReadCount = is.read(mServerResponseBytes, nOffset, nRestLen);
                                if (-1 == nReadCount) {
                                    break;
                                }

                                nRestLen -= nReadCount;
                                nOffset += nReadCount;
                                if (0 == nRestLen) {
                                    // receive complete message
                                    break;
                                }
                            }

                            // if receive complete response, parse it
                            bValidResponse = isValidResponse(mServerResponseBytes.clone(), responseKey);
                            // Validation just above works on a clone, because isValidResponse
                            // reads the plaintext back out of the array it receives;
                            // mServerResponseBytes therefore stays as received. The validation
                            // result is only logged, and the return value depends on whether the
                            // body was complete.
                            LogUtils.i(TAG, "upload2Server: receive response body:",StringUtils.bytesToHexString(mServerResponseBytes));
                            LogUtils.i(TAG, "upload2Server: validResponse:", bValidResponse);
                            // A body cut short by the end of the stream returns
                            // SAR_SERVERPARSERESPONSEERR.
                            if (0 != nRestLen) {
                                // receive invalid response
                                LogUtils.e(TAG, "upload2Server: failed to read ", mServerResponseBytes.length, " bytes response body");
                                return ret;
                            } else {
                                // success
                                ret = ResultCode.SAR_OK.value();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any I/O or timeout exception ends up here, with ret still holding the stage
                    // code set before the step that failed.
                    LogUtils.e(TAG, "upload2Server: failed to cooperate with server:",e);
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }

                        if (is != null) {
                            is.close();
                        }

                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        // Reached only if a close throws. It changes ret for the final return, but
                        // not a value that an earlier return statement has already captured.
                        ret = ResultCode.SAR_SERVERRELEASESOCKETERR.value();
                    }
                }

                return ret;
            }

            /**
             * Decrypts a server reply inside its own array with the 16-byte key and accepts it
             * only if the result parses as JSON; the accepted text is stored in mServerResponse.
             * It returns false for null arguments, a key of any other length, a native decryption
             * failure or malformed JSON.
             */
            private boolean isValidResponse(byte[] cipherResponse, byte[] responseKey) {
                boolean bValidResponse = false;
                int ret = ResultCode.SAR_OK.value();
                String plainResponseString;

                // validate server response parameter
                if ((null == cipherResponse) || (null == responseKey) || (16 != responseKey.length)) {
                    LogUtils.e(TAG, "isValidResponse: cipher response or resonse key must be nonull, and length of responseKey must be 16 bytes");
                    return false;
                }

                // decrypt server response
                ret = CoreLib.getInstance().SM3KDFDecrypt(
                        cipherResponse,
                        responseKey,
                        1);

                if (ResultCode.SAR_OK.value() == ret) {
                    // decrypt response message successfully, convert to string
                    plainResponseString = new String(cipherResponse);
                    Log.d(TAG, "isValidResponse: ===>>>"+plainResponseString);
                    // parse reponse string
                    try {
                        mJsonParser.parse(plainResponseString);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "isValidResponse: invalid json format response");
                        return bValidResponse;
                    }
                    bValidResponse = true;
                    mServerResponse = plainResponseString;
                } else {
                    LogUtils.e(TAG, "isValidResponse: failed to decrypt response message");
                }

                return bValidResponse;
            }


            /**
             * Imports an enveloped ECC key pair into the container, which needs the data
             * encryption key. Recovery, import (through the servers for SM2_COOP, locally
             * otherwise) and erase all run in one locked section. A recovery failure returns
             * SAR_DATAKEYERR without attempting the import.
             */
            @Override
            public ResultCode SKF_ImportECCKeyPair(String userPIN, EnvelopedKeyBlob envelopedKey) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ImportECCKeyPair: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_ImportECCKeyPair: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if (null == envelopedKey) {
                    LogUtils.e(TAG, "SKF_ImportECCKeyPair: enveloped key blob is null");
                    return ResultCode.SAR_OBJERR;
                }

                if (!envelopedKey.isValid()) {
                    LogUtils.e(TAG, "SKF_ImportECCKeyPair: enveloped key blob parameter is invalid");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                int ret = ResultCode.SAR_OK.value();
                synchronized(MckDevice.this) {
                    // confirm local data encryption key status, if not ready then return error
                    int validResult = ResultCode.SAR_OK.value();
                    int dataKeyStatus = ResultCode.SAR_OK.value();
                    dataKeyStatus = ConfirmDataEncryptionStatus(mHandle, userPIN);
                    if (validResult != dataKeyStatus) {
                        LogUtils.e(TAG, "SKF_ImportECCKeyPair: failed to recovery local data encryption key, ret=", dataKeyStatus);
                        return ResultCode.SAR_DATAKEYERR;
                    }

                    // import ecc key pair to sign key container
                    if (ContainerType.SM2_COOP == mContainerType) {
                        LogUtils.i(TAG, "SKF_ImportECCKeyPair: import ecc key pair by sign key pair with server cooperation");
                        ret = mCoreLib.ImportECCKeyPairWithServerCooperation(mHandle, userPIN, mServerAuthInfo, envelopedKey);
                    } else {
                        // import ecc key locally
                        LogUtils.i(TAG, "SKF_ImportECCKeyPair: import ecc key pair by sign key pair locally");
                        ret = mCoreLib.ImportECCKeyPair(mHandle, userPIN, envelopedKey);
                    }

                    LogUtils.i(TAG, "SKF_ImportECCKeyPair: blob=", envelopedKey, ", ret=", ret);

                    // erase data encryption key from memory
                    mCoreLib.EraseDataEncryptionKey(mHandle);
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Signs a precomputed SM3 digest with the container's sign key, then checks the
             * signature against the exported sign public key before reporting success. Export and
             * parse failures, and a failed check, are all reported as SAR_PININCORRECT. A failing
             * sign call returns its own code unchanged.
             */
            @Override
            public ResultCode SKF_ECCSignData(String userPIN, byte[] hashData, ECCSignatureBlob signature) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ECCSignData: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_ECCSignData: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if ((null == hashData) || (null == signature)) {
                    LogUtils.e(TAG, "SKF_ECCSignData: hashData or signature is null");
                    return ResultCode.SAR_OBJERR;
                }

                // validate hashData length
                if (Algorithm.SM3_HASH_LENGTH != hashData.length) {
                    LogUtils.e(TAG, "SKF_ECCSignData: hash data length must be ", Algorithm.SM3_HASH_LENGTH, " bytes");
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                if ((ContainerType.SM2_LOCAL != mContainerType) && (ContainerType.SM2_COOP != mContainerType)) {
                    LogUtils.e(TAG, "SKF_ECCSignData: ecc  sign key pair doesn't exist");
                    return ResultCode.SAR_KEYNOTFOUNDERR;
                }

                int ret = ResultCode.SAR_OK.value();
                synchronized (MckDevice.this) {
                    if (ContainerType.SM2_COOP == mContainerType) {
                        LogUtils.i(TAG, "SKF_ECCSignData: sign hashData by sign key pair with server cooperation");
                        // call sign hashData by sign key with server cooperation
                        ret = mCoreLib.ECCSignDataWithServerCooperation(mHandle, userPIN, mServerAuthInfo, hashData, signature);
                    } else {
                        LogUtils.i(TAG, "SKF_ECCSignData: sign hashData by sign key pair locally");
                        ret = mCoreLib.ECCSignData(mHandle, userPIN, hashData, signature);
                    }

                    // Nothing is done when signing fails, because ret already holds the native
                    // code that will be returned.
                    if (ResultCode.SAR_OK.value() != ret) {
                        // failed to sign hashData
                    } else {
                        // verify signature using sign public key
                        LogUtils.i(TAG, "SKF_ECCSignData: verify hashData signature");

                        ByteArray signPublicKey = new ByteArray();
                        ECCPublicKeyBlob signPublicKeyBlob = new ECCPublicKeyBlob();
                        int validResult = ResultCode.SAR_OK.value();

                        // The public key comes from the container itself, not from the caller, so
                        // the check uses the key actually stored for this container.
                        ret = mCoreLib.ExportPublicKey(mHandle, true, signPublicKey);

                        // readFromByteArray returning false is treated the same as an export that
                        // did not return SAR_OK.
                        if (validResult != ret || !signPublicKeyBlob.readFromByteArray(signPublicKey.getByteArray())) {
                            // failed to export sign public key, or public key is invalid
                            LogUtils.e(TAG, "SKF_ECCSignData: failed to verify hashData signature, ret=", ret);
                            ret = ResultCode.SAR_PININCORRECT.value();
                        } else {
                            // verify signature
                            validResult = ResultCode.SAR_OK.value();
                            ret = mCoreLib.ECCVerify(signPublicKeyBlob, hashData, signature);
                            if (validResult != ret) {
                                LogUtils.e(TAG, "SKF_ECCSignData: failed to verify hashData signature, ret=", ret);
                                ret = ResultCode.SAR_PININCORRECT.value();
                            }
                        }
                    }
                }
                LogUtils.i(TAG, "SKF_ECCSignData: sign data, ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Hashes and signs raw data. It performs the same self-check as SKF_ECCSignData, but
             * through ECCHashAndVerify, so data of any length is accepted.
             */
            @Override
            public ResultCode SKF_ECCHashAndSignData(String userPIN, byte[] data, ECCSignatureBlob signature) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ECCHashAndSignData: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_ECCHashAndSignData: pin is invalid");
                    return ResultCode.SAR_PININVALID;
                }

                if ((null == data) || (null == signature)) {
                    LogUtils.e(TAG, "SKF_ECCHashAndSignData: data or signature is null");
                    return ResultCode.SAR_OBJERR;
                }

                if ((ContainerType.SM2_LOCAL != mContainerType) && (ContainerType.SM2_COOP != mContainerType)) {
                    LogUtils.e(TAG, "SKF_ECCHashAndSignData: ecc  sign key pair doesn't exist");
                    return ResultCode.SAR_KEYNOTFOUNDERR;
                }

                int ret = ResultCode.SAR_OK.value();
                synchronized (MckDevice.this) {
                    if (ContainerType.SM2_COOP == mContainerType) {
                        LogUtils.i(TAG, "SKF_ECCHashAndSignData: sign data by sign key pair with server cooperation");
                        // call sign data by sign key with server cooperation
                        ret = mCoreLib.ECCHashAndSignDataWithServerCooperation(mHandle, userPIN, mServerAuthInfo, data, signature);
                    } else {
                        LogUtils.i(TAG, "SKF_ECCHashAndSignData: sign data by sign key pair locally");
                        ret = mCoreLib.ECCHashAndSignData(mHandle, userPIN, data, signature);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        // failed to sign data
                    } else {
                        // verify signature using sign public key
                        LogUtils.i(TAG, "SKF_ECCHashAndSignData: verify data signature");

                        ByteArray signPublicKey = new ByteArray();
                        ECCPublicKeyBlob signPublicKeyBlob = new ECCPublicKeyBlob();
                        int validResult = ResultCode.SAR_OK.value();

                        ret = mCoreLib.ExportPublicKey(mHandle, true, signPublicKey);

                        if (validResult != ret || !signPublicKeyBlob.readFromByteArray(signPublicKey.getByteArray())) {
                            // failed to export sign public key, or public key is invalid
                            LogUtils.e(TAG, "SKF_ECCHashAndSignData: failed to verify data signature, ret=", ret);
                            ret = ResultCode.SAR_PININCORRECT.value();
                        } else {
                            // verify signature
                            validResult = ResultCode.SAR_OK.value();
                            ret = mCoreLib.ECCHashAndVerify(signPublicKeyBlob, data, signature);
                            if (validResult != ret) {
                                LogUtils.e(TAG, "SKF_ECCHashAndSignData: failed to verify data signature, ret=", ret);
                                ret = ResultCode.SAR_PININCORRECT.value();
                            }
                        }
                    }
                }
                LogUtils.i(TAG, "SKF_ECCHashAndSignData: sign data, ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Decrypts with the container's encryption key pair, which needs the data encryption
             * key. The key is erased right after the native decrypt and before the result is
             * inspected, so by the time the plaintext is returned from inside the lock the key is
             * already gone. A recovery failure throws SAR_DATAKEYERR.
             */
            @Override
            public byte[] SKF_ECCDecrypt(String userPIN, ECCCipherBlob cipherData) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ECCDecrypt: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_ECCDecrypt: pin is invalid");
                    throw new MckException(ResultCode.SAR_PININVALID.value());
                }

                if (null == cipherData) {
                    LogUtils.e(TAG, "SKF_ECCDecrypt: cipherData is null");
                    throw new MckException(ResultCode.SAR_OBJERR.value());
                }

                if (!cipherData.isValid()) {
                    LogUtils.e(TAG, "SKF_ECCDecrypt: cipher blob parameter is invalid");
                    throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                int errorCode = ResultCode.SAR_OK.value();
                ByteArray plainData = new ByteArray();

                synchronized(MckDevice.this) {
                    // confirm local data encryption key status, if not ready then return error
                    int validResult = ResultCode.SAR_OK.value();
                    int dataKeyStatus = ResultCode.SAR_OK.value();
                    dataKeyStatus = ConfirmDataEncryptionStatus(mHandle, userPIN);
                    if (validResult != dataKeyStatus) {
                        LogUtils.e(TAG, "SKF_ECCDecrypt: failed to recovery local data encryption key, ret=", dataKeyStatus);
                        errorCode = ResultCode.SAR_DATAKEYERR.value();
                    } else {
                        int ret = mCoreLib.ECCDecrypt(mHandle, cipherData, plainData);
                        LogUtils.i(TAG, "SKF_ECCDecrypt: ret=", ret);

                        // erase data encryption key from memory
                        mCoreLib.EraseDataEncryptionKey(mHandle);

                        // if decrypt cipher blob successfully
                        if (ResultCode.SAR_OK.value() == ret) {
                            return plainData.getByteArray();
                        } else {
                            errorCode = ret;
                        }
                    }
                }
                throw new MckException(errorCode);
            }

            /**
             * Creates a session key for algID, and the native library writes it into cipherBlob
             * protected by the given public key. The key object stays open in this container's
             * session-key list. Validation failures, the 16-key cap and native errors all reach
             * the single throw at the end.
             */
            @Override
            public ISessionKey SKF_ECCExportSessionKey(Algorithm algID, ECCPublicKeyBlob pubKeyBlob, ECCCipherBlob cipherBlob) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ECCExportSessionKey: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                int errorCode = ResultCode.SAR_OK.value();

                if (null == pubKeyBlob || null == cipherBlob) {
                    LogUtils.e(TAG, "SKF_ECCExportSessionKey: ecc public key or cipher is null");
                    errorCode = ResultCode.SAR_OBJERR.value();
                } else if (!pubKeyBlob.isValid()) {
                    LogUtils.e(TAG, "SKF_ECCExportSessionKey: ecc public key blob parameter is invalid");
                    errorCode = ResultCode.SAR_INVALIDPARAMERR.value();
                } else {
                    Handle handleContainer = new Handle();
                    synchronized (MckDevice.this) {
                        if (mSessionKeyList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                            int ret = mCoreLib.ECCExportSessionKey(mHandle, algID.value(), pubKeyBlob, cipherBlob, handleContainer);
                            LogUtils.i(TAG, "SKF_ECCExportSessionKey: algId=", algID, ", handle=", handleContainer, ", ret=", ret);
                            if (ret == ResultCode.SAR_OK.value()) {
                                SessionKey sk = new SessionKey(this, handleContainer.getHandle());
                                mSessionKeyList.add(sk);
                                return sk;
                            } else {
                                errorCode = ret;
                            }
                        } else {
                            LogUtils.e(TAG, "SKF_ECCExportSessionKey: count of opened session key has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                            errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        }
                    }
                }

                throw new MckException(errorCode);
            }

            /**
             * Starts an ECC key agreement and returns an agreement object registered in
             * mAgreementList. tmpPubKeyBlob is only null-checked here, not passed through isValid.
             * userID may be at most 32 bytes; a longer ID gives SAR_INDATALENERR.
             */
            @Override
            public ILocalAgreement SKF_GenerateAgreementDataWithECC(Algorithm algID, ECCPublicKeyBlob tmpPubKeyBlob, byte[] userID) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataWithECC: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                int errorCode = ResultCode.SAR_OK.value();

                if ((null == tmpPubKeyBlob) || (null == userID)) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataWithECC: temp public key blob or ID is null");
                    errorCode = ResultCode.SAR_OBJERR.value();
                } else if (userID.length > MAX_USER_ID_LENGTH) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataWithECC: length of ID should not be greater than ", MAX_USER_ID_LENGTH);
                    errorCode = ResultCode.SAR_INDATALENERR.value();
                } else {
                    Handle handleContainer = new Handle();
                    synchronized (MckDevice.this) {
                        if (mAgreementList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                            int ret = mCoreLib.GenerateAgreementDataWithECC(mHandle, algID.value(), tmpPubKeyBlob, userID, handleContainer);
                            LogUtils.i(TAG, "SKF_GenerateAgreementDataWithECC: algId=", algID, ", handle=", handleContainer, ", ret=", ret);
                            if (ret == ResultCode.SAR_OK.value()) {
                                ECCAgreement agreement = new ECCAgreement(this, handleContainer.getHandle());
                                mAgreementList.add(agreement);
                                return agreement;
                            } else {
                                errorCode = ret;
                            }
                        } else {
                            LogUtils.e(TAG, "SKF_GenerateAgreementDataWithECC: count of opened agreement has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                            errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        }
                    }
                }

                throw new MckException(errorCode);
            }

            /**
             * Computes the agreement data and the session key in one step and registers the key in
             * mSessionKeyList. Both IDs are limited to 32 bytes. pubKeyBlob and tmpPubKeyBlob must
             * pass isValid, while sponsorPubKeyBlob is only null-checked. The data encryption key
             * is recovered first and erased after the native call, whatever that call returns.
             */
            @Override
            public ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(String userPIN, Algorithm algID, ECCPublicKeyBlob pubKeyBlob, ECCPublicKeyBlob tmpPubKeyBlob,
                                                                    ECCPublicKeyBlob sponsorPubKeyBlob, byte[] userID, byte[] sponsorID)
                                                                                                                        throws MckException {

                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: pin is invalid");
                    throw new MckException(ResultCode.SAR_PININVALID.value());
                }

                int errorCode = ResultCode.SAR_OK.value();

                if (null == pubKeyBlob || null == tmpPubKeyBlob || null == sponsorPubKeyBlob
                    || null == userID || null == sponsorID) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: pubKey or ID is null");
                    errorCode = ResultCode.SAR_OBJERR.value();
                } else if (userID.length > MAX_USER_ID_LENGTH || sponsorID.length > MAX_USER_ID_LENGTH) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: length of ID and sponsorID should not be greater than ", MAX_USER_ID_LENGTH);
                    errorCode = ResultCode.SAR_INDATALENERR.value();
                } else if (!pubKeyBlob.isValid() || !tmpPubKeyBlob.isValid()) {
                    LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: ECC public key blob parameter is invalid");
                    errorCode = ResultCode.SAR_INVALIDPARAMERR.value();
                } else {
                    synchronized (MckDevice.this) {
                        if (mSessionKeyList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                            // confirm local data encryption key status, if not ready then return error
                            int validResult = ResultCode.SAR_OK.value();
                            int dataKeyStatus = ResultCode.SAR_OK.value();
                            dataKeyStatus = ConfirmDataEncryptionStatus(mHandle, userPIN);
                            if (validResult != dataKeyStatus) {
                                LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: failed to recovery local data encryption key, ret=", dataKeyStatus);
                                errorCode = ResultCode.SAR_DATAKEYERR.value();
                            } else {
                                Handle keyHandle = new Handle();
                                int ret = mCoreLib.GenerateAgreementDataAndKeyWithECC(mHandle, algID.value(), pubKeyBlob,
                                            tmpPubKeyBlob, sponsorPubKeyBlob, userID, sponsorID, keyHandle);
                                LogUtils.i(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: algId=", algID, ", keyHandle=", keyHandle, ", ret=", ret);

                                // erase data encryption key from memory
                                mCoreLib.EraseDataEncryptionKey(mHandle);

                                if (ret == ResultCode.SAR_OK.value()) {
                                    SessionKey sk = new SessionKey(this, keyHandle.getHandle());
                                    mSessionKeyList.add(sk);
                                    return sk;
                                } else {
                                    errorCode = ret;
                                }
                            }
                        } else {
                            LogUtils.e(TAG, "SKF_GenerateAgreementDataAndKeyWithECC: count of opened session key has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                            errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        }
                    }
                }

                throw new MckException(errorCode);
            }

            /**
             * Returns the raw public key bytes of the sign or the encryption pair, selected by
             * isSign; a native failure throws.
             */
            @Override
            public byte[] SKF_ExportPublicKey(boolean isSign) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ExportPublicKey: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                ByteArray pubkeyData = new ByteArray();
                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.ExportPublicKey(mHandle, isSign, pubkeyData);
                }

                LogUtils.i(TAG, "SFK_ExportPublicKey: signFlag=", isSign, ", pubKey=", pubkeyData, ", ret=", ret);

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new MckException(ret);
                }

                return pubkeyData.getByteArray();
            }

            /**
             * Reports through the native result whether the sign or the encryption key pair
             * exists; uploadPubkey treats SAR_OK as meaning a sign key pair is present.
             */
            @Override
            public ResultCode SKF_CheckKeyPairExistence(boolean isSign) {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_CheckKeyPairExistence: container ", mName, " already closed");
                    return ResultCode.SAR_ALREADYCLOSED;
                }

                int ret = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    ret = mCoreLib.CheckKeyPairExistence(mHandle, isSign);
                }

                LogUtils.i(TAG, "SKF_CheckKeyPairExistence: signFlag=", isSign, ", ret=", ret);

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            /**
             * Imports a wrapped session key whose length must equal SM2_ENCRYPTED_SM4_KEY_LENGTH
             * exactly. The cap is checked before the data encryption key is recovered, so a full
             * list fails without using the PIN. The key is erased after the native import whatever
             * its result.
             */
            @Override
            public ISessionKey SKF_ImportSessionKey(String userPIN, Algorithm algID, byte[] wrappedSessionKey) throws MckException {
                if(!this.isOpened()) {
                    LogUtils.e(TAG, "SKF_ImportSessionKey: container ", mName, " already closed");
                    throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                // validate pin
                if(!RegexsUtils.isValidPIN(userPIN)) {
                    LogUtils.e(TAG, "SKF_ImportSessionKey: pin is invalid");
                    throw new MckException(ResultCode.SAR_PININVALID.value());
                }

                if (null == wrappedSessionKey) {
                    LogUtils.e(TAG, "SKF_ImportSessionKey: wrapedData is null");
                    throw new MckException(ResultCode.SAR_OBJERR.value());
                }

                if (Algorithm.SM2_ENCRYPTED_SM4_KEY_LENGTH != wrappedSessionKey.length) {
                    LogUtils.e(TAG, "SKF_ImportSessionKey: wrappedData is invalid, length should be ", Algorithm.SM2_ENCRYPTED_SM4_KEY_LENGTH);
                    throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                int errorCode = ResultCode.SAR_OK.value();

                synchronized (MckDevice.this) {
                    if (mSessionKeyList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                        // confirm local data encryption key status, if not ready then return error
                        int validResult = ResultCode.SAR_OK.value();
                        int dataKeyStatus = ResultCode.SAR_OK.value();
                        dataKeyStatus = ConfirmDataEncryptionStatus(mHandle, userPIN);
                        if (validResult != dataKeyStatus) {
                            LogUtils.e(TAG, "SKF_ImportSessionKey: failed to recovery local data encryption key, ret=", dataKeyStatus);
                            errorCode = ResultCode.SAR_DATAKEYERR.value();
                        } else {
                            Handle handleContainer = new Handle();
                            int ret = mCoreLib.ImportSessionKey(mHandle, algID.value(), wrappedSessionKey, handleContainer);
                            LogUtils.i(TAG, "SKF_ImportSessionKey: algId=", algID, ", handle=", handleContainer, ", ret=", ret);

                            // erase data encryption key from memory
                            mCoreLib.EraseDataEncryptionKey(mHandle);

                            if (ret == ResultCode.SAR_OK.value()) {
                                SessionKey sk = new SessionKey(this, handleContainer.getHandle());
                                mSessionKeyList.add(sk);
                                return sk;
                            } else {
                                errorCode = ret;
                            }
                        }
                    } else {
                        LogUtils.e(TAG, "SKF_ImportSessionKey: count of opened session key has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                        errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                    }
                }

                throw new MckException(errorCode);
            }

            /*--------------------------Inner class implementation, invsible for users-------------------------------------*/
            private class Mac extends BaseElement implements IMac {
                /**
                 * MAC object bound to a native handle. SessionKey.SKF_MacInit creates it and
                 * registers it in the enclosing container's mMacList, and its close removes it
                 * from that list.
                 */
                Mac(IElement parent, int handle) {
                    super(parent, handle, "");

                    mType = ElementType.Mac;

                    LogUtils.i(TAG, "Mac ", handle, " constructed");
                }

                /**
                 * One-shot MAC over data. Null data throws SAR_OBJERR, and a native failure throws
                 * its code.
                 */
                @Override
                public byte[] SKF_Mac(byte[] data) throws MckException {
                    if(!this.isOpened()) {
                        LogUtils.e(TAG, "SKF_Mac: mac object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    int ret = ResultCode.SAR_OK.value();
                    if(null == data) {
                        LogUtils.e(TAG, "SKF_Mac: data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    } else {
                        ByteArray mac = new ByteArray();

                        synchronized(MckDevice.this) {
                            ret = mCoreLib.Mac(mHandle, data, mac);
                        }

                        LogUtils.i(TAG, "SKF_Mac: ret=", ret);

                        if(ret == ResultCode.SAR_OK.value()) {
                            return mac.getByteArray();
                        }
                    }
                    throw new MckException(ret);
                }

                /**
                 * Adds data to a running MAC and reports a ResultCode rather than throwing.
                 */
                @Override
                public ResultCode SKF_MacUpdate(byte[] data) {
                    if(!this.isOpened()) {
                        LogUtils.e(TAG, "SKF_MacUpdate: mac object already closed");
                        return ResultCode.SAR_ALREADYCLOSED;
                    }

                    if(null == data) {
                        LogUtils.e(TAG, "SKF_MacUpdate: data is null");
                        return ResultCode.SAR_OBJERR;
                    }

                    int ret = ResultCode.SAR_OK.value();
                    synchronized (MckDevice.this) {
                        ret = mCoreLib.MacUpdate(mHandle, data);
                    }

                    LogUtils.i(TAG, "SKF_MacUpdate: ret=", ret);

                    return EnumUtils.getEnum(ResultCode.class, ret);
                }

                /**
                 * Finishes a running MAC and returns the value from the ByteArray holder.
                 */
                @Override
                public byte[] SKF_MacFinal() throws MckException {
                    if(!this.isOpened()) {
                        LogUtils.e(TAG, "SKF_MacFinal: mac object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    ByteArray mac = new ByteArray();
                    int ret = ResultCode.SAR_OK.value();

                    synchronized (MckDevice.this) {
                        ret = mCoreLib.MacFinal(mHandle, mac);
                    }

                    LogUtils.i(TAG, "SKF_MacFinal: ret=", ret);

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new MckException(ret);
                    }

                    return mac.getByteArray();
                }

                /**
                 * Leaving mMacList before BaseElement closes the handle is what ends the MAC loop
                 * in SKF_CloseContainer.
                 */
                @Override
                public ResultCode SKF_CloseHandle() {
                    if(!this.isOpened()) {
                        LogUtils.e(TAG, "SKF_CloseHandle: mac object already closed");
                        return ResultCode.SAR_ALREADYCLOSED;
                    }

                    // before close, remove Mac from containner's Mac list
                    synchronized (MckDevice.this) {
                        mMacList.remove(this);
                    }

                    LogUtils.i(TAG, "SKF_CloseHandle: mac(handle=", mHandle, ") removed from mac list");

                    return super.SKF_CloseHandle();
                }
            }

            /**
             * Agreement handle produced by SKF_GenerateAgreementDataWithECC. The data encryption
             * key is recovered and erased on the container, while key derivation runs on the
             * agreement's own handle, so both handles are kept.
             */
            private class ECCAgreement extends BaseElement implements ILocalAgreement {
                /**
                 * Set from the parent container in the constructor; used only for the data
                 * encryption key recovery and erase.
                 */
                private int mContainerHandle = 0;

                ECCAgreement(IElement parent, int handle) {
                    super(parent, handle, "");
                    mType = ElementType.Agreement;

                    mContainerHandle = parent.getHandle();

                    LogUtils.i(TAG, " Agreement ", handle, " constructed");
                }


                /**
                 * Derives a session key from the peer's public key, temporary public key and ID.
                 * Validation covers open state, PIN, nulls, the 32-byte ID limit and isValid on
                 * both keys. The new key is added to the container's mSessionKeyList, so it counts
                 * against that cap and is closed along with the container.
                 */
                @Override
                public ISessionKey SKF_GenerateKeyWithECC(String userPIN, ECCPublicKeyBlob pubKeyBlob, ECCPublicKeyBlob tmpPubKeyBlob,
                                          byte[] sponsorID) throws MckException {
                    if(!this.isOpened()) {
                        LogUtils.e(TAG, "SKF_GenerateKeyWithECC: Agreement object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    // validate pin
                    if(!RegexsUtils.isValidPIN(userPIN)) {
                        LogUtils.e(TAG, "SKF_GenerateKeyWithECC: pin is invalid");
                        throw new MckException(ResultCode.SAR_PININVALID.value());
                    }

                    if (null == pubKeyBlob || null == tmpPubKeyBlob || null == sponsorID) {
                        LogUtils.e(TAG, "SKF_GenerateKeyWithECC: pubKey or tempPubKey or ID is null");
                        throw new MckException(ResultCode.SAR_OBJERR.value());
                    }

                    if (sponsorID.length > MAX_USER_ID_LENGTH) {
                        LogUtils.e(TAG, "SKF_GenerateKeyWithECC: length of ID should not be greater than ", MAX_USER_ID_LENGTH);
                        throw new MckException(ResultCode.SAR_INDATALENERR.value());
                    }

                    if (!pubKeyBlob.isValid() || !tmpPubKeyBlob.isValid()) {
                        LogUtils.e(TAG, "SKF_GenerateKeyWithECC: public key blob parameter is invalid");
                        throw new MckException(ResultCode.SAR_INVALIDPARAMERR.value());
                    }

                    int errorCode = ResultCode.SAR_OK.value();

                    synchronized (MckDevice.this) {
                        if (mSessionKeyList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                            // confirm local data encryption key status, if not ready then return error
                            int validResult = ResultCode.SAR_OK.value();
                            int dataKeyStatus = ResultCode.SAR_OK.value();
                            dataKeyStatus = ConfirmDataEncryptionStatus(mContainerHandle, userPIN);
                            if (validResult != dataKeyStatus) {
                                LogUtils.e(TAG, "SKF_GenerateKeyWithECC: failed to recovery local data encryption key, ret=", dataKeyStatus);
                                errorCode = ResultCode.SAR_DATAKEYERR.value();
                            } else {
                                Handle keyHandle = new Handle();
                                int ret = mCoreLib.GenerateKeyWithECC(mHandle, pubKeyBlob, tmpPubKeyBlob, sponsorID,  keyHandle);
                                LogUtils.i(TAG, "SKF_GenerateKeyWithECC: handle=", keyHandle, "ret=", ret);

                                // erase data encryption key from memory
                                mCoreLib.EraseDataEncryptionKey(mContainerHandle);

                                if (ret == ResultCode.SAR_OK.value()) {
                                    // The session key's parent is this agreement, yet it is
                                    // tracked in the container's list, which is what closes it
                                    // when the container closes.
                                    SessionKey sk = new SessionKey(this, keyHandle.getHandle());
                                    mSessionKeyList.add(sk);
                                    return sk;
                                } else {
                                    errorCode = ret;
                                }
                            }
                        } else {
                            LogUtils.e(TAG, "SKF_GenerateKeyWithECC: count of opened session key has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                            errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        }
                    }

                    throw new MckException(errorCode);
                }

                /**
                 * Leaving mAgreementList before BaseElement closes the handle is what ends the
                 * agreement loop in SKF_CloseContainer.
                 */
                @Override
                public ResultCode SKF_CloseHandle() {
                    if(!this.isOpened()) {
                        LogUtils.e(TAG, "SKF_CloseHandle: Agreement object already closed");
                        return ResultCode.SAR_ALREADYCLOSED;
                    }

                    synchronized (MckDevice.this) {
                        mAgreementList.remove(this);
                    }

                    LogUtils.i(TAG, "SKF_CloseHandle: remove agreement(handle=", mHandle, ") from list");

                    return super.SKF_CloseHandle();
                }
            }

            /**
             * Symmetric session key bound to a native handle. Encryption and decryption each start
             * with init, followed by either a one-shot call or several updates and a final call.
             * This class checks only open state and arguments and leaves the order of calls to
             * native code. It can also open Mac objects.
             */
            private class SessionKey extends BaseElement implements ISessionKey {
                SessionKey(IElement parent, int handle) {
                    super(parent, handle, "");

                    mType = ElementType.SessionKey;

                    LogUtils.i(TAG, "SessionKey ", handle, " constructed");
                }

                @Override
                public ResultCode SKF_EncryptInit(BlockCipherParam encryptParam) {
                    int ret = ResultCode.SAR_OK.value();

                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_EncryptInit: session key object already closed");
                        return ResultCode.SAR_ALREADYCLOSED;
                    }

                    if (null == encryptParam) {
                        LogUtils.e(TAG, "SKF_EncryptInit: encrypt param is null");
                        return ResultCode.SAR_OBJERR;
                    }

                    // A null IV is accepted. A non-null IV must be exactly MAX_IV_LENGTH bytes, so
                    // shorter or longer IVs fail here even when isValid passes.
                    if (!encryptParam.isValid() || ((null != encryptParam.getIV()) && (Algorithm.MAX_IV_LENGTH != encryptParam.getIV().length))) {
                        LogUtils.e(TAG, "SKF_EncryptInit: encrypt block cipher parameter is invalid");
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    synchronized (MckDevice.this) {
                        ret = mCoreLib.EncryptInit(mHandle, encryptParam);
                    }

                    LogUtils.i(TAG, "SKF_EncryptInit: encryptParam=", encryptParam, ", ret=", ret);

                    return EnumUtils.getEnum(ResultCode.class, ret);
                }

                /**
                 * One-shot encryption. Null input throws SAR_OBJERR, and a native failure throws
                 * its code.
                 */
                @Override
                public byte[] SKF_Encrypt(byte[] plainData) throws MckException {
                    int ret = ResultCode.SAR_OK.value();
                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_Encrypt: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    if(null != plainData) {
                        ByteArray cipherData = new ByteArray();
                        synchronized (MckDevice.this) {
                            ret = mCoreLib.Encrypt(mHandle, plainData, cipherData);
                        }

                        LogUtils.i(TAG, "SKF_Encrypt: ret=", ret);

                        if(ResultCode.SAR_OK.value() == ret) {
                            return cipherData.getByteArray();
                        }
                    } else {
                        LogUtils.e(TAG, "SKF_Encrypt: data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    }
                    throw new MckException(ret);
                }

                /**
                 * Encrypts another chunk and returns the ciphertext the native call produced for
                 * it; null input throws SAR_OBJERR.
                 */
                @Override
                public byte[] SKF_EncryptUpdate(byte[] plainData) throws MckException {
                    int ret = ResultCode.SAR_OK.value();

                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_EncryptUpdate: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    if(null != plainData) {
                        ByteArray cipherData = new ByteArray();
                        synchronized (MckDevice.this) {
                            ret = mCoreLib.EncryptUpdate(mHandle, plainData, cipherData);
                        }

                        LogUtils.i(TAG, "SKF_EncryptUpdate: ret=", ret);

                        if (ResultCode.SAR_OK.value() == ret) {
                            return cipherData.getByteArray();
                        }
                    } else {
                        LogUtils.e(TAG, "SKF_EncryptUpdate: data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    }
                    throw new MckException(ret);
                }

                /**
                 * Finishes the encryption and returns the remaining ciphertext; a native failure
                 * throws.
                 */
                @Override
                public byte[] SKF_EncryptFinal() throws MckException {
                    int ret = ResultCode.SAR_OK.value();
                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_EncryptFinal: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }
                    ByteArray encryptedData = new ByteArray();

                        synchronized (MckDevice.this) {
                            ret = mCoreLib.EncryptFinal(mHandle, encryptedData);
                        }

                        LogUtils.i(TAG, "SKF_EncryptFinal: ret=", ret);

                        if(ret != ResultCode.SAR_OK.value()) {
                            throw new MckException(ret);
                        }

                    return encryptedData.getByteArray();
                }

                /**
                 * The IV rule of SKF_EncryptInit applies to the decryption parameters too.
                 */
                @Override
                public ResultCode SKF_DecryptInit(BlockCipherParam decryptParam) {
                    int ret = ResultCode.SAR_OK.value();

                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_DecryptInit: session key object already closed");
                        return ResultCode.SAR_ALREADYCLOSED;
                    }

                    if (null == decryptParam) {
                        LogUtils.e(TAG, "SKF_DecryptInit: decrypt param is null");
                        return ResultCode.SAR_OBJERR;
                    }

                    if (!decryptParam.isValid() || ((null != decryptParam.getIV()) && (Algorithm.MAX_IV_LENGTH != decryptParam.getIV().length))) {
                        LogUtils.e(TAG, "SKF_DecryptInit: decrypt block cipher parameter is invalid");
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    synchronized (MckDevice.this) {
                        ret = mCoreLib.DecryptInit(mHandle, decryptParam);
                    }

                    LogUtils.i(TAG, "SKF_DecryptInit: decryptParam=", decryptParam, ", ret=", ret);

                    return EnumUtils.getEnum(ResultCode.class, ret);
                }

                /**
                 * One-shot decryption. Null input throws SAR_OBJERR, and a native failure throws
                 * its code.
                 */
                @Override
                public byte[] SKF_Decrypt(byte[] encryptedData) throws MckException {
                    int ret = ResultCode.SAR_OK.value();
                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_Decrypt: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    if(null != encryptedData) {
                        ByteArray plainData = new ByteArray();
                        synchronized (MckDevice.this) {
                            ret = mCoreLib.Decrypt(mHandle, encryptedData, plainData);
                        }

                        LogUtils.i(TAG, "SKF_Decrypt: ret=", ret);

                        if(ResultCode.SAR_OK.value() == ret) {
                            return plainData.getByteArray();
                        }
                    } else {
                        LogUtils.e(TAG, "SKF_Decrypt: cipher data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    }
                    throw new MckException(ret);
                }

                /**
                 * Decrypts another chunk and returns the plaintext the native call produced for
                 * it.
                 */
                @Override
                public byte[] SKF_DecryptUpdate(byte[] encryptedData) throws MckException {
                    int ret = ResultCode.SAR_OK.value();

                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_DecryptUpdate: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    if(null != encryptedData) {
                        ByteArray plainData = new ByteArray();
                        synchronized (MckDevice.this) {
                            ret = mCoreLib.DecryptUpdate(mHandle, encryptedData, plainData);
                        }

                        LogUtils.i(TAG, "SKF_DecryptUpdate: ret=", ret);

                        if (ResultCode.SAR_OK.value() == ret) {
                            return plainData.getByteArray();
                        }
                    } else {
                        LogUtils.e(TAG, "SKF_DecryptUpdate: cipher data is null");
                        ret = ResultCode.SAR_OBJERR.value();
                    }
                    throw new MckException(ret);
                }

                /**
                 * Finishes the decryption and returns the remaining plaintext; a native failure
                 * throws.
                 */
                @Override
                public byte[] SKF_DecryptFinal() throws MckException {
                    int ret = ResultCode.SAR_OK.value();

                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_DecryptFinal: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    ByteArray plainData = new ByteArray();
                    synchronized (MckDevice.this) {
                        ret = mCoreLib.DecryptFinal(mHandle, plainData);
                    }

                    LogUtils.i(TAG, "SKF_DecryptFinal: ret=", ret);

                    if(ret != ResultCode.SAR_OK.value()) {
                        throw new MckException(ret);
                    }

                    return plainData.getByteArray();
                }

                /**
                 * Opens a MAC from this session key. The cap applies to the container's mMacList,
                 * and the new Mac's parent is this key's parent rather than the key itself.
                 */
                @Override
                public IMac SKF_MacInit(BlockCipherParam macParam) throws MckException {
                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_MacInit: session key object already closed");
                        throw new MckException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    int errorCode = ResultCode.SAR_OK.value();
                    if (null == macParam) {
                        LogUtils.e(TAG, "SKF_MacInit: macParam is null");
                        errorCode = ResultCode.SAR_OBJERR.value();
                    } else if (!macParam.isValid()) {
                        LogUtils.e(TAG, "SKF_MacInit: mac block cipher parameter is invalid");
                        errorCode = ResultCode.SAR_INVALIDPARAMERR.value();
                    } else {
                        Handle handleContainer = new Handle();
                        synchronized (MckDevice.this) {
                            if(mMacList.size() < MAX_OPENED_CIPHER_OBJ_COUNT) {
                                int ret = mCoreLib.MacInit(mHandle, macParam, handleContainer);
                                LogUtils.i(TAG, "SKF_MacInit: macParam=", macParam, ", handle=", handleContainer, ", ret=", ret);
                                if (ret == ResultCode.SAR_OK.value()) {
                                    Mac mac = new Mac(this.getParent(), handleContainer.getHandle());
                                    mMacList.add(mac);
                                    return mac;
                                } else {
                                    errorCode = ret;
                                }
                            } else {
                                LogUtils.e(TAG, "SKF_MacInit: count of opened mac has reached ", MAX_OPENED_CIPHER_OBJ_COUNT);
                                errorCode = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                            }
                        }
                    }

                    throw new MckException(errorCode);
                }

                /**
                 * Leaving mSessionKeyList before BaseElement closes the handle lets the
                 * session-key loop in SKF_CloseContainer move on.
                 */
                @Override
                public ResultCode SKF_CloseHandle() {
                    if (!isOpened()) {
                        LogUtils.e(TAG, "SKF_CloseHandle: session key object already closed");
                        return ResultCode.SAR_ALREADYCLOSED;
                    }

                    synchronized (MckDevice.this) {
                        mSessionKeyList.remove(this);
                    }

                    LogUtils.i(TAG, "SKF_CloseHandle: remove session key(handle=", this.mHandle, ") from session key list");

                    return super.SKF_CloseHandle();
                }
            }
        }
    }
}
