// Stands in for the effect SDK's AR scene controls. The SDK's face detection is not rebuilt: the
// callback is only kept, and a run or test plays the detection by calling it.
package com.meicam.effect.sdk;

import android.graphics.RectF;

import java.util.List;

public class NvsARSceneManipulate {

    public interface NvsARSceneManipulateCallback {
        void notifyCustomAvatarRealtimeResourcesPreloaded(boolean success);

        void notifyDetectionTimeCost(float detectionTimeCost);

        void notifyFaceBoundingRect(List<NvsFaceBoundingRectInfo> boundingRectInfos);

        void notifyFaceFeatureInfos(List<NvsFaceFeatureInfo> faceFeatureInfos);

        void notifyTotalTimeCost(float totalTimeCost);
    }

    public static class NvsFaceBoundingRectInfo {
        // In the SDK's normalised coordinates, -1 to 1 on each axis.
        public RectF faceBoundingRect = new RectF();
    }

    public static class NvsFaceFeatureInfo {
    }

    public NvsARSceneManipulateCallback callback;

    public void setDetectionMode(int mode) {
    }

    public void setARSceneCallback(NvsARSceneManipulateCallback callback) {
        this.callback = callback;
    }
}
