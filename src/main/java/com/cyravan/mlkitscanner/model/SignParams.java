/*
 * Read-only holder that Gson fills with the user's device ID, email, name, user ID and phone;
 * fields keep their JSON names.
 */
package com.cyravan.mlkitscanner.model;

/**
 * The user's details that a token carries as its encrypted extra info.
 */
public class SignParams {
    private String deviceId;
    private String email;
    private String userName;
    private String userId;
    private String phone;

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPhone() {
        return phone;
    }
}
