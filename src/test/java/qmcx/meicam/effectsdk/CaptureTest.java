/*
 * Robolectric tests of the camera screen's capture paths: a high-pixel still photo, video
 * recording started and stopped with the shutter, recordings that stop at their time limit, and a
 * recording whose setup fails. Each test opens a CameraScreen and stores it in the shared field,
 * and the @After method closes it. CameraScreen's frame() and tick() are used to move rendering
 * and the record clock forward. Saved files are found through the media scanner shadow.
 * scannedPath polls for them because the save can finish on another thread.
 */
package qmcx.meicam.effectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Taking a picture on the "high pixel" path and recording video, on the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Each test assigns this before acting, and finish() releases it after every test.
     */
    private CameraScreen screen;

    @After
    public void finish() {
        screen.finish();
    }

    /** The camera's photo goes through EffectPipeline, turned upright as the preview, into DCIM/Camera. */
    @Test
    public void highPixelShotSavesCameraPhotoThroughPipeline() throws Exception {
        // The flag is committed synchronously before start(), so the activity already sees it when
        // it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE).edit()
                .putBoolean("hightPixel", true).commit();
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // The size is read before the click, from the same camera the shot is taken with.
        Camera.Size picture = activity.cameraController.getCamera().getParameters().getPictureSize();
        activity.shutterButton.performClick();

        String path = scannedPath();
        assertTrue(path, path.contains("/DCIM/Camera/"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The saved JPEG swaps the camera's sides because it is turned upright, so the picture
        // height becomes the file's width and the picture width becomes its height.
        assertEquals(picture.height, options.outWidth);
        assertEquals(picture.width, options.outHeight);
        // The main looper runs one second of posted work so that re-enabling the shutter after the
        // save can take place.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(activity.shutterButton.isEnabled());
    }

    @Test
    public void shutterInVideoModeStartsAndStopsRecording() throws Exception {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        // The screen switches to video mode first, so the shutter click starts a recording instead
        // of taking a photo.
        activity.videoTypeButton.performClick();
        activity.shutterButton.performClick();
        assertEquals(View.VISIBLE, activity.recordTimeText.getVisibility());
        assertFalse(activity.shutterButton.isEnabled());
        // Polls for up to 100 × 20 ms = 2 s, because the recorder output is set off the main
        // thread.
        for (int i = 0; i < 100 && activity.videoRecorderOutput == null; i++) {
            Thread.sleep(20);
        }
        // One rendered frame lets the recorder output create its EGL surface.
        screen.frame();
        assertNotNull(activity.videoRecorderOutput.eglSurface);

        // After one tick the shutter is still disabled and after the second it is enabled, so a
        // recording can't be stopped before two ticks.
        screen.tick();
        assertFalse(activity.shutterButton.isEnabled());
        screen.tick();
        assertTrue(activity.shutterButton.isEnabled());
        activity.shutterButton.performClick();
        // The second shutter click ends the recording and hands the file to the media scanner.
        assertFalse(activity.isRecording);
        String path = scannedPath();
        assertTrue(path, path.contains("/DCIM/Camera/"));
        // A non-empty file shows that data was written, not just created.
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void timeSettingsStopRecordingAtThirtyAndSixtyTicks() throws Exception {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        activity.videoTypeButton.performClick();
        // Index s picks the 15 s button for s = 0 and the 30 s button for s = 1. The loop expects
        // a stop after 30 × (s + 1) ticks, which is 30 and then 60.
        android.widget.Button[] settings = {activity.videoTime15sButton, activity.videoTime30sButton};
        for (int s = 0; s < settings.length; s++) {
            settings[s].performClick();
            activity.shutterButton.performClick();
            // Ticks 1 up to one short of the limit, for example 29 when s = 0, must leave the
            // recording running. The next tick then stops it.
            for (int i = 1; i < 30 * (s + 1); i++) {
                screen.tick();
            }
            assertTrue(activity.isRecording);
            screen.tick();
            assertFalse(activity.isRecording);
            assertTrue(scannedPath().endsWith(".mp4"));
            // Clears the scanned paths so that the next pass's scannedPath again finds exactly one
            // file.
            ShadowMediaScannerConnection.reset();
        }
    }

    /** A recording that can't be set up (here DCIM/Camera is a file, not a folder) doesn't start. */
    @Test
    public void failedRecorderSetupLeavesShutterReady() throws Exception {
        screen = CameraScreen.start();
        MainActivity activity = screen.activity;
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // A plain file named Camera takes the place where the recorder needs a folder, so setting
        // up the output fails.
        new File(dcim, "Camera").createNewFile();
        activity.videoTypeButton.performClick();
        activity.shutterButton.performClick();
        assertFalse(activity.isRecording);
        // A second click tries again against the same blocked path, and the record timer text must
        // stay hidden.
        activity.shutterButton.performClick();
        assertEquals(View.INVISIBLE, activity.recordTimeText.getVisibility());
    }

    /** The one path sent to the media scanner, waited for as the GL thread may save it. */
    private String scannedPath() throws InterruptedException {
        // Waits for up to 100 × 20 ms = 2 s for any path to appear.
        for (int i = 0; i < 100 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(20);
        }
        Set<String> paths = ShadowMediaScannerConnection.getSavedPaths();
        // Exactly one path is expected, so a duplicate save or a leftover path from an earlier
        // step fails the test.
        assertEquals(1, paths.size());
        return paths.iterator().next();
    }
}
