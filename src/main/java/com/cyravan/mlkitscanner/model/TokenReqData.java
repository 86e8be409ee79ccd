/*
 * Immutable request body that Gson writes as a JSON object with keys type and token.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The JSON body of POST /qr-token/v1/tokens/{id}.
 */
public class TokenReqData {
    private final int type;
    private final String token;

    public TokenReqData(int type, String token) {
        this.type = type;
        this.token = token;
    }
}
