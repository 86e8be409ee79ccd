package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Sm2;

import static standin.Sm2.N;

/**
 * Stand-in for the phone shield's key server, which cannot be had here: a TCP server on 127.0.0.1
 * that reads ServerCooperation's requests (2-byte length, type byte, SM2 ciphertext under the
 * server key of timestamp || 16-byte response key || JSON), answers with a 2-byte length and the
 * JSON XORed with the SM3 KDF of the response key, and keeps each key ID's server part d2, the
 * client's backed-up randoms and public keys, and the uploaded public key.
 * Ops: 21 app check, 16 co-op key generation, 17 co-op signature, 18 co-op decryption,
 * 35 key recovery / reset info, 36 random backup, 38 public-key upload.
 * Statuses: 0 ok, 2 bad app secret, 3 unknown key ID, 5 no session, 9 unknown op.
 * Its key pair is one per JVM; start() sets the setting "mck.server.pubkey" to its public key.
 */
public final class KeyServer implements AutoCloseable {
    public static final String DEFAULT_APP_ID = "demo";
    public static final String DEFAULT_APP_SECRET = "demo-secret";
    private static final String KEY_PROPERTY = "standin.keyserver.key";
    private static final BigInteger KEY;
    private static KeyServer shared;

    static {
        String hex = System.getProperty(KEY_PROPERTY);
        KEY = hex != null ? new BigInteger(hex, 16) : Sm2.randomScalar();
        System.setProperty(KEY_PROPERTY, KEY.toString(16));
        System.setProperty("mck.server.pubkey", Hex.toHexString(Sm2.encode(Sm2.multiplyG(KEY))));
    }

    static final class KeyRecord {
        BigInteger d2;
        String clientPubKey;
        String pubKey;
        String random;
        String uploaded;
    }

    private final Gson gson = new Gson();
    private final ServerSocket socket;
    private final String appID;
    private final String appSecret;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, KeyRecord> keys = new ConcurrentHashMap<>();

    public KeyServer(int port, String appID, String appSecret) throws IOException {
        this.appID = appID;
        this.appSecret = appSecret;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "key-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The JVM's one key server with the default app, started on the given port (0: any) at the first call. */
    public static synchronized KeyServer shared(int port) throws IOException {
        if (shared == null) {
            shared = new KeyServer(port, DEFAULT_APP_ID, DEFAULT_APP_SECRET);
        }
        return shared;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The public key held for a key ID: the uploaded one, else the one made at generation; null if unknown. */
    public ECPoint publicKeyOf(String keyID) {
        KeyRecord record = keys.get(keyID);
        if (record == null) {
            return null;
        }
        return record.uploaded != null ? Sm2.decode(Base64.getUrlDecoder().decode(record.uploaded))
                : Sm2.decode(Hex.decode(record.pubKey));
    }

    /** Forgets every session, as a server does when its sessions time out. */
    public void expireSessions() {
        sessions.clear();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client);
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("key server: " + e);
                }
            }
        }
    }

    private void handle(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] request = new byte[in.readUnsignedShort()];
        in.readFully(request);
        byte[] plain = Sm2.decrypt(KEY, Arrays.copyOfRange(request, 1, request.length));
        byte[] responseKey = Arrays.copyOfRange(plain, 4, 20);
        JsonObject json = gson.fromJson(new String(plain, 20, plain.length - 20, "UTF-8"), JsonObject.class);
        byte[] body = gson.toJson(answer(json)).getBytes("UTF-8");
        byte[] t = Sm2.kdf(responseKey, body.length);
        for (int i = 0; i < body.length; i++) {
            body[i] ^= t[i];
        }
        OutputStream out = client.getOutputStream();
        out.write(new byte[]{(byte) (body.length >> 8), (byte) body.length});
        out.write(body);
        out.flush();
    }

    private JsonObject answer(JsonObject request) {
        JsonObject response = new JsonObject();
        int op = request.get("op").getAsInt();
        if (op == 21) {
            if (!appID.equals(text(request, "a")) || !appSecret.equals(text(request, "tk"))) {
                return status(response, 2);
            }
            String session = Hex.toHexString(Sm2.bytes32(Sm2.randomScalar())).substring(0, 32);
            sessions.put(session, appID);
            response.addProperty("sn", session);
            return status(response, 0);
        }
        if (!sessions.containsKey(text(request, "sn"))) {
            return status(response, 5);
        }
        if (op == 16) {
            KeyRecord record = new KeyRecord();
            record.d2 = Sm2.randomScalar();
            record.clientPubKey = text(request, "cp");
            record.random = text(request, "r");
            ECPoint p = Sm2.decode(Hex.decode(record.clientPubKey)).multiply(record.d2.modInverse(N))
                    .subtract(Sm2.CURVE.getG());
            record.pubKey = Hex.toHexString(Sm2.encode(p));
            String keyID = Hex.toHexString(Sm2.bytes32(Sm2.randomScalar())).substring(0, 32);
            keys.put(keyID, record);
            response.addProperty("id", keyID);
            response.addProperty("p", record.pubKey);
            return status(response, 0);
        }
        KeyRecord record = keys.get(text(request, "id"));
        if (record == null) {
            return status(response, op == 17 || op == 18 || op == 35 || op == 36 || op == 38 ? 3 : 9);
        }
        switch (op) {
            case 17: {
                byte[] q = Hex.decode(text(request, "q"));
                ECPoint q1 = Sm2.decode(Arrays.copyOf(q, 64));
                BigInteger e = Sm2.integer(q, 64, 32);
                BigInteger r;
                BigInteger k2;
                BigInteger k3;
                do {
                    k2 = Sm2.randomScalar();
                    k3 = Sm2.randomScalar();
                    ECPoint point = q1.multiply(k3).add(Sm2.CURVE.getG().multiply(k2)).normalize();
                    r = e.add(point.getAffineXCoord().toBigInteger()).mod(N);
                } while (r.signum() == 0);
                BigInteger s2 = record.d2.multiply(k3).mod(N);
                BigInteger s3 = record.d2.multiply(r.add(k2)).mod(N);
                response.addProperty("t", Hex.toHexString(Sm2.concat(Sm2.bytes32(r), Sm2.bytes32(s2), Sm2.bytes32(s3))));
                return status(response, 0);
            }
            case 18: {
                ECPoint t = Sm2.decode(Hex.decode(text(request, "y"))).multiply(record.d2.modInverse(N));
                response.addProperty("z", Hex.toHexString(Sm2.encode(t)));
                return status(response, 0);
            }
            case 35: {
                boolean reset = request.get("t").getAsInt() == 1;
                JsonObject key = new JsonObject();
                key.addProperty("id", text(request, "id"));
                key.addProperty("p", record.pubKey);
                key.addProperty("r", reset ? record.random : record.random.substring(0, 128));
                key.addProperty("cp", record.clientPubKey);
                response.add("key", key);
                return status(response, 0);
            }
            case 36: {
                record.random = text(request, "r") + record.random.substring(128);
                return status(response, 0);
            }
            case 38: {
                record.uploaded = text(request, "pub");
                return status(response, 0);
            }
            default:
                return status(response, 9);
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static JsonObject status(JsonObject response, int status) {
        response.addProperty("s", status);
        return response;
    }
}
