/*
 * Robolectric tests of FaceTracker. They cover tap-started tracking of a synthetic textured
 * square, loss of the square and its recovery by features, a restart from a tap during a report, a
 * switch of preview size, OpenCV face detection on a photo, and the mapping between screen taps
 * and preview boxes. Frames are built as NV21 in the back camera's sideways orientation, so the
 * tracker has to rotate them. The listener pushes boxes or marker strings onto a blocking queue,
 * and next() waits on that queue because the tracker reports from its executor.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect2d;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.meicam.effect.sdk.NvsARSceneManipulate;

import app.storage.DeviceOrientation;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackerTest {

    // The back camera's 640x480 preview; upright (portrait) it is 480 wide and 640 high.
    private static final int W = 640, H = 480;

    /**
     * Filled by the listener from whatever thread reports, so a thread-safe queue is used.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Seeded, so the sensor noise, and with it every frame, is the same on each run.
     */
    private final Random sensor = new Random(8);
    private FaceTracker tracker;
    // A tap that comes while the tracker reports its first box.
    private Point tapOnReport;

    @Before
    public void setUp() {
        // Portrait, whatever an earlier test left in the shared orientation.
        new DeviceOrientation(RuntimeEnvironment.getApplication()).onSensorChanged(
                new SensorEvent(null, 0, 0, new float[]{0, 9.8f, 0}));
        tracker = new FaceTracker(RuntimeEnvironment.getApplication());
        // Same size as the upright preview, so screen and preview map one to one with no crop.
        tracker.setScreenSize(480, 640);
        tracker.setCameraConfig(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.open().getParameters().getPreviewSize());
        tracker.setListener(new FaceTracker.TrackerListener() {
            @Override
            public void onFacesDetected(ArrayList<RectF> faceRects) {
                // Copied so that later changes to the reported rect cannot alter what the test
                // compares.
                RectF box = new RectF(faceRects.get(0));
                // The tap is taken before the box is reported, so the test's next frame comes after it.
                if (tapOnReport != null) {
                    Point tap = tapOnReport;
                    tapOnReport = null;
                    tracker.startTracking(tap);
                }
                events.add(box);
            }

            @Override
            public void onTrackingUpdate(ArrayList<RectF> faceRects) {
                events.add(faceRects.isEmpty() ? "empty update" : new RectF(faceRects.get(0)));
            }

            @Override
            public void onTrackingLost() {
                events.add("lost");
            }
        });
    }

    // The square's texture, 8-pixel blocks of random brightness, gives ORB features to match.
    // The sensor's noise keeps them from matching exactly, as a camera's does.
    private static final byte[] TEXTURE = new byte[20 * 20];

    static {
        // Seed 7 fixes the texture. The values are signed bytes from -128 to 127.
        new Random(7).nextBytes(TEXTURE);
    }

    /** Upright frame of a textured 160-pixel square at (left, top) on a dark background, or of noise. */
    private byte[] frame(int left, int top, Random noise) {
        // NV21 is W*H luma bytes followed by W*H/2 interleaved chroma bytes: 640 * 480 * 3 / 2 =
        // 460800. Filling with 128 leaves the chroma neutral.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Only the luma plane is written, so the frame is grey apart from brightness.
        for (int sy = 0; sy < H; sy++) {
            for (int sx = 0; sx < W; sx++) {
                // The back camera's frame turns 90 degrees: its pixel (sx, sy) shows upright at (H - 1 - sy, sx).
                int x = H - 1 - sy, y = sx;
                boolean square = x >= left && x < left + 160 && y >= top && y < top + 160;
                // Texture bytes of -128..127 halved and shifted by 128 give 64..191 inside the
                // square, against a background of 40. The block index is (row / 8) * 20 + col / 8
                // over the square's 20x20 blocks.
                int scene = square ? TEXTURE[(y - top) / 8 * 20 + (x - left) / 8] / 2 + 128 : 40;
                // Adds -24..24 of noise, so the scene stays within 16..215. With a noise generator
                // the whole frame is random values instead.
                nv21[sy * W + sx] = (byte) (noise != null ? noise.nextInt(256) : scene + sensor.nextInt(49) - 24);
            }
        }
        return nv21;
    }

    private Object next() throws InterruptedException {
        // The ten-second limit keeps a missing callback from hanging the test.
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("no callback", event != null);
        return event;
    }

    /** The job: a double tap on the square starts the tracker on it, which follows it and reports its loss. */
    @Test
    public void tracksSquareAndReportsLoss() throws Exception {
        // (240, 320) is the upright centre of the square at (160, 240): 160 + 80 and 240 + 80.
        tracker.startTracking(new Point(240, 320));
        tracker.onFrame(frame(160, 240, null));
        // A 300-pixel box around the tap, on the square.
        assertEquals(new RectF(90, 170, 390, 470), next());

        // KCF's first update after init only learns the target, so the square moves from the second.
        for (int shift = 0; shift <= 40; shift += 10) {
            tracker.onFrame(frame(160 + shift, 240, null));
            RectF box = (RectF) next();
            // The expected centre moves from 240 to 280 in steps of 10 while y stays at 320, each
            // within 5 pixels.
            assertEquals(240 + shift, box.centerX(), 5);
            assertEquals(320, box.centerY(), 5);
        }

        // The square is gone; ORB finds keypoints in the noise, but none match the square's.
        tracker.onFrame(frame(0, 0, new Random(1)));
        assertEquals("lost", next());
        assertEquals("empty update", next());
    }

    /** A tap while the tracker reports the box of the last one moves the tracker to the new box. */
    @Test
    public void tapWhileReportingRestartsOnNewBox() throws Exception {
        // (240, 200) gives the 300-pixel box (90, 50, 390, 350): 150 on each side of the tap.
        tapOnReport = new Point(240, 200);
        tracker.startTracking(new Point(240, 320));
        tracker.onFrame(frame(160, 240, null));
        assertEquals(new RectF(90, 170, 390, 470), next());
        // This frame is handled after the tap taken during the first report, so it reports the new
        // box.
        tracker.onFrame(frame(160, 240, null));
        assertEquals(new RectF(90, 50, 390, 350), next());
    }

    /** After a switch to a camera with a larger preview, its frames are tracked too. */
    @Test
    public void tracksAfterSwitchToLargerPreview() throws Exception {
        Camera camera = Camera.open();
        // A 320x240 preview, before the switch to the larger preview the camera reports.
        tracker.setCameraConfig(Camera.CameraInfo.CAMERA_FACING_BACK, camera.new Size(320, 240));
        // An all-zero frame of that preview's NV21 size: 320 * 240 * 3 / 2 = 115200 bytes.
        tracker.onFrame(new byte[320 * 240 * 3 / 2]);
        // The switch comes after the worker is done with that camera's frame.
        tracker.executor.submit(() -> { }).get();
        tracker.setCameraConfig(Camera.CameraInfo.CAMERA_FACING_BACK, camera.getParameters().getPreviewSize());
        tracker.startTracking(new Point(240, 320));
        tracker.onFrame(frame(160, 240, null));
        assertEquals(new RectF(90, 170, 390, 470), next());
    }

    /** Once lost, the square is found again wherever it comes back, by the features taken at the start. */
    @Test
    public void findsLostSquareAgainByFeatures() throws Exception {
        tracker.startTracking(new Point(240, 320));
        for (int i = 0; i < 2; i++) {
            tracker.onFrame(frame(160, 240, null));
            next();
        }
        tracker.onFrame(frame(0, 0, new Random(1)));
        assertEquals("lost", next());
        assertEquals("empty update", next());

        // Too far for the lost KCF tracker: ORB matches place a new tracker on the square, which
        // reports it from the next frame.
        tracker.onFrame(frame(100, 380, null));
        assertEquals("empty update", next());
        tracker.onFrame(frame(100, 380, null));
        RectF box = (RectF) next();
        assertEquals(180, box.centerX(), 5);
        assertEquals(460, box.centerY(), 5);
    }

    /** ScreenRecordService's detector: a face wider than 140 pixels is found, a blank frame has none. */
    @Test
    public void detectFacesFindsFaceInPhotoAndNoneOnBlankFrame() throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get("/usr/share/doc/opencv-doc/examples/data/messi5.jpg"));
        Bitmap photo = BitmapFactory.decodeStream(new ByteArrayInputStream(jpeg));
        // The face, at about (247, 66) and 75 pixels wide in the photo, becomes about 188 pixels wide.
        photo = Bitmap.createScaledBitmap(photo, photo.getWidth() * 5 / 2, photo.getHeight() * 5 / 2, true);
        // detectFaces takes raw pixel bytes together with the width and height.
        RectF face = tracker.detectFaces(rgba(photo), photo.getWidth(), photo.getHeight());
        assertTrue(face.width() > 140);
        assertTrue(face.contains(711, 258));

        // A new ARGB_8888 bitmap is all zero pixels, so it has nothing to detect.
        Bitmap blank = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        assertNull(tracker.detectFaces(rgba(blank), blank.getWidth(), blank.getHeight()));
    }

    /**
     * On a screen taller than the preview, the preview fills it with its sides cut off: a tap and a
     * box map through that crop.
     */
    @Test
    public void tapAndBoxMapThroughCroppedPreview() {
        // The upright 480x640 preview fills a 480x800 screen at scale 1.25, and 48 of its pixels
        // on each side are cut off.
        tracker.setScreenSize(480, 800);
        // Called so the new screen size's scale and crop are in place before the tap is mapped.
        tracker.updateScale();
        // A tap at the screen's centre boxes the preview's centre (240 upright preview pixels, 300
        // on screen), and that box shows at the screen's centre.
        tracker.startTracking(new Point(240, 400));
        // Rect2d is x, y, width, height in upright preview pixels. The screen tap (240, 400) maps
        // to (300 - 60) / 1.25 = 192? No: (240 + 60) / 1.25 = 240 and 400 / 1.25 = 320, and the
        // 300-pixel screen box is 240 preview pixels wide.
        assertEquals(new Rect2d(120, 200, 240, 240), tracker.trackingBox);
        // The preview corners scale by 1.25 and shift left by the 60 cropped screen pixels: 120 *
        // 1.25 - 60 = 90, 200 * 1.25 = 250, 360 * 1.25 - 60 = 390, 440 * 1.25 = 550.
        assertEquals(new RectF(90, 250, 390, 550), tracker.rotateRect(120, 200, 360, 440));
    }

    /** The AR scene reports no face: no box to draw or turn to. */
    @Test
    public void noFaceGivesNoScreenRect() {
        assertTrue(tracker.toScreenRects(new ArrayList<NvsARSceneManipulate.NvsFaceBoundingRectInfo>(), false).isEmpty());
    }

    private static byte[] rgba(Bitmap bitmap) {
        // getByteCount is width * height * 4 for ARGB_8888, so the array holds every pixel in the
        // bitmap's memory order.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
