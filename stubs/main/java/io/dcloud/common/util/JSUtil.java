package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

/**
 * Stand-in for the DCloud (H5+) runtime's callback helper: it hands each callback to the webview.
 */
public final class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    private JSUtil() {
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        // In the DCloud runtime this sends the result to the page's JavaScript callback; here it
        // only calls onCallback.
        webview.onCallback(callbackId, message, status, keepCallback);
    }
}
