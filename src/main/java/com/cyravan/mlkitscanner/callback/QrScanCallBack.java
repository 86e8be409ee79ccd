/*
 * Scan outcome callback whose three methods do nothing until a subclass overrides them.
 */
package com.cyravan.mlkitscanner.callback;

public abstract class QrScanCallBack {
    public void onSuccess(String tokenResponse) {

    }

    public void onCancel() {

    }

    public void onFail(String error) {

    }
}
