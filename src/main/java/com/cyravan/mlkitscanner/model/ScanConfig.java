/*
 * Serializable scan-page settings carrying the resource IDs of the page's open and exit
 * animations; the Builder only hands out a new default config.
 */
package com.cyravan.mlkitscanner.model;

import com.cyravan.mlkitscanner.R;

import java.io.Serializable;

/**
 * Settings of the scan page; it travels to the page as an Intent extra.
 */
public class ScanConfig implements Serializable {
    /**
     * Resource IDs are plain ints, so they travel with the object when it is passed in an Intent.
     */
    private final int activityOpenAnime = R.anim.mn_scan_activity_bottom_in;
    private final int activityExitAnime = R.anim.mn_scan_activity_bottom_out;

    public int getActivityOpenAnime() {
        return activityOpenAnime;
    }

    public int getActivityExitAnime() {
        return activityExitAnime;
    }

    public static class Builder {
        private final ScanConfig config = new ScanConfig();

        public ScanConfig builder() {
            return config;
        }
    }
}
