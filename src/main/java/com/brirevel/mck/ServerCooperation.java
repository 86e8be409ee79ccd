/*
 * Runs key operations against a remote key server. Each public operation builds a JSON request for
 * cooperationProcess, which tries servers in order (those with a cached session first) and logs in
 * through checkAppIDAndToken when a server has no cached session id. makeRequest encrypts the
 * request with the server public key plus a fresh 16-byte key. cooperateWithServer sends the frame
 * and stores the length-prefixed reply in mServerResponseBytes, and isValidResponse decrypts it
 * with that same key into mServerResponse. Those reply fields, the session map and the cipher blob
 * are shared by the one instance from getInstance, so overlapping calls would read each other's
 * replies.
 */
package com.brirevel.mck;

import com.brirevel.mck.blob.ECCCipherBlob;
import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.comm.ServerAuthInfo;
import com.brirevel.mck.comm.ServerInfo;
import com.brirevel.mck.comm.request.AuthAppRequest;
import com.brirevel.mck.comm.request.BaseRequest;
import com.brirevel.mck.comm.request.DecryptRequest;
import com.brirevel.mck.comm.request.GenKeyRequest;
import com.brirevel.mck.comm.request.KeyBackupRequest;
import com.brirevel.mck.comm.request.KeyRecoveryRequest;
import com.brirevel.mck.comm.request.SignDataRequest;
import com.brirevel.mck.comm.response.AuthAppResponse;
import com.brirevel.mck.comm.response.BaseResponse;
import com.brirevel.mck.comm.response.DecryptResponse;
import com.brirevel.mck.comm.response.GenKeyResponse;
import com.brirevel.mck.comm.response.KeyBackupResponse;
import com.brirevel.mck.comm.response.KeyRecoveryResponse;
import com.brirevel.mck.comm.response.SignDataResponse;
import com.brirevel.mck.data.ResultCode;
import com.brirevel.mck.tool.ConvertUtils;
import com.brirevel.utils.LogUtils;
import com.brirevel.utils.SPUtil;
import com.brirevel.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class ServerCooperation {
    private static final String TAG = "SC-SVR";

    // After a middleware was authenticated with server successfully, it would
    // get a session id for following communications. Map is used to keep all
    // <ServerAuthInfoID, sessionID>.
    private Map<String, String> mSessionIDMap = new HashMap<>();

    // protocol version sent in every request
    private static final int mCurrentVersion = 1;

    /**
     * Set in the static block after the native library loads; cooperationProcess compares mapped
     * statuses against it to drop a session that has ended.
     */
    private static final int NotAuthError;

    // system property: hex x || y of the key server's public key, instead of the given one
    public static final String SERVER_PUBKEY_PROPERTY = "mck.server.pubkey";

    static {
        // Runs once at class initialization, so the native library is loaded before any instance
        // is built.
        System.loadLibrary("mck-lib");
        NotAuthError = ResultCode.SAR_SERVERNOLOGINAUTH.value();
    }

    /**
     * Operation numbers placed in each request; recovery and reset both send 35, and each other
     * operation sends its own number.
     */
    final class OperationCode {
        public static final int DECRYPT_MOD_OP = 18;        //解密
        public static final int GEN_KEY_MOD_OP = 16;        //密钥生成
        public static final int KEY_BACKUP_MOD_OP = 36;     //导出密钥
        public static final int KEY_RECOVERY_MOD_OP = 35;   //导入密钥
        public static final int SIGN_MOD_OP = 17;           //签名
        public static final int CHECK_APPID_OP = 21;        //检查认证信息
    }

    private Gson mGson = new Gson();
    private JsonParser mJsonParser = new JsonParser();
    /**
     * Plain JSON of the last reply, set only by isValidResponse and cleared at the start of each
     * cooperateWithServer call.
     */
    private String mServerResponse = "";
    /**
     * Raw reply body from the last read; isValidResponse decrypts this array and then reads the
     * same array as text.
     */
    private byte[] mServerResponseBytes = null;
    private Random mRandom = new SecureRandom();
    /**
     * Parsed once in the constructor; every request is encrypted to this key, and mCipherBlob
     * below is reused as the output of each encryption.
     */
    private ECCPublicKeyBlob mPubKeyBlob = new ECCPublicKeyBlob();
    private ECCCipherBlob mCipherBlob = new ECCCipherBlob();

    // default connect timeout is 30s
    private int DEFAULT_CONNECT_TIMEOUT = 30000;
    /**
     * Read timeout in milliseconds, applied with setSoTimeout after each connect.
     */
    private int DEFAULT_READ_TIMEOUT = 50000;

    private static ServerCooperation mInstance = null;

    /**
     * The hex is converted and parsed into mPubKeyBlob only here, so a property set after the
     * first getInstance call has no effect.
     */
    private ServerCooperation() {
        LogUtils.i(TAG, "ServerCooperation constructed");

        // config server public key; the setting SERVER_PUBKEY_PROPERTY points it at another server
        mPubKeyBlob.readFromByteArray(StringUtils.hexStringToBytes(System.getProperty(SERVER_PUBKEY_PROPERTY,
                "09f9df311e5421a150dd7d161e4bc5c672179fad" +
                "1833fc076bb08ff356f35020ccea490ce26775a5" +
                "2dc6ea718cc1aa600aed05fbf35e084a6632f607" +
                "2da9ad13")));
    }

    /**
     * Synchronized so two first calls cannot build two instances; every later call returns the
     * same object.
     */
    public synchronized static ServerCooperation getInstance() {
        if (null == mInstance) {
            mInstance = new ServerCooperation();
        }

        return mInstance;
    }

    // key of the session map: <addr>_<port>_<appid>_<deviceID>
    public String makeServerAuthInfoID(String addr, int port,
                                       String appid, String deviceID) {
        // Example: host "keys", port 9000, appid "a1", deviceID "d7" gives "keys_9000_a1_d7", so a
        // session is kept per server and per app and device pair.
        return String.format("%s_%d_%s_%s", addr, port, appid, deviceID);
    }

    //更新认证信息
    private void updateSessionIDMap(String serverAuthInfoID, String sessionID) {
        // The id is also written to preferences under one fixed key, so that stored value only
        // holds the most recent session of any server.
        mSessionIDMap.put(serverAuthInfoID, sessionID);
        SPUtil.getInstance().put("sessionID", sessionID);
    }

    public String getSessionID(String serverAuthInfoID) {
        // An empty string means no session; callers test against "", so a server that returns an
        // empty session id counts as not logged in.
        if (mSessionIDMap.containsKey(serverAuthInfoID)) {
            return mSessionIDMap.get(serverAuthInfoID);
        }

        return "";
    }

    /**
     * Logs in to one server. The returned status is a transport error code,
     * SAR_SERVERMAKEREQUESTERR, SAR_SERVERPARSERESPONSEERR or the mapped server status; only a
     * mapped status of 0 stores the returned session id for this server.
     */
    public AuthAppResponse checkAppIDAndToken(String addr, int port,
                                               String appID, String appSecret, String deviceID) {
        AuthAppRequest request = new AuthAppRequest(mCurrentVersion, OperationCode.CHECK_APPID_OP,
                appID, appSecret, deviceID);
        String serverRequest = new Gson().toJson(request, AuthAppRequest.class);
        LogUtils.i(TAG, "checkAppIDAndToken: appID=", appID, ", deviceID=", deviceID);
        AuthAppResponse checkAppIDResponse = new AuthAppResponse();
        // Filled here and refilled inside makeRequest; the same array object must reach
        // isValidResponse, because it then holds the key the request carried.
        byte[] randKey = new byte[16];

        // generate a random key used to encrypt/decrypt in the communication with server
        mRandom.nextBytes(randKey);

        // make request
        byte[] cipherPlainData = makeRequest(serverRequest, randKey);
        if (null == cipherPlainData) {
            checkAppIDResponse.setStatus(ResultCode.SAR_SERVERMAKEREQUESTERR.value()); // let caller to konw details
            LogUtils.e(TAG, "checkAppIDAndToken: failed to communicate with server, ret=", 0);

            return checkAppIDResponse;
        }

        int ret = cooperateWithServer(addr, port, cipherPlainData);
        if (ResultCode.SAR_OK.value() != ret ||
                !isValidResponse(mServerResponseBytes, randKey)) {
            // a response that does not decrypt to JSON is a parse error, not SAR_OK
            checkAppIDResponse.setStatus(ResultCode.SAR_OK.value() != ret ? ret : ResultCode.SAR_SERVERPARSERESPONSEERR.value());
            LogUtils.e(TAG, "checkAppIDAndToken: failed to communicate with server, ret=", ret);

            return checkAppIDResponse;
        }

        checkAppIDResponse = new Gson().fromJson(mServerResponse, AuthAppResponse.class);
        // The reply carries a raw server number such as 5, and checkServerStatus turns it into a
        // ResultCode value before anything is compared.
        ret = checkServerStatus(checkAppIDResponse.getStatus());
        checkAppIDResponse.setStatus(ret);
        LogUtils.i(TAG, "checkAppIDAndToken: get server response= ", mServerResponse, ", ret=", ret);
        if (checkAppIDResponse.getStatus() == 0) {
            String serverAuthInfoID = makeServerAuthInfoID(addr, port,
                    appID, deviceID);
            // auth successful, keep the session ID for following encryption process
            updateSessionIDMap(serverAuthInfoID, checkAppIDResponse.getSessionID());
            LogUtils.i(TAG, "checkAppIDAndToken: set session id ", checkAppIDResponse.getSessionID(), " for ", serverAuthInfoID);
        }

        return checkAppIDResponse;
    }

    /**
     * Returns true at once, with no network traffic, when a session id is cached for this server,
     * app and device; otherwise it logs in and reports whether that succeeded.
     */
    public boolean isAppAuthenticated(String addr, int port,
                                       String appid, String appSecret, String deviceID) {
        // appAuthenticated if found session ID in the map
        String serverAuthInfoID = makeServerAuthInfoID(addr, port, appid, deviceID);
        if (!"".equals(getSessionID(serverAuthInfoID))) {
            return true;
        }

        // not found, make the authentication for the middleware
        AuthAppResponse checkAppIDResponse = checkAppIDAndToken(addr, port, appid, appSecret, deviceID);
        if (0 == checkAppIDResponse.getStatus()) {
            return true;
        } else {
            LogUtils.e(TAG, "Failed to auth in server: ", addr, "@", port, " for app: ", appid, "@", deviceID);
            return false;
        }
    }

    // make request, access server and parse server response
    public GenKeyResponse generateKey(ServerAuthInfo serverAuthInfo, String userIdentity, String keyReason) {
        LogUtils.i(TAG, "generateKey: begin");

        GenKeyRequest genkeyRequest = new GenKeyRequest(mCurrentVersion, OperationCode.GEN_KEY_MOD_OP, "'",
                userIdentity, keyReason);

        // The cast holds because cooperationProcess deserializes into the class of the object it
        // is given; on failure that same object comes back with only its status set.
        return (GenKeyResponse) cooperationProcess(serverAuthInfo, genkeyRequest, new GenKeyResponse());
    }

    public KeyBackupResponse backupKey(ServerAuthInfo serverAuthInfo, String userIdentity) {
        LogUtils.i(TAG, "backupKey: begin");

        // make request;
        KeyBackupRequest keyBackupRequest = new KeyBackupRequest(mCurrentVersion, OperationCode.KEY_BACKUP_MOD_OP,
                "", serverAuthInfo.getKeyID(), userIdentity);

        // Backup, signing, decryption and recovery all send the key id held by serverAuthInfo;
        // cooperationProcess adds the session id later.
        return (KeyBackupResponse) cooperationProcess(serverAuthInfo, keyBackupRequest, new KeyBackupResponse());
    }

    public SignDataResponse signData(ServerAuthInfo serverAuthInfo, String wrappedHash) {
        LogUtils.i(TAG, "signData: begin");

        SignDataRequest signDataRequest = new SignDataRequest(mCurrentVersion, OperationCode.SIGN_MOD_OP,
                "", serverAuthInfo.getKeyID(), wrappedHash);

        return (SignDataResponse) cooperationProcess(serverAuthInfo, signDataRequest, new SignDataResponse());
    }

    public DecryptResponse decrypt(ServerAuthInfo serverAuthInfo, String cipherHex) {
        LogUtils.i(TAG, "decrypt: begin");

        DecryptRequest decryptRequest = new DecryptRequest(mCurrentVersion, OperationCode.DECRYPT_MOD_OP,
                "", serverAuthInfo.getKeyID(), cipherHex);

        return (DecryptResponse) cooperationProcess(serverAuthInfo, decryptRequest, new DecryptResponse());
    }

    public KeyRecoveryResponse recovery(ServerAuthInfo serverAuthInfo) {
        LogUtils.i(TAG, "recovery: begin");

        KeyRecoveryRequest keyRecoveryRequest = new KeyRecoveryRequest(mCurrentVersion, OperationCode.KEY_RECOVERY_MOD_OP,
                "", serverAuthInfo.getKeyID(), false);

        // recovery and reset send the same operation number and differ only in the final flag:
        // false here, true in reset.
        return (KeyRecoveryResponse) cooperationProcess(serverAuthInfo, keyRecoveryRequest, new KeyRecoveryResponse());
    }

    public KeyRecoveryResponse reset(ServerAuthInfo serverAuthInfo) {
        LogUtils.i(TAG, "recovery: begin");

        KeyRecoveryRequest keyRecoveryRequest = new KeyRecoveryRequest(mCurrentVersion, OperationCode.KEY_RECOVERY_MOD_OP,
                "", serverAuthInfo.getKeyID(), true);

        return (KeyRecoveryResponse) cooperationProcess(serverAuthInfo, keyRecoveryRequest, new KeyRecoveryResponse());
    }

    // make cipher request data by the following steps:
    // 1. get current timestamp, randomkey;
    // 2. format request as <timestamp>||<randkey>||<actual-request>;
    // 3. encrypt above request with <server pubkey>
    // 4. pack 3 to <2-byte length>||<request type>||<cipher-request>
    public byte[] makeRequest(String request, byte[] randKey) {
        // A null or wrong-sized key returns null before anything is sent; both callers treat null
        // as a failed request.
        if ((null == randKey) || (16 != randKey.length)) {
            LogUtils.e(TAG, "makeRequest: response key should be 16 bytes length");
            return null;
        }

        // format request
        byte[] requestBytes = request.getBytes(Charset.forName("UTF-8"));
        // The frame is the plain request length plus a fixed 120 bytes: two length bytes, one type
        // byte, then the ciphertext from offset 3. A 100-byte request gives a 220-byte frame.
        int totalRequestBytesLen = requestBytes.length + 120;

        // total request length must fit in the 2-byte length header
        if (totalRequestBytesLen > ((1 << 16) - 1)) {
            // With the 120 fixed bytes, a request over 65,415 bytes is refused here.
            LogUtils.e(TAG, "makeRequest: request lengths ", totalRequestBytesLen,
                    " is larger than two bytes");
            return null;
        }

        // 4 bytes timestamp + 16 bytes randkey + request
        byte[] encrptedPlainText = new byte[4 + 16 + requestBytes.length];

        // pack timestamp||randkey||actual-request
        byte[] timestamp = new byte[4];
        // Only the low 32 bits of the millisecond clock are sent, most significant byte first; the
        // byte casts drop the higher bits.
        long systime = new Date().getTime();
        timestamp[0] = (byte) (systime >> 24);
        timestamp[1] = (byte) (systime >> 16);
        timestamp[2] = (byte) (systime >> 8);
        timestamp[3] = (byte) systime;

        // generate a strong random key every time
        mRandom.nextBytes(randKey);

        // The key was refilled in the caller's array, so the caller holds the key used by this
        // request; that is why randKey is an in/out parameter.
        System.arraycopy(timestamp, 0, encrptedPlainText, 0, 4);
        System.arraycopy(randKey,   0, encrptedPlainText, 4, 16);
        System.arraycopy(requestBytes, 0, encrptedPlainText, 20, requestBytes.length);

        // encrypt
        int ret = CoreLib.getInstance().ExtECCEncrypt(mPubKeyBlob, encrptedPlainText, mCipherBlob);
        // A non-OK native result returns null, the same as the size checks.
        if (ResultCode.SAR_OK.value() != ret) {
            LogUtils.e(TAG, "makeRequest: Failed to encrypt plain request");
            return null;
        }

        byte[] cipherBytes = mCipherBlob.toByteArray();
        byte[] retCipherBytes = new byte[totalRequestBytesLen];

        // length header excludes its own 2 bytes
        retCipherBytes[0] = (byte) ((totalRequestBytesLen - 2) >> 8);
        // Example: a 220-byte frame gets the header value 218, written as 0x00 then 0xDA.
        retCipherBytes[1] = (byte) (totalRequestBytesLen - 2);
        retCipherBytes[2] = (byte) 0;              // request type

        System.arraycopy(cipherBytes, 0, retCipherBytes, 3, cipherBytes.length);
        LogUtils.i(TAG, ConvertUtils.byteArrayToHexString(retCipherBytes));

        return retCipherBytes;
    }

    public Random getRandom() {
        return mRandom;
    }

    // decrypt response and check its json format
    private boolean isValidResponse(byte[] cipherResponse, byte[] responseKey) {
        // Rejects missing input before any native call; on false, mServerResponse stays as
        // cooperateWithServer cleared it.
        if ((null == cipherResponse) || (null == responseKey) || (16 != responseKey.length)) {
            LogUtils.e(TAG, "isValidResponse: cipher response or resonse key must be nonull, and length of responseKey must be 16 bytes");
            return false;
        }

        // The plain text is then read from the same array, so the native call is relied on to
        // decrypt in place; the final argument is passed through unchanged.
        int nRet = CoreLib.getInstance().SM3KDFDecrypt(cipherResponse, responseKey, 1);
        if (ResultCode.SAR_OK.value() != nRet) {
            LogUtils.e(TAG, "isValidResponse: failed to decrypt response message");
            return false;
        }

        String plainResponse = new String(cipherResponse);

        // validate json format of response
        try {
            // This only checks that the text is JSON; the parsed tree is discarded and the caller
            // deserializes the text again.
            mJsonParser.parse(plainResponse);
        } catch (Exception e) {
            LogUtils.e(TAG, "isValidResponse: invalid json format response");
            return false;
        }

        mServerResponse = plainResponse;

        return true;
    }

    /**
     * Returns the first reply that decrypts to JSON, whatever its mapped status, so an error
     * status from one server stops the loop. Login, request-building or transport failures move on
     * to the next server; if none answers, the status is SAR_SERVERNOTAVAILABLE, and a null or
     * empty list gives SAR_SERVERLISTEMPTY.
     */
    private BaseResponse cooperationProcess(ServerAuthInfo serverAuthInfo, BaseRequest baseRequest,
                                            BaseResponse baseResponse) {
        LogUtils.i(TAG, "cooperationProcess: begin");

        if (!reorderServerList(serverAuthInfo)) {
            LogUtils.e(TAG, "Failed to check server list and reorder");
            baseResponse.setStatus(ResultCode.SAR_SERVERLISTEMPTY.value());
            return baseResponse;
        }

        // iterator server list to get response from one of the servers
        List<ServerInfo> serverList = serverAuthInfo.getServerList();
        String appID = serverAuthInfo.getAppID();
        String appSecret = serverAuthInfo.getAppSecret();
        String deviceID = serverAuthInfo.getDeviceID();
        int ret;
        // One array serves all attempts: makeRequest refills it each time, so every server gets a
        // new key and isValidResponse uses the key of the last request sent.
        byte[] randKey = new byte[16];
        byte[] cipherPlainData;

        // generate a random key used to encrypt/decrypt in the communication with server
        mRandom.nextBytes(randKey);

        for (int i = 0; i < serverList.size(); i++) {
            ServerInfo serverInfo = serverList.get(i);
            String addr = serverInfo.getIP();
            int port = serverInfo.getPort();
            LogUtils.i(TAG, "try to communicate with server ", addr, "@", port);
            // May open a login connection first; a successful login caches the session id, so the
            // lookup below finds it.
            if (!isAppAuthenticated(addr, port, appID, appSecret, deviceID)) {
                LogUtils.e(TAG, "failed to authenticate with server ", addr, "@", port);
                continue;
            }

            // make request
            baseRequest.setSessionID(getSessionID(makeServerAuthInfoID(addr, port,
                    appID, deviceID)));
            // Serialized with the runtime class so subclass fields are included, after this
            // server's session id was set on the shared request object.
            String request = mGson.toJson(baseRequest, baseRequest.getClass());
            LogUtils.i(TAG, "request=", request);

            cipherPlainData = makeRequest(request, randKey);
            if (null == cipherPlainData) {
                LogUtils.e(TAG, "cooperationProcess: failed to make request");
                continue;
            }

            ret = ResultCode.SAR_OK.value();
            int tmpRet = cooperateWithServer(addr, port, cipherPlainData);
            if (ret == tmpRet &&
                    isValidResponse(mServerResponseBytes, randKey)) {
                // fromJson builds a new object of the passed object's class, which keeps the
                // caller's cast valid.
                baseResponse = mGson.fromJson(mServerResponse, baseResponse.getClass());
                ret = checkServerStatus(baseResponse.getStatus());
                baseResponse.setStatus(ret);
                if (NotAuthError == ret) {
                    // the server's session has ended: forget it, so the next request logs in again
                    mSessionIDMap.remove(makeServerAuthInfoID(addr, port, appID, deviceID));
                }
                LogUtils.i(TAG, "get server response= ", mServerResponse, ", ret=", ret);

                return baseResponse;
            }

            // try next server to cooperate
            LogUtils.e(TAG, "failed to cooperate with server ", addr, "@", port, ", ret=", tmpRet);
        }

        baseResponse.setStatus(ResultCode.SAR_SERVERNOTAVAILABLE.value()); // let caller to konw details

        return baseResponse;
    }

    // send the request to the server and read its response
    private int cooperateWithServer(String addr, int port, byte[] cipherResponse) {
        String serverIP = addr;
        int serverPort = port;
        int ret = ResultCode.SAR_SERVERCREATESOCKETERR.value();
        // Cleared so that a failure cannot leave the previous reply's text in place.
        mServerResponse = "";

        Socket s = null;
        OutputStream o = null;
        InputStream i = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(serverIP, serverPort), DEFAULT_CONNECT_TIMEOUT);
            // The read timeout applies to each blocking read below.
            s.setSoTimeout(DEFAULT_READ_TIMEOUT);

            ret = ResultCode.SAR_SERVERSENDERR.value();
            o = s.getOutputStream();
            o.write(cipherResponse);  // flush outputstream after request sent
            o.flush();
            ret = ResultCode.SAR_SERVERRECVERR.value();
            i = s.getInputStream();

            /**将字节数转换成int类型 Start **/
            byte[] messageLengthByte = new byte[2];
            // The reply starts with a two-byte big-endian body length.
            int readReturn = i.read(messageLengthByte);
            if (2 != readReturn) {
                LogUtils.e(TAG, "cooperateWithServer: failed to read 2 bytes length");
                return ret;
            }

            ret = ResultCode.SAR_SERVERPARSERESPONSEERR.value();
            int format_length = 0;
            int length = 0;
            // Example: the bytes 0x01 0x2C give 1 * 256 + 44 = 300; the & 0xff keeps bytes above
            // 0x7F positive.
            for (int idx = 0; idx < messageLengthByte.length; idx++) {
                format_length = messageLengthByte[idx] & 0xff;
                if (idx == 0) {
                    length += format_length * 256;
                } else {
                    length += format_length;
                }
            }

            // A zero-length reply is reported as SAR_SERVERPARSERESPONSEERR without reading a
            // body.
            if (2 == messageLengthByte.length && 0 == length) {
                LogUtils.e(TAG, "cooperateWithServer: response length is 0");
                return ret;
            }

            // alloc memory for nessary response data
            mServerResponseBytes = new byte[length];

            // loop all the block read, util we reach the total length
            int loopLength = length;
            int offset = 0;
            while (true) {
                // read may return fewer bytes than asked, so the loop advances offset and shrinks
                // the remainder; -1 means the server closed early.
                int tempLen = i.read(mServerResponseBytes, offset, loopLength);
                if (tempLen == -1) {
                    break;
                }

                loopLength -= tempLen;
                offset += tempLen;
                if (loopLength == 0) {
                    break;
                }
            }

            // validate result
            if (0 != loopLength) {
                LogUtils.e(TAG, "cooperateWithServer: failed to read ", mServerResponseBytes.length, " bytes response body");
                return ret;
            }

            ret = ResultCode.SAR_OK.value();
        } catch (Exception e) {
            LogUtils.e(TAG, "cooperateWithServer: failed to cooperate with server:", e);
            e.printStackTrace();
        } finally {
            // A close error overwrites ret, so even a complete exchange reports
            // SAR_SERVERRELEASESOCKETERR if closing fails.
            try {
                if (o != null)
                    o.close();
                if (i != null)
                    i.close();
                if (s != null)
                    s.close();
            } catch (Exception e) {
                ret = ResultCode.SAR_SERVERRELEASESOCKETERR.value();
            }
        }

        return ret;
    }

    /**
     * Moves each server that has a cached session to the front of the list from getServerList, in
     * place. Example: [A, B, C] with sessions for B and C becomes [B, A, C] at i=1, then [C, B, A]
     * at i=2, so the last such server in the old order ends up first. Returns false only for a
     * null or empty list.
     */
    private boolean reorderServerList(ServerAuthInfo serverAuthInfo) {
        LogUtils.i(TAG, "ReorderServerList: begin");

        List<ServerInfo> serverList = serverAuthInfo.getServerList();

        if (null == serverList || 0 == serverList.size()) {
            LogUtils.e(TAG, "ReorderServerList: server list is empty");
            return false;
        }

        int serverCount = serverList.size();
        String appID = serverAuthInfo.getAppID();
        String deviceID = serverAuthInfo.getDeviceID();

        LogUtils.i(TAG, "reorder server list");

        for (int i = 0; i < serverCount; i++) {
            ServerInfo serverInfo = serverList.get(i);
            String addr = serverInfo.getIP();
            int port = serverInfo.getPort();

            // make the server with a session id in mSessionIDMap the first choice for communcaiton
            String serverAuthInfoID = makeServerAuthInfoID(serverInfo.getIP(), serverInfo.getPort(),
                    appID, deviceID);
            if (!"".equals(getSessionID(serverAuthInfoID))) {
                // get better server
                if (i > 0) {
                    LogUtils.i(TAG, " move server ", addr, ":", port, " as first choice");
                    // remove by postion and insert by postion again
                    serverList.remove(i);
                    serverList.add(0, serverInfo);
                }
            }
        }

        LogUtils.i(TAG, "ReorderServerList: complete");

        return true;
    }

    /**
     * Maps server status numbers 0 to 11 onto ResultCode values; any other number, negatives
     * included, becomes SAR_SERVERUNKNOWNERROR.
     */
    private static int checkServerStatus(int status) {
        int ret;

        switch (status) {
            case 0:
                ret = ResultCode.SAR_OK.value();
                break;
            case 1:
                ret = ResultCode.SAR_SERVERPARAMMISSING.value();
                break;
            case 2:
                ret = ResultCode.SAR_SERVERFAILEDSPECIFIED.value();
                break;
            case 3:
                ret = ResultCode.SAR_SERVERITEMNOTFOUND.value();
                break;
            case 4:
                ret = ResultCode.SAR_SERVERNOMORESERVICE.value();
                break;
            case 5:
                ret = ResultCode.SAR_SERVERNOLOGINAUTH.value();
                break;
            case 6:
                ret = ResultCode.SAR_SERVERDBERROR.value();
                break;
            case 7:
                ret = ResultCode.SAR_SERVERITEMEXISTS.value();
                break;
            case 8:
                ret = ResultCode.SAR_SERVERVERSIONERROR.value();
                break;
            case 9:
                ret = ResultCode.SAR_SERVEROPCODEERROR.value();
                break;
            case 10:
                ret = ResultCode.SAR_SERVERKEYHANGUP.value();
                break;
            case 11:
                ret = ResultCode.SAR_SERVERTEMPUNAVAIL.value();
                break;
            default:
                ret = ResultCode.SAR_SERVERUNKNOWNERROR.value();
                break;
        }

        return ret;
    }

    /**
     * Takes milliseconds and applies to connections opened after the call, login connections
     * included.
     */
    public void setServerConnectTimeout(int timeout) {
        DEFAULT_CONNECT_TIMEOUT = timeout;
    }

    public int getServerConnectTimeout() {
        return DEFAULT_CONNECT_TIMEOUT;
    }

    /**
     * Also in milliseconds; the new value reaches setSoTimeout on the next connection.
     */
    public void setServerReadTimeout(int timeout) {
        DEFAULT_READ_TIMEOUT = timeout;
    }

    public int getServerReadTimeout() {
        return DEFAULT_READ_TIMEOUT;
    }
}
