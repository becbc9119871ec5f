/*
 * Robolectric tests of MainActivity's camera screen: the preview and camera switch, flash, the
 * zoom and exposure dialog, face tracking that sends values to the gimbal, the countdown photo,
 * double-face mode, the long-press lock, point tracking and the gallery thumbnail. Values sent to
 * the gimbal collect in CameraScreen's sent list. faces() feeds face rectangles through the AR
 * scene callback as the effect SDK would. tap() unlocks tracking and clears sent, so later asserts
 * see only new sends. await() polls for results from worker threads, and photo() writes dated JPEG
 * files for the gallery test.
 */
package qmcx.meicam.effectsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.meicam.effect.sdk.NvsARSceneManipulate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.gallery.MediaStoreStandIn;
import app.preview.CircleBitmapDrawable;
import app.tracking.CameraConfig;
import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Normalised (-1..1, y up) faces: left of, right of and inside the middle fifth of the screen.
    private static final RectF LEFT = new RectF(-0.9f, 0.2f, -0.5f, -0.2f);
    /**
     * Mirrors LEFT across x = 0. Top is above bottom because y points up, so top holds the larger
     * value.
     */
    private static final RectF RIGHT = new RectF(0.5f, 0.2f, 0.9f, -0.2f);
    /**
     * Spans x from -0.1 to 0.1, inside the middle fifth, which in a -1..1 range runs from -0.2 to
     * 0.2.
     */
    private static final RectF CENTRE = new RectF(-0.1f, 0.2f, 0.1f, -0.2f);

    /**
     * Created by each test and closed after it.
     */
    private CameraScreen screen;

    @After
    public void finish() {
        screen.finish();
    }

    /** The camera job: the preview starts on the front camera and its frames reach the renderer. */
    @Test
    public void previewStartsOnFrontCameraAndFramesReachRenderer() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // Id 1 is the front camera here, and the screen mirrors its preview.
        assertEquals(1, activity.cameraController.getCameraId());
        assertTrue(shadowOf(activity.cameraController.getCamera()).isPreviewing());
        assertTrue(activity.cameraMirrored);

        byte[] frame = screen.frame();
        // The renderer holds exactly the bytes of the last preview frame.
        assertArrayEquals(frame, activity.effectRenderer.yuvFrameData);
        // The processed output differs from the camera's input texture, so effects are drawn into
        // a separate texture.
        assertNotEquals(activity.textureIds[0], activity.processedTexture);
    }

    @Test
    public void switchGoesToBackCameraAndFlashTogglesOnlyThere() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        Camera front = activity.cameraController.getCamera();
        activity.optionImage.performClick();
        activity.flashLayout.performClick();
        // On the front camera a flash click only shows the note, and the option stays off.
        assertEquals(activity.getString(R.string.Flash_note), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.optionFlashOn);

        activity.switchCameraButton.performClick();
        assertEquals(0, activity.cameraController.getCameraId());
        // Switching releases the old camera before the new one starts previewing.
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(activity.cameraController.getCamera()).isPreviewing());

        // On the back camera each click toggles the flash mode between torch and off.
        activity.flashLayout.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.cameraController.getCamera().getParameters().getFlashMode());
        activity.flashLayout.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.cameraController.getCamera().getParameters().getFlashMode());
    }

    /** Robolectric's camera has no zoom and an exposure range of -6..6, shown from 0 to 12. */
    @Test
    public void zoomAndExposureDialogsSetCameraParameters() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.optionImage.performClick();
        activity.zoomLayout.performClick();
        assertEquals(activity.getString(R.string.Unsupported_zoom), ShadowToast.getTextOfLatestToast());

        activity.exposeLayout.performClick();
        assertTrue(activity.mainDialog.isShowing());
        SeekBar bar = activity.zoomExposeView.findViewById(R.id.adjust_seekbar);
        // The -6..6 range is shown as 0..12, so compensation 0 sits at progress 6.
        assertEquals(12, bar.getMax());
        assertEquals(6, bar.getProgress());
        // With a max of 12, SeekBar's default key step is round(12 / 20) = 1, so progress goes
        // from 6 to 7. That progress maps to compensation 7 − 6 = 1 in the camera and the config.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, activity.cameraController.getCamera().getParameters().getExposureCompensation());
        assertEquals(1, CameraConfig.instance.exposureCompensation);
    }

    /** Face tracking: the gimbal turns toward a face outside the middle fifth, only while unlocked. */
    @Test
    public void facesOutsideTheBandTurnTheGimbal() {
        screen = CameraScreen.start();
        // Tracking starts locked, so a face off the band sends nothing.
        faces(LEFT);
        assertTrue(screen.sent.isEmpty());

        tap();
        // The expected list holds one value each for left, right and centre. The repeated left
        // face adds nothing, and a new value is sent only when the face's side changes.
        faces(LEFT);
        faces(LEFT);
        faces(RIGHT);
        faces(CENTRE);
        assertEquals(Arrays.asList(0x11, 0x22, 0x33), screen.sent);
    }

    /** A new surface size comes from the GL thread; the turn band follows it, set on the UI thread. */
    @Test
    public void surfaceSizeFromGlThreadMovesTurnBand() throws Exception {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // onSurfaceChanged is called on a separate thread, as the GL thread would call it. Joining
        // and then idling the main looper runs the band update it posts.
        Thread gl = new Thread(() -> activity.onSurfaceChanged(null, 1080, 1920));
        gl.start();
        gl.join();
        ShadowLooper.idleMainLooper();
        // With a width of 1080 the band runs from 0.4 × 1080 = 432 to 0.6 × 1080 = 648, the middle
        // fifth.
        assertEquals(432f, activity.turnLeft, 0f);
        assertEquals(648f, activity.turnRight, 0f);
    }

    @Test
    public void centredFaceRunsCountdownAndGrabsScreen() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        tap();
        // The countdown option is on by default, so this first toggle turns it off, and a centred
        // face then starts no countdown.
        toggleCountdownOption();
        faces(CENTRE);
        assertNull(activity.timerTaskTakeTime);

        // Toggling again turns the countdown back on, and the same face now starts it.
        toggleCountdownOption();
        faces(CENTRE);
        // Up to 8 ticks of the countdown clock, stopping as soon as a photo is pending.
        for (int i = 0; i < 8 && !activity.pendingPhoto; i++) {
            screen.tick();
        }
        // 0x44 is among the values sent while the countdown runs.
        assertTrue(screen.sent.contains(0x44));
        assertTrue(activity.pendingPhoto);

        // The pending photo is taken from the next rendered frame, which clears the flag and saves
        // the JPEG.
        screen.frame();
        assertFalse(activity.pendingPhoto);
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(path, path.contains("/DCIM/Camera/"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The width equals the screen's width because the rendered screen is captured, not a
        // camera picture.
        assertEquals(CameraScreen.WIDTH, options.outWidth);
        // After the save, the last value sent is 0x55.
        assertEquals(0x55, (int) screen.sent.get(screen.sent.size() - 1));
    }

    /** Double-face mode (countdown option on by default): one centred face starts no countdown, a centred pair does. */
    @Test
    public void doubleFaceModeCountsDownOnlyForAPair() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.doubleFaceButton.performClick();
        tap();
        faces(CENTRE);
        assertNull(activity.timerTaskTakeTime);

        // A pair whose rectangles sit symmetrically about the centre, together spanning x from
        // -0.25 to 0.25.
        faces(new RectF(-0.25f, 0.2f, -0.05f, -0.2f), new RectF(0.05f, 0.2f, 0.25f, -0.2f));
        for (int i = 0; i < 8 && !activity.pendingPhoto; i++) {
            screen.tick();
        }
        assertTrue(activity.pendingPhoto);
    }

    @Test
    public void longPressLocksTrackingAndCancelsCountdown() {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        tap();
        faces(CENTRE);
        // A centred face after unlocking starts the countdown, because the option is on by
        // default.
        assertTrue(activity.timerTaskTakeTime != null);

        long down = SystemClock.uptimeMillis();
        // The finger is held for 700 ms of main-looper time, longer than a long press needs,
        // before the up event.
        activity.faceView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        activity.faceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(activity.isScreenLocked);
        assertNull(activity.timerTaskTakeTime);
        // The long press sends 0x33 and then 0x55 and cancels the running countdown.
        assertEquals(Arrays.asList(0x33, 0x55), screen.sent);

        // Once locked, a face off the band sends nothing more.
        faces(LEFT);
        assertEquals(Arrays.asList(0x33, 0x55), screen.sent);
    }

    /**
     * Point tracking, on a screen opened for the second time (leaving it releases the shared
     * tracker): AI button, a double tap on a bright square, then the tracker's rectangle on the
     * square turns the gimbal toward it.
     */
    @Test
    public void doubleTapTracksPointAndTurnsGimbal() throws Exception {
        CameraScreen.start().finish();
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // The AI button switches from face tracking to point tracking.
        activity.aiButton.performClick();
        tap();
        long down = SystemClock.uptimeMillis();
        // Two down-up pairs 60 ms apart at one screen point make a double tap.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            activity.faceView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 60, actions[i], 150, 640, 0));
        }
        ShadowLooper.idleMainLooper();

        // The tracker turns the front camera's 640x480 frame upright and mirrored, and maps the
        // screen at the scale (3) and crop (60) it got from the default 1080x1920 screen, as
        // setCameraConfig runs before onSurfaceChanged: screen (150, 640) is column 427, row 370.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        Arrays.fill(frame, 0, 640 * 480, (byte) 0x20);
        // A bright 30 × 30 square in rows 355..384 and columns 412..441, centred on column 427 and
        // row 370, the mapped tap point.
        for (int row = 355; row < 385; row++) {
            Arrays.fill(frame, row * 640 + 412, row * 640 + 442, (byte) 0xe0);
        }
        // The first frame lets the tracker lock on and report a detection, and the second frame
        // makes it send a turn.
        shadowOf(activity.cameraController.getCamera()).invokePreviewCallback(frame);
        await(() -> activity.faceDetected);
        shadowOf(activity.cameraController.getCamera()).invokePreviewCallback(frame);
        await(() -> !screen.sent.isEmpty());
        // A single 0x11 is expected for a target at the tap point.
        assertEquals(Arrays.asList(0x11), screen.sent);
        // Reads the face view's private list of drawn rectangles by reflection. The first one must
        // cover the tapped screen point.
        List<RectF> shown = ReflectionHelpers.getField(activity.faceView, "faces");
        assertTrue(shown.get(0).contains(150, 640));
    }

    /** The gallery entry shows the newest DCIM photo, cropped square and drawn round. */
    @Test
    public void photoButtonShowsNewestPhotoRound() throws Exception {
        MediaStoreStandIn.register();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // IMG_2 is the newer file (10 s ago against 20 s) and 20 pixels high, so a diameter of 20
        // shows that the newest photo was chosen.
        photo(new File(camera, "IMG_1.jpg"), 30, System.currentTimeMillis() - 20000);
        photo(new File(camera, "IMG_2.jpg"), 20, System.currentTimeMillis() - 10000);
        screen = CameraScreen.start();
        await(() -> screen.activity.photoButton.getDrawable() instanceof CircleBitmapDrawable);
        assertEquals(20, ((CircleBitmapDrawable) screen.activity.photoButton.getDrawable()).diameter);
    }

    /** A JPEG twice as wide as high, so its thumbnail is height pixels round. */
    private static void photo(File file, int height, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A bitmap twice as wide as it is high, compressed as JPEG at quality 90.
            Bitmap.createBitmap(height * 2, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set after the stream closes, because writing the file resets its modification time.
        file.setLastModified(modified);
    }

    /** Waits, bounded, for work on another thread (tracker, MediaLoader) to show on the main one. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 × 10 ms = 5 s, idling the main looper each round so that results posted by
        // worker threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // A final idle and assert, so a timeout fails the test instead of passing silently.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** A single tap on the face view, which unlocks tracking. */
    private void tap() {
        long down = SystemClock.uptimeMillis();
        // A 50 ms tap counts as a single tap, not a long press.
        screen.activity.faceView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.activity.faceView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Idling 400 ms passes the double-tap window, so the single tap is confirmed and tracking
        // unlocks.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(screen.activity.isScreenLocked);
        // Clears values sent so far so the caller's asserts see only later sends.
        screen.sent.clear();
    }

    /** The countdown entry of the option dialog; closing the dialog unlocks tracking again. */
    private void toggleCountdownOption() {
        screen.activity.optionImage.performClick();
        screen.activity.countdownLayout.performClick();
        // Cancelling the option dialog closes it, and the 200 ms idle lets the unlock it triggers
        // run.
        screen.activity.optionDialog.cancel();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(screen.activity.isScreenLocked);
        screen.sent.clear();
    }

    /** Faces as the effect SDK reports them, through the AR scene callback. */
    private void faces(RectF... rects) {
        List<NvsARSceneManipulate.NvsFaceBoundingRectInfo> infos = new ArrayList<>();
        for (RectF rect : rects) {
            NvsARSceneManipulate.NvsFaceBoundingRectInfo info = new NvsARSceneManipulate.NvsFaceBoundingRectInfo();
            info.faceBoundingRect = rect;
            infos.add(info);
        }
        // Calls the manipulate object's callback directly, then idles so the handling posted to
        // the main thread runs.
        screen.activity.arSceneEffect.getARSceneManipulate().callback.notifyFaceBoundingRect(infos);
        ShadowLooper.idleMainLooper();
    }
}
