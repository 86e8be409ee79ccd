/*
 * Receives a Bitmap together with the list of ML Kit barcodes reported for it.
 */
package com.cyravan.mlkitscanner.callback;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

public interface OnCameraAnalyserCallback {
    void onSuccess(Bitmap bitmap, List<Barcode> barcodes);
}
