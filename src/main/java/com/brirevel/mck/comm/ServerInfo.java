/*
 * Mutable holder of one key server's address and port; the no-argument form starts with an empty
 * IP and port 0.
 */
package com.brirevel.mck.comm;

/**
 * One key server: IP address and port.
 */
public class ServerInfo {
    private String mIP = "";
    private int mPort;

    public ServerInfo() {
    }

    public ServerInfo(String ip, int port) {
        mIP = ip;
        mPort = port;
    }

    public String getIP() {
        return mIP;
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }
}
