package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the DCloud (H5+) runtime's plug-in base class: the host fills mApplicationContext
 * before it calls a plug-in method, and calls onStart when the plug-in is loaded.
 */
public abstract class StandardFeature {
    public Context mApplicationContext;

    public void onStart(Context context, Bundle savedInstanceState, String[] pluginNames) {
    }
}
