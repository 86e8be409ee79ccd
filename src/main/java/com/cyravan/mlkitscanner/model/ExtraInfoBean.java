/*
 * Plain holder whose public fields Gson writes as the JSON of a token's extra info.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The user's details, serialised and encrypted into a token's extra info.
 */
public class ExtraInfoBean {
    public String device;
    public String email;
    public String name;
    public String id;
    public String phone;

    public String getPhone() {
        return phone;
    }
}
