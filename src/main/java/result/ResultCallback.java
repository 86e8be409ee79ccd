/*
 * Receives a finished page's result code and data; the request code is not passed on.
 */
package result;

import android.content.Intent;

public interface ResultCallback {
    /**
     * The launched page's result code and data.
     */
    void onActivityResult(int resultCode, Intent data);
}
