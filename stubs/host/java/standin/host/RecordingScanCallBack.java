package standin.host;

import android.os.Looper;

import com.cyravan.mlkitscanner.callback.QrScanCallBack;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's scan callback that records each call as "onSuccess <body>", "onFail <text>" or
 * "onCancel"; await runs the main looper (where Retrofit answers) until a call came.
 */
public class RecordingScanCallBack extends QrScanCallBack {
    public final List<String> results = new ArrayList<>();

    @Override
    public void onSuccess(String tokenResponse) {
        results.add("onSuccess " + tokenResponse);
    }

    @Override
    public void onFail(String error) {
        results.add("onFail " + error);
    }

    @Override
    public void onCancel() {
        results.add("onCancel");
    }

    public List<String> await(long timeoutMillis) throws InterruptedException {
        awaitAny(results, timeoutMillis);
        return results;
    }

    /** Runs the main looper until the list holds an entry or the timeout passes. */
    public static void awaitAny(List<?> list, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
