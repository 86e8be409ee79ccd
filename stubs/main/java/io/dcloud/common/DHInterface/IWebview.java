package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud (H5+) runtime's webview, which cannot be had here: it only receives the
 * callbacks that JSUtil.execCallback hands it.
 */
public interface IWebview {
    void onCallback(String callbackId, String message, int status, boolean keepCallback);
}
