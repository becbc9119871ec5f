// Stands in for OpenCV's Android loader org.opencv.android.OpenCVLoader (not in the served
// org.bytedeco OpenCV): initDebug loads the served package's natives, and there is no OpenCV
// Manager to connect to asynchronously.
package org.opencv.android;

import android.content.Context;

import org.bytedeco.javacpp.Loader;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The callback runs at once on the calling thread, before initAsync returns, rather than
     * later.
     */
    public static void initAsync(String version, Context context, BaseLoaderCallback callback) {
        // No manager here: report OpenCV's INIT_FAILED status.
        callback.onManagerConnected(0xff);
    }
}
