/*
 * Sends a message to Android's debug log under the tag LogUtil.
 */
package app.core.common.log;

import android.util.Log;

public class LogUtil {
    public static void log(String msg) {
        Log.d("LogUtil", msg);
    }
}
