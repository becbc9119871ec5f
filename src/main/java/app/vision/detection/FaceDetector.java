/*
 * Loads a frontal-face cascade from the app's assets once, when the detector is built, and then
 * runs it on bitmaps, turning each hit into a DetectedFace. The constructor copies the asset into
 * a temporary file and builds the classifier from that path. It then deletes the file and throws
 * IOException if the classifier came up empty. detect converts the bitmap to a grayscale Mat, runs
 * multi-scale detection, maps each OpenCV rectangle to an Android Rect and releases its three
 * native Mats before it returns.
 */
package app.vision.detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Finds frontal faces with OpenCV's LBP cascade, read from the app's assets.
 */
public class FaceDetector {

    private static final String CASCADE = "lbpcascade_frontalface.xml";

    private final CascadeClassifier classifier;

    public FaceDetector(AssetManager assets) throws IOException {
        // CascadeClassifier reads only files, so the asset is copied out first.
        File file = File.createTempFile("cascade", ".xml");
        // Streams the asset out in 4 KB chunks. Both streams are closed before the classifier
        // reads the file.
        try (InputStream in = assets.open(CASCADE); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        classifier = new CascadeClassifier(file.getAbsolutePath());
        // The file is deleted before the empty check, so it is removed whether loading worked or
        // not.
        file.delete();
        if (classifier.empty()) {
            throw new IOException("cannot load " + CASCADE);
        }
    }

    /**
     * Returns the faces at least minSize pixels wide, in the bitmap's pixels.
     */
    public Vector<DetectedFace> detect(Bitmap bitmap, int minSize) {
        Mat rgba = new Mat();
        Mat gray = new Mat();
        MatOfRect found = new MatOfRect();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        // The scale step is 1.1 and a hit needs 3 neighbours. The empty max Size leaves no upper
        // bound, so minSize is the only size limit.
        classifier.detectMultiScale(gray, found, 1.1, 3, 0, new Size(minSize, minSize), new Size());
        Vector<DetectedFace> faces = new Vector<DetectedFace>();
        for (org.opencv.core.Rect r : found.toArray()) {
            // OpenCV's Rect is x, y, width, height, while Android's takes left, top, right,
            // bottom. A hit at (10, 20) sized 30x40 becomes Rect(10, 20, 40, 60).
            faces.add(new DetectedFace(new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
        }
        rgba.release();
        gray.release();
        found.release();
        return faces;
    }
}
