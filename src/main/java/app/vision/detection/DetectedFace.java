/*
 * Wraps a single Rect. The constructor stores the caller's reference and getRect returns that same
 * object, so a change to it shows through.
 */
package app.vision.detection;

import android.graphics.Rect;

/**
 * A face found by FaceDetector, in the pixels of the bitmap it was found in.
 */
public class DetectedFace {

    private final Rect rect;

    public DetectedFace(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
