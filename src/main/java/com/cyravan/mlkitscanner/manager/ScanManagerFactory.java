/*
 * Returns the single QrScanManager and reconfigures it through setParams on every call;
 * synchronized keeps concurrent callers from interleaving. A ScanException from setParams is only
 * printed and the manager is returned anyway, so the return value does not show whether
 * configuration succeeded.
 */
package com.cyravan.mlkitscanner.manager;

import android.content.Context;

import com.cyravan.mlkitscanner.contract.IScanManager;
import com.cyravan.mlkitscanner.exception.ScanException;
import com.cyravan.mlkitscanner.model.MCKInfo;
import com.cyravan.mlkitscanner.model.SignParams;

public class ScanManagerFactory {
    private static QrScanManager instance;

    public static synchronized IScanManager getInstance(Context context, String serverUrl, MCKInfo mckServerInfo, SignParams params) {
        if (instance == null) {
            instance = QrScanManager.getInstance();
        }
        try {
            instance.setParams(context, serverUrl, mckServerInfo, params);
        } catch (ScanException e) {
            e.printStackTrace();
        }
        return instance;
    }

    private static boolean compareStrings(String str1, String str2) {
        return str1.hashCode() == str2.hashCode();
    }

}
