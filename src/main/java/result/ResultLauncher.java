/*
 * The headless fragment is looked up by tag and added only when missing, so one fragment per
 * Activity serves every launch. Each launch takes a new request code and stores its callback under
 * that code. The fragment's onActivityResult then finds the callback, removes it and calls it.
 * Callbacks live only in that fragment instance's memory.
 */
package result;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts an Intent for a result from an Activity and hands the result to a callback, through a
 * headless Fragment added to that Activity.
 */
public class ResultLauncher {
    private static final String TAG = "result.ResultLauncher";
    private final Activity mActivity;

    public ResultLauncher(Activity activity) {
        mActivity = activity;
    }

    public void launch(Intent intent, ResultCallback callback) {
        FragmentManager manager = mActivity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            manager.beginTransaction().add(fragment, TAG).commit();
            // commit() only schedules the add, and running the pending transaction here attaches
            // the fragment before startActivityForResult is called on it.
            manager.executePendingTransactions();
        }
        fragment.launch(intent, callback);
    }

    public static class ResultFragment extends Fragment {
        private final SparseArray<ResultCallback> mCallbacks = new SparseArray<>();
        private int mNextRequestCode = 1;

        void launch(Intent intent, ResultCallback callback) {
            // Keeps codes in 0..65535. The counter wraps after that, so the 65536th call yields 0
            // and the next yields 1 again.
            int requestCode = mNextRequestCode++ & 0xffff;
            mCallbacks.put(requestCode, callback);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultCallback callback = mCallbacks.get(requestCode);
            // Removing the entry makes each callback fire at most once. A result whose code has no
            // entry is dropped.
            mCallbacks.remove(requestCode);
            if (callback != null) {
                callback.onActivityResult(resultCode, data);
            }
        }
    }
}
