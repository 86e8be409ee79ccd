package standin.host;

import com.example.H5PlusPlugin.SignLoginPlugin;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

/**
 * Stand-in for the DCloud (H5+) runtime's part in a call: it creates the plug-in as the runtime
 * does (application context filled, onStart), calls a method by name with the page's JSON
 * argument array, and collects each callback as "OK <message>" or "ERROR <message>", running the
 * main looper until one arrives or the timeout passes.
 */
public final class H5Runtime {
    private H5Runtime() {
    }

    public static List<String> call(String method, String jsonArguments, long timeoutMillis) throws Exception {
        SignLoginPlugin plugin = new SignLoginPlugin();
        plugin.mApplicationContext = RuntimeEnvironment.getApplication();
        plugin.onStart(plugin.mApplicationContext, null, new String[]{"SignLoginPlugin"});
        List<String> callbacks = new ArrayList<>();
        IWebview webview = (callbackId, message, status, keepCallback) ->
                callbacks.add((status == JSUtil.OK ? "OK " : "ERROR ") + message);
        SignLoginPlugin.class.getMethod(method, IWebview.class, JSONArray.class)
                .invoke(plugin, webview, new JSONArray(jsonArguments));
        RecordingScanCallBack.awaitAny(callbacks, timeoutMillis);
        return callbacks;
    }
}
