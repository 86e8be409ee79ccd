/*
 * Serves POST requests under /qr-token/v1/tokens/ on the loopback address. The token's second and
 * third dot-separated parts are the URL-safe Base64 key ID and data, and the fourth is an SM2
 * signature over that data, checked against the key KeyServer returns for the ID. A verified token
 * is kept for getLastToken, and its data is returned as JSON. Other methods or an empty ID get
 * 404, and any RuntimeException gets 400.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.Sm2;

/**
 * Stand-in for the login server behind serverUrl, which cannot be had here: POST
 * /qr-token/v1/tokens/{id} with {"type":1,"token":"EQ.keyID.data.signature"} checks the token's
 * SM2 signature under the public key that the key server holds for its key ID and answers 200 with
 * {"id":...,"status":"confirmed","data":...}; 400 for a malformed body, 401 for a signature that does
 * not verify.
 */
public final class LoginServer implements AutoCloseable {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final KeyServer keyServer;
    private volatile String lastToken;

    public LoginServer(int port, KeyServer keyServer) throws IOException {
        this.keyServer = keyServer;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/qr-token/v1/tokens/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The token of the last request that verified. */
    public String getLastToken() {
        return lastToken;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String id = exchange.getRequestURI().getPath().substring("/qr-token/v1/tokens/".length());
            if (!"POST".equals(exchange.getRequestMethod()) || id.isEmpty()) {
                reply(exchange, 404, "{}");
                return;
            }
            JsonObject body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    JsonObject.class);
            String token = body.get("token").getAsString();
            String[] parts = token.split("\\.");
            Base64.Decoder decoder = Base64.getUrlDecoder();
            if (parts.length != 4 || !"EQ".equals(parts[0])) {
                reply(exchange, 400, "{\"error\":\"malformed token\"}");
                return;
            }
            String keyID = new String(decoder.decode(parts[1]), StandardCharsets.UTF_8);
            byte[] data = decoder.decode(parts[2]);
            ECPoint publicKey = keyServer.publicKeyOf(keyID);
            SM2Signer verifier = new SM2Signer();
            if (publicKey != null) {
                verifier.init(false, new ECPublicKeyParameters(publicKey, Sm2.DOMAIN));
                verifier.update(data, 0, data.length);
            }
            if (publicKey == null || !verifier.verifySignature(decoder.decode(parts[3]))) {
                reply(exchange, 401, "{\"error\":\"signature does not verify\"}");
                return;
            }
            lastToken = token;
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("status", "confirmed");
            answer.add("data", gson.fromJson(new String(data, StandardCharsets.UTF_8), JsonObject.class));
            reply(exchange, 200, gson.toJson(answer));
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"malformed request\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
