/*
 * Callback that receives a custom View so the implementer can bind it.
 */
package com.cyravan.mlkitscanner.callback;

import android.view.View;

public interface CustomViewBindCallback {
    void onBindView(View customView);
}
