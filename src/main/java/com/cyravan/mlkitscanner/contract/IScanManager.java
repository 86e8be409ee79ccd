/*
 * Contract for the scan entry point: starting a scan with or without a ScanConfig, passing a scan
 * result and its callback on for processing, closing the scan page, opening the album, switching
 * the scan light and reporting a version string.
 */
package com.cyravan.mlkitscanner.contract;

import android.app.Activity;

import com.cyravan.mlkitscanner.callback.QrScanCallBack;
import com.cyravan.mlkitscanner.model.ScanConfig;
import com.cyravan.mlkitscanner.model.ScanResultModel;

public interface IScanManager {

    void closeScanLight();


    void closeScanPage();

    boolean isLightOn();

    void openAlbumPage();

    void openScanLight();


    void setScanResult(ScanResultModel result, QrScanCallBack callBack);


    void startScan(Activity activity, QrScanCallBack scanCallBack);

    void startScan(Activity activity, ScanConfig scanConfig, QrScanCallBack scanCallback);


    String getVersion();


}
