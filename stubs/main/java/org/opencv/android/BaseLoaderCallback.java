// Stands in for OpenCV's Android loader callback org.opencv.android.BaseLoaderCallback (not in
// the served org.bytedeco OpenCV): status 0 is success, anything else is logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback {

    public BaseLoaderCallback(Context appContext) {
    }

    public void onManagerConnected(int status) {
        if (status != 0) {
            Log.e("OpenCVLoader", "OpenCV loading failed, status " + status);
        }
    }
}
