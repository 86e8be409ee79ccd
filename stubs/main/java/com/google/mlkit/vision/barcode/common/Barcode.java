package com.google.mlkit.vision.barcode.common;

/**
 * Stand-in for ML Kit's barcode (not on Maven Central): the decoded text of one code, which the
 * scan page fills from ZXing.
 */
public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
