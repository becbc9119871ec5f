/*
 * Finds and follows one face in camera preview frames and reports its box in screen pixels. A tap
 * handed to startTracking becomes a square box in preview pixels. Each frame from onFrame is
 * turned into grayscale on one worker thread, where a KCF tracker is started from that box, then
 * updated frame by frame, and its box is mapped back to the screen by rotateRect and passed to the
 * listener. If the tracker loses the face, ORB features saved when it started are matched against
 * the whole frame to place a new box. Separately, detectFaces and toScreenRects choose one face
 * among detector or AR-scene rectangles through mergeFaceRects. setScreenSize should come before
 * setCameraConfig, since updateScale reads the screen size.
 */
package app.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Rect2d;
import org.opencv.core.Scalar;

import com.meicam.effect.sdk.NvsARSceneManipulate;

import app.vision.detection.DetectedFace;
import app.vision.detection.FaceDetector;

import app.storage.DeviceOrientation;
import app.storage.ToastUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;
import org.opencv.tracking.TrackerKCF;
import org.opencv.tracking.TrackerKCF_Params;

/**
 * 人脸检测跟踪实现类
 * 使用传统人脸检测方案
 */

public class FaceTracker {

    /**
     * Preview size in camera pixels, set by setCameraConfig. The gray frame has previewHeight rows
     * and previewWidth columns.
     */
    public float previewWidth = 1080;
    public float previewHeight = 1920;

    /**
     * aspectRatio is the preview's longer side over its shorter side, and the crop offsets are
     * derived from it in updateScale.
     */
    public float aspectRatio;
    /**
     * Preview pixels cut off on the left and top when the scaled preview covers the screen.
     * startTracking adds them and rotateRect takes them away again.
     */
    public int offsetX;
    public int offsetY;
    public int cropOffsetX;
    public int cropOffsetY;
    /**
     * Set by toScreenRects when exactly two faces lie close side by side; reset on each call.
     */
    public boolean dualFace = false;

    /**
     * Screen pixels per preview pixel. It stays 0 until updateScale runs, so setCameraConfig must
     * come before startTracking or rotateRect.
     */
    public float scale;
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Last face chosen by mergeFaceRects. It is overwritten in place and is the reference for the
     * next choice.
     */
    public RectF faceRect = new RectF();
    public Context context;
    public static FaceTracker instance;

    /**
     * Worker's private copy of the latest frame, reallocated when the frame length changes.
     */
    public byte[] frameBuffer = null;
    /**
     * One worker thread runs every frame task and tracker swap in the order submitted, so tracker,
     * roiMat and the reference features are used on that thread.
     */
    public ExecutorService executor;

    // 计算预览图缩放用
    public float screenWidth = 1080, screenHeight = 1920;

    /**
     * When true, the next tracking frame initializes the tracker from trackingBox instead of
     * updating it. That frame clears it.
     */
    public boolean ready = true; // 我们是否准备好了
    public boolean tracking = false; // 我们是否正在追逐一个脸
    /**
     * Read only while not tracking: the next frame then calls onTrackingLost once and clears it.
     */
    public boolean pendingReset = false;

    /**
     * Box to start tracking from, in preview pixels. The object is also the lock between the
     * caller of startTracking and the worker.
     */
    public Rect2d trackingBox = new Rect2d();

    /**
     * ORB keypoints and descriptors of the box region at the last initialization. The keypoints
     * are in region coordinates, not frame coordinates. Both are created in the loader callback
     * and stay null until OpenCV has loaded.
     */
    public MatOfKeyPoint referenceKeypoints;
    public Mat referenceDescriptors;

    /**
     * Made in the loader callback. If loading the cascade throws, it stays null.
     */
    public static FaceDetector cascade;
    public TrackerKCF tracker;

    /**
     * Region of the gray frame used for the reference features. It is kept until the next
     * initialization releases it.
     */
    public Mat roiMat;
    /**
     * The one list handed to every listener call. It is cleared and refilled under its own lock,
     * so a listener that keeps the faces must copy them.
     */
    public ArrayList<RectF> faceRects = new ArrayList<RectF>();
    public TrackerListener listener = null;


    /**
     * Returns the shared tracker, creating it on the first call.
     */
    public static FaceTracker getInstance(Context context) {
        // Only the first caller's context is kept until release(); later contexts are ignored.
        if (instance == null) {
            instance = new FaceTracker(context);
        }
        return instance;
    }

    /**
     * Keeps the context, builds the OpenCV loader callback, loads OpenCV, then starts the worker.
     * When the library is packaged, the callback runs inside this constructor, before executor
     * exists.
     */
    public FaceTracker(Context ctx) {
        context = ctx;
        // loaderCallback is made once context is set, so its base callback gets the context, and
        // before initOpenCv uses it.
        loaderCallback = new BaseLoaderCallback(context) {
            @Override
            public void onManagerConnected(int status) {
                // Status 0 is the loader's success code. The reference feature containers and the
                // cascade are created only in this case.
                switch (status) {
                    case 0: {
                        ToastUtil.printLog("-------------OpenCV initDebug success!--------------");
                        referenceKeypoints = new MatOfKeyPoint();
                        referenceDescriptors = new Mat();
                        try {
                            // load cascade file from application resources
                            cascade = new FaceDetector(FaceTracker.this.context.getAssets());

                        } catch (Exception e) {
                            // Only logged. cascade stays null, and detectFaces then ends in its
                            // catch and returns null.
                            Log.e("OpenCVActivity", "Error loading cascade", e);
                        }
                        break;
                    }
                    default: {
                        // Any other status is left to the base callback's handling.
                        super.onManagerConnected(status);
                        break;
                    }
                }
            }
        };
        initOpenCv();
        executor = Executors.newSingleThreadExecutor();

    }

    public boolean isDualFace() {
        return dualFace;
    }

    /**
     * Turns a tap in screen pixels into a square in preview pixels, 300 screen pixels wide. With
     * scale 1.21875, offsets (96, 0), orientation 1 and a tap at (540, 1170): pointX = 443 + 96 =
     * 539, pointY = 960, half = 123. That gives a box at (416, 837), 246 wide.
     */
    public void startTracking(Point startPoint) {
        synchronized (trackingBox) {
            int pointX = (int) (startPoint.x / scale) + offsetX;
            int pointY = (int) (startPoint.y / scale) + offsetY;
            int half = (int) (150 / scale);
            // The front and back camera branches apply the same mapping. For an orientation
            // outside 0 to 3, x and y keep their old values and only the size changes.
            int orientation = DeviceOrientation.getOrientation();
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (orientation == 0) {
                    // For orientations 0 and 2 the preview axes are swapped with the screen's, and
                    // a coordinate is counted back from the preview's far edge. rotateRect undoes
                    // this.
                    trackingBox.x = pointY - half;
                    trackingBox.y = previewHeight - (pointX + half);
                } else if (orientation == 1) {
                    trackingBox.x = pointX - half;
                    trackingBox.y = pointY - half;
                } else if (orientation == 2) {
                    trackingBox.x = previewWidth - (pointY + half);
                    trackingBox.y = pointX - half;
                } else if (orientation == 3) {
                    trackingBox.x = previewHeight - (pointX + half);
                    trackingBox.y = previewWidth - (pointY + half);
                }
            } else {
                if (orientation == 0) {
                    trackingBox.x = pointY - half;
                    trackingBox.y = previewHeight - (pointX + half);
                } else if (orientation == 1) {
                    trackingBox.x = pointX - half;
                    trackingBox.y = pointY - half;
                } else if (orientation == 2) {
                    trackingBox.x = previewWidth - (pointY + half);
                    trackingBox.y = pointX - half;
                } else if (orientation == 3) {
                    trackingBox.x = previewHeight - (pointX + half);
                    trackingBox.y = previewWidth - (pointY + half);
                }
            }
            trackingBox.width = trackingBox.height = half * 2;
        }
        // Cleared first, so frames already queued do not use the old tracker while the box
        // changes. The worker sets it back once the new tracker exists.
        tracking = false;

        if (executor == null) {
            return;
        }
        // The worker takes the new tracker between two frames, so a frame in progress finishes
        // with the old one and cannot undo the restart.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // ready makes the next frame initialize this new tracker from trackingBox.
                tracker = createTracker();
                ready = true;
                tracking = true;
            }
        });
    }

    // OpenCV 4's KCF, with its default colour-names features, fails from the second update on a
    // gray frame; gray features compressed to one channel track it.
    private static TrackerKCF createTracker() {
        TrackerKCF_Params params = new TrackerKCF_Params();
        params.set_desc_pca(TrackerKCF.GRAY);
        params.set_compressed_size(1);
        return TrackerKCF.create(params);
    }

    /**
     * Maps coordinates from -1..1 to screen pixels, with y flipped so +1 is the top. On a
     * 1080x1920 screen, (0, 0) maps to (540, 960) and (1, 1) maps to (1080, 0).
     */
    public final PointF normalizeToScreen(float x, float y) {
        PointF point = new PointF();
        point.x = ((x + 1) * .5f) * screenWidth;
        point.y = ((1 - ((y + 1) * .5f))) * screenHeight;
        return point;
    }

    /**
     * Queues one frame for the worker and returns at once. Frames are dropped after release, when
     * executor is null.
     */
    public void onFrame(final byte[] frame) {
        if (executor == null) {
            return;
        }

        if (frame == null) {
            return;
        }

        // The buffer is sized again whenever a frame's length changes, as after a switch to a
        // camera with another preview size.
        if (frameBuffer == null || frameBuffer.length != frame.length) {
            frameBuffer = new byte[frame.length];
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The copy happens when the task runs, not when it is queued. A producer that
                // locks the same array while writing it cannot tear the copy.
                synchronized (frame) {
                    System.arraycopy(frame, 0, frameBuffer, 0, frame.length);
                }
                Bitmap bitmap = ImageUtils.yuvToBitmap(frameBuffer, (int) previewWidth, (int) previewHeight, cameraFacing);
                // A missing bitmap skips the frame without changing any tracking state.
                if (bitmap == null) {
                    return;
                }
                Mat rgba = new Mat();
                Utils.bitmapToMat(bitmap, rgba);
                // Create grayscale frame
                Mat gray = new Mat((int) previewHeight, (int) previewWidth, CvType.CV_8UC1);

                // cvtColor reallocates gray if the bitmap's size differs from the preview size.
                Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);

                // Three paths: initialize the tracker (ready), update it, or, while not tracking,
                // report a pending reset.
                if (tracking) {// Tracking
                    if (ready) {
                        // Reinitialize;
                        final Rect2d safeBox;
                        synchronized (trackingBox) {
                            safeBox = new Rect2d(trackingBox.x, trackingBox.y, trackingBox.width, trackingBox
                                    .height);
                        }
                        // The box must lie strictly inside the frame, so a box touching x 0 or y 0
                        // is rejected. A rejected box stops tracking until the next startTracking.
                        if (safeBox.x > 0 && safeBox.y > 0 &&
                                safeBox.br().x < gray.cols() && safeBox.br().y < gray.rows()) {
                            // Update our tracker (OpenCV 4's init returns nothing; OpenCV 3's told whether
                            // the box had an area inside the frame)
                            boolean ok = safeBox.width > 0 && safeBox.height > 0;

                            if (ok) {
                                tracker.init(gray, new org.opencv.core.Rect((int) safeBox.x, (int) safeBox.y, (int) safeBox.width, (int) safeBox.height));
                                // The tracker is initialized before this line is drawn, so its
                                // model does not see it. The region cut next does see it along its
                                // top and left edges. On a one-channel frame only the first value
                                // counts, so the line is 255.
                                Scalar color = new Scalar(255, 0, 0);
                                Imgproc.rectangle(gray, new org.opencv.core.Point(safeBox.x, safeBox.y), new org.opencv.core.Point(safeBox.x + safeBox.width, safeBox.y + safeBox.height),
                                        color, 1, 8, 0);

                                if (roiMat != null) {
                                    roiMat.release();
                                }
                                //读取roi区域内的图片进行特征检测
                                roiMat = new Mat(gray, new org.opencv.core.Rect((int) safeBox.x, (int) safeBox.y, (int) safeBox
                                        .width, (int) safeBox.height));

                                // Keypoints come from the box region only, so their positions are
                                // relative to the box's top-left corner. estimateOffsetAndApply
                                // relies on this.
                                final ORB featureDetector = ORB.create();
                                featureDetector.detect(roiMat, referenceKeypoints);


                                // A keypoint matrix has one row per keypoint, so a nonzero size
                                // means at least one keypoint was found.
                                if (referenceKeypoints.size().width != 0 && referenceKeypoints.size().height != 0) {
                                    ORB descriptorExtractor = ORB.create();
                                    // compute may drop keypoints it cannot describe. The match
                                    // indices later refer to the keypoints left in
                                    // referenceKeypoints.
                                    descriptorExtractor.compute(roiMat, referenceKeypoints, referenceDescriptors);
                                    synchronized (faceRects) {
                                        faceRects.clear();
                                        final RectF cvRect = rotateRect((int) safeBox.x, (int) safeBox.y, (int)
                                                (safeBox.x + safeBox.width), (int) (safeBox.y + safeBox.height));
                                        faceRects.add(cvRect);

                                        if (listener != null) {
                                            listener.onFacesDetected(faceRects);
                                        }
                                    }
                                } else {
                                    // With no features there is nothing to recover from, so
                                    // tracking stops without a listener call.
                                    tracking = false;
                                }

                            } else {
                                tracking = false;
                            }
                        } else {
                            tracking = false;
                        }
                        // Cleared on every path, so the frames that follow update the tracker
                        // instead of initializing it again.
                        ready = false;
                    } else {
                        org.opencv.core.Rect box = new org.opencv.core.Rect();
                        // update writes the new position into box and returns false when the
                        // target is lost.
                        boolean isTracking = tracker.update(gray, box);
                        if (isTracking) {
                            synchronized (faceRects) {
                                faceRects.clear();
                                final RectF cvRect = rotateRect(box.x, box.y, box.x + box.width,
                                        box.y + box.height);
                                faceRects.add(cvRect);
                                if (listener != null) {
                                    listener.onTrackingUpdate(faceRects);
                                }
                            }

                        } else { // Lost tracking, look for a new one
                            // Lost: features of the whole frame are matched against the saved
                            // reference. Hamming distance suits ORB's binary descriptors. The
                            // scene is the query side and the reference is the train side.
                            MatOfKeyPoint sceneKeypoints = new MatOfKeyPoint();
                            Mat sceneDescriptors = new Mat();

                            final ORB featureDetector = ORB.create();
                            featureDetector.detect(gray, sceneKeypoints);
                            Rect2d newTrackedBox = new Rect2d();
                            MatOfDMatch descriptorMatches = new MatOfDMatch();
                            if (sceneKeypoints.size().width > 0 && sceneKeypoints.size().height > 0) {
                                ORB descriptorExtractor = ORB.create();
                                descriptorExtractor.compute(gray, sceneKeypoints, sceneDescriptors);
                                DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
                                matcher.match(sceneDescriptors, referenceDescriptors, descriptorMatches);

                                int goodPoints = estimateOffsetAndApply(descriptorMatches, sceneKeypoints, newTrackedBox);
                                // A recovered box must lie strictly inside the frame. A fresh
                                // tracker then starts there, and tracking stays on with ready
                                // false, so the next frame updates it.
                                if (goodPoints != 0 && newTrackedBox.x > 0 && newTrackedBox.x < gray.cols() - newTrackedBox
                                        .width && newTrackedBox.y > 0 && newTrackedBox.y < gray.rows() - newTrackedBox
                                        .height) {
                                    ToastUtil.printLog("update-----------goodPoint=" + goodPoints);

                                    tracker = createTracker();
                                    tracker.init(gray, new org.opencv.core.Rect((int) newTrackedBox.x, (int) newTrackedBox.y,
                                            (int) newTrackedBox.width, (int) newTrackedBox.height));

                                } else {
                                    if (listener != null) {
                                        listener.onTrackingLost();
                                    }
                                }
                            }
                            // On every lost frame, recovered or not, listeners get an empty list.
                            // If the frame had no keypoints, onTrackingLost is not called either.
                            synchronized (faceRects) {
                                faceRects.clear();
                                if (listener != null) {
                                    listener.onTrackingUpdate(faceRects);
                                }

                            }
                            // Native memory is freed on each frame. Otherwise the matrices would
                            // pile up, one set per lost frame.
                            sceneKeypoints.release();
                            sceneDescriptors.release();
                            descriptorMatches.release();
                        }
                    }
                } else {
                    if (pendingReset) {
                        pendingReset = false;
                        if (listener != null) {
                            listener.onTrackingLost();
                        }
                    }
                }
                // Runs on every path that got a bitmap, after all use of gray.
                gray.release();
                rgba.release();
                bitmap.recycle();

            }
        });
    }

    /**
     * Estimates where the reference region now lies in the scene and writes that box. Returns the
     * number of good matches, or 0 when there are fewer than 4 matches, the best distance is above
     * 25, or fewer than 3 good pairs are left. The box is written only when the result is nonzero.
     */
    public final int estimateOffsetAndApply(MatOfDMatch descriptorMatches, MatOfKeyPoint sceneKeypoints,
                                            Rect2d newTrackedBox) {
        Mat homography = new Mat(0, 0, CvType.CV_64FC1);
        List<DMatch> matches = descriptorMatches.toList();
        if (matches.size() < 4) {
            // There are too few matches to find the homography.
            return 0;
        }

        List<KeyPoint> referenceKeypointsList = referenceKeypoints.toList();
        List<KeyPoint> sceneKeypointsList = sceneKeypoints.toList();

        // Calculate the max and min distances between keypoints.
        double maxDist = 0.0;
        double minDist = Double.MAX_VALUE;

        // Finds the smallest match distance, which sets both the accept limit and the cut-off
        // below.
        for (DMatch match : matches) {
            double dist = match.distance;
            if (dist < minDist) {
                minDist = dist;
            }
            if (dist > maxDist) {
                maxDist = dist;
            }
        }

        // Both branches give 0. For example, a best distance of 30 returns 0 whatever the other
        // matches are.
        if (minDist > 50.0) {
            homography.create(0, 0, homography.type());
            return 0;
        } else if (minDist > 25.0) {
            return 0;
        }

        // Identify "good" keypoints based on match distance.
        ArrayList<org.opencv.core.Point> goodReferencePoints = new ArrayList<org.opencv.core.Point>();
        ArrayList<org.opencv.core.Point> goodScenePoints = new ArrayList<org.opencv.core.Point>();
        // Only matches close to the best one count. With minDist 20 the cut-off is 35, so a match
        // at 35 is kept and one at 36 is not; with minDist 0 only exact matches are kept.
        double maxGoodMatchDist = 1.75 * minDist;
        for (DMatch match : matches) {
            if (match.distance <= maxGoodMatchDist) {
                // trainIdx indexes the reference keypoints and queryIdx the scene keypoints,
                // following the order of the match call.
                goodReferencePoints.add(referenceKeypointsList.get(match.trainIdx).pt);
                goodScenePoints.add(sceneKeypointsList.get(match.queryIdx).pt);
            }
        }

        // The two lists always grow together, so both sizes are the same.
        if (goodReferencePoints.size() < 3 || goodScenePoints.size() < 3) {
            // There are too few good points.
            return 0;
        }
        // 取第一个点来计算
        org.opencv.core.Point referencePoint = goodReferencePoints.get(0);
        org.opencv.core.Point scenePoint = goodScenePoints.get(0);
        ToastUtil.printLog("保留最优匹配点数目：" + goodReferencePoints.size() + "      :" + goodScenePoints.size());
        ToastUtil.printLog("scenePoint:" + scenePoint.x + "  " + scenePoint.y + "       referencePoint:" + referencePoint
                .x + "  " + referencePoint.y);
        // Reference points are relative to the region's corner, so the scene point minus the
        // reference point is the region's new top-left. For example, scene (700, 500) and
        // reference (40, 60) give (660, 440).
        newTrackedBox.x = scenePoint.x - referencePoint.x;
        newTrackedBox.y = scenePoint.y - referencePoint.y;
        // The size is fixed at 300 screen pixels in preview units, 246.15 at scale 1.21875,
        // whatever size the lost box had.
        newTrackedBox.width = 300 / scale;
        newTrackedBox.height = 300 / scale;
        return goodReferencePoints.size();

    }

    /**
     * Reads data as w*h RGBA pixels, runs the cascade detector, and returns the chosen face from
     * mergeFaceRects, or null for no data, no faces or a detector exception. copyPixelsFromBuffer
     * throws if data is shorter than the bitmap, and that happens outside the try.
     */
    public RectF detectFaces(byte[] data, int w, int h) {
        if (data == null) {
            return null;
        }
        final Bitmap flippedMap;
        synchronized (data) {
            Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            image.copyPixelsFromBuffer(buffer);
            flippedMap = image;
        }
        int orientation = DeviceOrientation.getOrientation();
        Matrix matrix = new Matrix();
        Vector<DetectedFace> faces;
        try {
            // 进行人脸数据的获取
            faces = cascade.detect(flippedMap, 140);
            // With no faces, the bitmap is freed here, because the later recycle is not reached.
            if (faces.size() == 0) {
                flippedMap.recycle();
                return null;
            }
            ArrayList<RectF> faceRects = new ArrayList<RectF>();
            for (int i = 0; i < faces.size(); i++) {
                Rect rect = faces.get(i).getRect();
                faceRects.add(
                        new RectF(
                                (rect.left),
                                (rect.top),
                                (rect.right),
                                (rect.bottom)
                        ));
            }
            //内部完成，人脸取舍
            RectF mergeFaceRect = mergeFaceRects(faceRects);

            // The bitmap is freed once the rectangles have been copied out of the faces.
            if (!flippedMap.isRecycled()) {
                flippedMap.recycle();
            }

            ToastUtil.printLog("      人脸数：" + faces.size());
            return mergeFaceRect;
        } catch (Exception e) {
            Log.e("TrackerUtils", "[*]detect false:" + e);
            flippedMap.recycle();
            return null;
        }
    }

    /**
     * Picks the candidate most like the previous face and stores it in faceRect. The list must not
     * be empty. Each candidate scores 5, 3 or 1 for its centre distance and for its width. With
     * the previous face centred at (500, 500) and 200 wide, a candidate at (600, 550) that is 220
     * wide scores 5 + 5 = 10. A candidate at (800, 500) that is 100 wide scores 1 + 3 = 4.
     */
    public final RectF mergeFaceRects(ArrayList<RectF> faceRects) {
        if (faceRect != null && faceRects.size() != 1) {
            //匹配精度合集 ：中心点得分,宽度得分
            int[][] scores = new int[faceRects.size()][2];
            int matchIndex = -1;
            //  相像程度
            int maxScore = 0;

            // While faceRect is still empty, its width is 0 and every candidate scores 1 + 1. The
            // first one then wins.
            float faceCenterX = faceRect.centerX();
            float faceCenterY = faceRect.centerY();
            float faceWidth = faceRect.width();
            //与待匹配人脸的中心点之间的距离denominator ： 待匹配框宽的平方
            float denominator = faceWidth * faceWidth;

            //需要比对的矩形框的宽度门限
            float minTemplateWidth = 4 * faceWidth / 5;
            float maxTemplateWidth = 6 * faceWidth / 5;

            int templateNumber = 0;

            for (RectF faceRectF : faceRects) {
                float centerX = faceRectF.centerX();
                float centerY = faceRectF.centerY();
                float dx = centerX - faceCenterX;
                float dy = centerY - faceCenterY;
                //中心点
                float numerator = dx * dx + dy * dy;
                // 中心点得分
                if (numerator < denominator) {
                    //特征框中心点在待匹配矩形框的中心区域
                    scores[templateNumber][0] = 5;
                } else if (numerator < denominator * 2) {
                    scores[templateNumber][0] = 3;
                } else {
                    scores[templateNumber][0] = 1;
                }

                // 宽度适配度得分
                float faceRectFWidth = faceRectF.width();
                if (faceRectFWidth >= minTemplateWidth && faceRectFWidth <= maxTemplateWidth) {
                    //特征框宽度在待测矩形框正负20%之间
                    scores[templateNumber][1] = 5;
                } else if ((faceRectFWidth > 2 * faceWidth / 5 && faceRectFWidth < minTemplateWidth) ||
                        (faceRectFWidth > 6 * faceWidth / 5 && faceRectFWidth < 8 * faceWidth / 5)) {
                    scores[templateNumber][1] = 3;
                } else {
                    scores[templateNumber][1] = 1;
                }
                templateNumber++;
            }

            // The comparison is strict, so on a tie the earliest candidate wins. Every score is at
            // least 2, so matchIndex is always set.
            for (int i = 0; i < faceRects.size(); i++) {
                int score = scores[i][0] + scores[i][1];
                if (score > maxScore) {
                    maxScore = score;
                    matchIndex = i;
                }
            }
            // faceRect's fields are overwritten rather than replaced, so the returned object is
            // the same field on every call.
            faceRect.left = faceRects.get(matchIndex).left;
            faceRect.right = faceRects.get(matchIndex).right;
            faceRect.top = faceRects.get(matchIndex).top;
            faceRect.bottom = faceRects.get(matchIndex).bottom;
        } else {
            // A single candidate is taken as it is and becomes the new reference.
            faceRect.left = faceRects.get(0).left;
            faceRect.right = faceRects.get(0).right;
            faceRect.top = faceRects.get(0).top;
            faceRect.bottom = faceRects.get(0).bottom;
        }
        return faceRect;
    }


    /**
     * Stops the tracker. The next getInstance builds a new one.
     */
    public void release() {
        ready = false;
        tracking = false;
        // shutdown lets queued frames finish. After that, this object drops every frame because
        // executor is null, and getInstance makes a new tracker.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        instance = null;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the camera and preview size, then recomputes scale and offsets from the current screen
     * size.
     */
    public void setCameraConfig(int cameraFacing, Camera.Size previewSize) {
        this.cameraFacing = cameraFacing;
        this.previewWidth = previewSize.width;
        this.previewHeight = previewSize.height;
        updateScale();
    }

    /**
     * Does not call updateScale, so setCameraConfig must follow for the new size to count.
     */
    public void setScreenSize(float screenWidth, float screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * If the library is packaged, the callback runs at once with status 0. Otherwise OpenCV
     * Manager loads it and calls back later, and the features and cascade stay null until then.
     */
    public final void initOpenCv() {
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("2.4.11", context, loaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            loaderCallback.onManagerConnected(0);
        }
    }

    /**
     * Created in the constructor before initOpenCv runs.
     */
    public BaseLoaderCallback loaderCallback;


    /**
     * Converts AR-scene face rectangles from -1..1 coordinates to screen pixels. When isStable and
     * exactly two faces, both are returned, and dualFace is set if they sit side by side.
     * Otherwise, mergeFaceRects picks one face, or an empty list is returned.
     */
    public ArrayList<RectF> toScreenRects(List<NvsARSceneManipulate.NvsFaceBoundingRectInfo> sceneFaceInfos, boolean isStable) {
        ArrayList<RectF> faceRects = new ArrayList<RectF>();
        ArrayList<RectF> faceRectList = new ArrayList<RectF>();
        // Held while reading, so a producer that locks the same list cannot change it in the
        // middle.
        synchronized (sceneFaceInfos) {
            for (int i = 0; i < sceneFaceInfos.size(); i++) {
                PointF left = normalizeToScreen(sceneFaceInfos.get(i).faceBoundingRect.left, sceneFaceInfos.get
                        (i).faceBoundingRect.top);
                PointF right = normalizeToScreen(sceneFaceInfos.get(i).faceBoundingRect.right, sceneFaceInfos.get
                        (i).faceBoundingRect.bottom);
                faceRects.add(new RectF(left.x, left.y, right.x, right.y));
            }
        }
        dualFace = false;
        //多人脸检测模式、且获取的人脸为2时，才进行检测，其他时候只返回选中的单个人脸框（没有人脸时返回空列表）
        if (isStable && faceRects.size() == 2) {
            //检测两人脸是否肩并肩
            int orientation = DeviceOrientation.getOrientation();
            // Side by side means the centres differ along the axis across the face by less than
            // three times the smaller size on that axis. With orientation 0, centres at y 900 and
            // 1100 and heights 200 and 250: 200 < 600, so dualFace is set. Any other orientation
            // leaves it false.
            if (orientation == 0 || orientation == 2) {
                //两人脸中心间距不足较小人脸高度的3倍
                if (Math.abs(faceRects.get(0).centerY() - faceRects.get(1).centerY()) <
                        (faceRects.get(0).height() < faceRects.get(1).height() ? faceRects.get(0).height() : faceRects
                                .get(1).height()) * 3) {
                    dualFace = true;
                }

            } else if (orientation == 1 || orientation == 3) {
                //两人脸中心间距不足较小人脸宽度的3倍
                if (Math.abs(faceRects.get(0).centerX() - faceRects.get(1).centerX()) <
                        (faceRects.get(0).width() < faceRects.get(1).width() ? faceRects.get(0).width() : faceRects
                                .get(1).width()) * 3) {
                    dualFace = true;
                }
            }
        } else if (!faceRects.isEmpty()) {
            faceRectList.add(mergeFaceRects(faceRects));
            return faceRectList;
        }
        return faceRects;
    }

    /**
     * Returns a copy of the first rectangle, enlarged to cover the second only when there are
     * exactly two. Any further ones are ignored. The list must hold at least one rectangle.
     */
    public RectF unionRect(ArrayList<RectF> rects) {
        if (rects == null)
            return null;

        RectF result = new RectF(rects.get(0).left, rects.get(0).top, rects.get(0).right, rects.get(0).bottom);

        if (rects.size() == 2) {
            result.union(rects.get(1));
        }

        return result;
    }

    public final void updateScale() {
        // The larger factor is kept, so the preview covers the screen on both axes. Example:
        // screen 1080x2340 and preview 1920x1080 give wfactor 1 and hfactor 1.21875, so scale =
        // 1.21875 and offsetX = (int) ((1080 - 886.15) / 2) = 96.
        float wfactor = screenWidth / previewHeight;
        float hfactor = screenHeight / previewWidth;

        // The factor that wins decides which screen axis the preview overflows, and only that axis
        // gets an offset.
        if (wfactor > hfactor) {
            scale = wfactor;
            offsetX = 0;
            offsetY = (int) ((previewWidth - screenHeight / wfactor) / 2);
        } else {
            scale = hfactor;
            offsetX = (int) ((previewHeight - screenWidth / hfactor) / 2);
            offsetY = 0;
        }

        ToastUtil.printLog("--------------mScreenWidth = " + screenWidth + "   mScreenHeight = " + screenHeight);
        ToastUtil.printLog("--------------mPreviewHeight = " + previewHeight + "   mPreviewWidth = " + previewWidth);


        // aspectRatio is cast to int before the multiply, so a ratio of 1.78 counts as 1. With a
        // 1920x1080 preview on a 1080-wide screen, cropOffsetX = (1080 - 1080) * 1 / 2 = 0.
        if (previewWidth > previewHeight) {
            aspectRatio = previewWidth / previewHeight;
            cropOffsetX = (((int) screenWidth - (int) previewHeight) * (int) aspectRatio / 2);
            cropOffsetY = 0;
        } else {
            aspectRatio = previewHeight / previewWidth;
            cropOffsetX = 0;
            cropOffsetY = (((int) screenHeight - (int) previewWidth) * (int) aspectRatio / 2);
        }

    }


    /**
     * Every call comes from the worker thread. onFacesDetected follows a successful
     * initialization, onTrackingUpdate follows each tracked frame and each lost frame (with an
     * empty list), and onTrackingLost follows a failed recovery or a pending reset.
     */
    public interface TrackerListener {
        void onTrackingUpdate(ArrayList<RectF> faceRects);

        void onTrackingLost();

        void onFacesDetected(ArrayList<RectF> faceRects);
    }

    /**
     * Maps a box in preview pixels to screen pixels for the current orientation, reversing
     * startTracking's mapping. With orientation 1, scale 1.21875 and offsetX 96, a box at x 416
     * gives left (416 - 96) * 1.21875 = 390, the tapped 540 minus 150. For an orientation outside
     * 0 to 3, the rectangle keeps 0s before the offsets are taken off.
     */
    public final RectF rotateRect(int startX, int startY, int endX, int endY) {

        RectF result = new RectF();
        int orientation = DeviceOrientation.getOrientation();
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (orientation == 0) {
                // 坐标轴互换
                result.left = (previewHeight - startY) * scale;
                result.top = startX * scale;
                result.bottom = (endX) * scale;
                result.right = (previewHeight - endY) * scale;
            } else if (orientation == 1) {
                result.left = (startX) * scale;
                result.top = (startY) * scale;
                result.bottom = (endY) * scale;
                result.right = (endX) * scale;
            } else if (orientation == 2) {
                result.left = (startY) * scale;
                result.top = (previewWidth - startX) * scale;
                result.bottom = (previewWidth - endX) * scale;
                result.right = (endY) * scale;
            } else if (orientation == 3) {
                result.left = (previewHeight - startX) * scale;
                result.top = (previewWidth - startY) * scale;
                result.bottom = (previewWidth - endY) * scale;
                result.right = (previewHeight - endX) * scale;
            }
        } else {
            if (orientation == 0) {
                // 坐标轴互换
                result.left = (previewHeight - startY) * scale;
                result.top = startX * scale;
                result.bottom = (endX) * scale;
                result.right = (previewHeight - endY) * scale;
            } else if (orientation == 1) {
                result.left = (startX) * scale;
                result.top = (startY) * scale;
                result.bottom = (endY) * scale;
                result.right = (endX) * scale;
            } else if (orientation == 2) {
                result.left = (startY) * scale;
                result.top = (previewWidth - startX) * scale;
                result.bottom = (previewWidth - endX) * scale;
                result.right = (endY) * scale;
            } else if (orientation == 3) {
                result.left = (previewHeight - startX) * scale;
                result.top = (previewWidth - startY) * scale;
                result.bottom = (previewWidth - endY) * scale;
                result.right = (previewHeight - endX) * scale;
            }
        }


        // The crop offset is in preview pixels, so it is scaled before being subtracted. With
        // offsetX 96 and scale 1.21875, left shifts by 117.
        result.left = result.left - offsetX * scale;
        result.right = result.right - offsetX * scale;
        result.top = result.top - offsetY * scale;
        result.bottom = result.bottom - offsetY * scale;

        return result;
    }
}
