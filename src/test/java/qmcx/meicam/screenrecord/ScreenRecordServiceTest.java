/*
 * Runs ScreenRecordService under Robolectric, with subclasses of BleClient and FaceTracker put in
 * the singletons. It draws a face photo onto the service's ImageReader surface one frame at a time
 * and checks which gimbal commands come out, and after which frame. setUp installs the two
 * singletons and the accelerometer. start() builds the service and sets screen and photo. show()
 * draws a frame and blocks until one detection has run. settle() drains the service's executor so
 * that sent is final before it is compared. The fields sent, frames, detected and slow are shared
 * between the test thread and the threads detection runs on, so each is synchronized, atomic, a
 * semaphore or volatile.
 */
package qmcx.meicam.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import app.ble.BleClient;
import app.tracking.FaceTracker;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {

    /**
     * Each entry is "frames detected so far:command in hex", for example "54:22" for command 0x22
     * sent after the 54th detection. The list is synchronized because detections add to it off the
     * test thread.
     */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts detectFaces calls. sendCommand reads it to stamp each command.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Gets one permit per finished detection, so each show() consumes exactly one frame's
     * detection.
     */
    private final Semaphore detected = new Semaphore(0);
    // While set, each detection waits for a permit here after it is done, as a slow one would.
    private volatile Semaphore slow;
    /**
     * Registered with the shadow SensorManager in setUp, and used again in start() and in the
     * turning test to send gravity readings.
     */
    private Sensor accelerometer;
    private Surface screen;
    private Bitmap photo;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Gimbal commands, noted with the number of frames detected so far.
        BleClient.instance = new BleClient(app, null) {
            @Override
            public void sendCommand(int command) {
                // Integer.toHexString turns command 0x11 into "11", so the entry "2:11" means 0x11
                // was sent once two frames had been detected.
                sent.add(frames.get() + ":" + Integer.toHexString(command));
            }
        };
        // The service's tracker, counting the frames it looks at.
        FaceTracker.instance = new FaceTracker(app) {
            @Override
            public RectF detectFaces(byte[] data, int w, int h) {
                // Counted before the real detection, so a command sent as a result of this frame
                // carries this frame's number.
                frames.incrementAndGet();
                try {
                    return super.detectFaces(data, w, h);
                } finally {
                    // The volatile is read once, so a detection that saw the semaphore still waits
                    // on it after the test sets slow back to null; slowDetectionSeesNewFrames
                    // depends on this to release exactly that detection.
                    Semaphore busy = slow;
                    // Released before blocking, so show() returns while this detection is still
                    // held. Because it sits in finally, it is also released when detection throws,
                    // which keeps show() from hanging until its timeout.
                    detected.release();
                    if (busy != null) {
                        busy.acquireUninterruptibly();
                    }
                }
            }
        };
        // The app targets API 28, for which Android doesn't ask for a MediaProjection callback
        // before capture (change 269849258); Robolectric leaves unknown changes on.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without a registered accelerometer the shadow SensorManager has no sensor to offer, and
        // the events sent in start() would reach no listener.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        // Reset after each test so the overrides and the two singletons don't carry into the next
        // one.
        Compatibility.clearOverrides();
        BleClient.instance = null;
        FaceTracker.instance = null;
    }

    /** The screen-capture grant the system gives ScreenActivity: a projection token that allows all. */
    private static Intent captureGrant() {
        final Binder token = new Binder();
        // In the proxy, asBinder answers the token, every boolean method answers true, every int
        // method answers 0, and everything else, void methods included, answers null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy makes the token's queryLocalInterface give it back, so
        // IMediaProjection.Stub.asInterface on this binder returns the proxy with no IPC.
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        // MediaProjectionManager.getMediaProjection reads the projection binder from this extra of
        // the result intent.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    private void show(int x) throws InterruptedException {
        show(x, 600);
    }

    /** Shows the face centred at (x, y) on the captured screen (none for x < 0) and waits for its detection. */
    private void show(int x, int y) throws InterruptedException {
        draw(x, y);
        // Fails the test if no detection finishes within 10 seconds of the frame being posted.
        assertTrue(detected.tryAcquire(10, TimeUnit.SECONDS));
    }

    private void draw(int x, int y) {
        Canvas canvas = screen.lockHardwareCanvas();
        // The grey fill wipes the previous frame's face, so show(-1) posts a frame with no face at
        // all.
        canvas.drawColor(Color.GRAY);
        if (x >= 0) {
            // The face, about 75 pixels wide at (247, 66) in the photo, drawn 2.5 times as large.
            canvas.drawBitmap(photo, new Rect(204, 23, 364, 183), new Rect(x - 200, y - 200, x + 200, y + 200), null);
        }
        // Posting queues the frame to the service's ImageReader. That is what the service captures
        // and hands to detection.
        screen.unlockCanvasAndPost(canvas);
    }

    /** Starts the service as ScreenActivity does, with the phone held upright (portrait, bands at 216 and 504 of the 720-pixel width). */
    private ScreenRecordService start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenRecordService.class)
                .putExtra("resultCode", Activity.RESULT_OK).putExtra("resultData", captureGrant()).putExtra("mScreenDensity", 320);
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class, intent).create().startCommand(0, 1).get();
        shadowOf(service.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                new SensorEvent(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, new float[]{0, 9.8f, 0}));
        screen = ReflectionHelpers.<ImageReader>getField(service, "mImageReader").getSurface();
        // The photo comes from the host's OpenCV sample data; readAllBytes throws, failing the
        // test, if that file is absent.
        byte[] jpeg = Files.readAllBytes(Paths.get("/usr/share/doc/opencv-doc/examples/data/messi5.jpg"));
        photo = BitmapFactory.decodeStream(new ByteArrayInputStream(jpeg));
        return service;
    }

    /** Lets the detections under way finish, with what they send. */
    private static void settle(ScreenRecordService service) throws InterruptedException {
        ExecutorService executor = ReflectionHelpers.getField(service, "executor");
        // shutdown refuses new tasks but lets the queued detections run and send. awaitTermination
        // returns false after 10 seconds, and the assertTrue then fails.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    }

    /** The job: faces on the captured screen turn the gimbal by band, as ScreenActivity starts the service, upright and turned. */
    @Test
    public void facesTurnTheGimbalByBand() throws Exception {
        ScreenRecordService service = start();
        show(360); // frame 1, centred: nothing to undo
        for (int i = 0; i < 52; i++) { // frames 2-53, left, at two places so the rectangle never stands still
            // In portrait, x of 100 or 120 lies under the left band edge at 216, 580 lies over the
            // right edge at 504, and 360 lies between them.
            show(i % 2 == 0 ? 100 : 120);
        }
        show(580); // frame 54, right
        show(100); // frame 55, left
        show(360); // frame 56, centred
        for (int i = 0; i < 73; i++) { // frames 57-129, no face
            show(-1);
        }
        // Reverse landscape: bands along the 1280-pixel height (384 and 896), mirrored.
        shadowOf(service.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                new SensorEvent(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, new float[]{-9.8f, 0, 0}));
        // In reverse landscape, y of 250 lies under 384 and, mirrored, counts as right; 1040 lies
        // over 896 and counts as left; 640 lies between the two.
        show(360, 250); // frame 130, near the top: right
        show(360, 1040); // frame 131, near the bottom: left
        show(360, 640); // frame 132, centred
        settle(service);
        // Command 0x11 follows left faces, 0x22 right faces and 0x33 centred ones. The "127:33"
        // entry comes after the face-free frames from 57 onwards, and frame 1, already centred,
        // sends nothing.
        assertEquals(Arrays.asList("2:11", "53:11", "54:22", "55:11", "56:33", "127:33", "130:22", "131:11", "132:33"), sent);
    }

    /** Detection slower than the screen: a face moving on the left while one detection is busy is not taken for a still one. */
    @Test
    public void slowDetectionSeesNewFrames() throws Exception {
        ScreenRecordService service = start();
        Semaphore busy = new Semaphore(0);
        // Set before show(), so frame 1's detection releases detected and then blocks on busy.
        slow = busy;
        show(100); // frame 1, left, detected; its detection stays busy
        for (int i = 0; i < 5; i++) { // the face moves on while it is busy
            // draw, not show: the held detection releases no permits, so waiting here would time
            // out.
            draw(i % 2 == 0 ? 120 : 100, 600);
        }
        // Runs an empty task on the background handler and waits up to 10 seconds for it, so the
        // five frames queued ahead of it on that thread have been delivered to the service.
        ReflectionHelpers.<Handler>getField(service, "mBackgroundHandler").runWithScissors(() -> { }, 10000); // they have reached the service
        // slow is cleared before the release, so detections that start later don't block. The one
        // permit then frees frame 1's detection, which captured busy.
        slow = null;
        busy.release();
        settle(service);
        // Only frame 1's command is expected. The face that kept moving between 100 and 120 during
        // the busy detection must not produce a second 0x11.
        assertEquals(Arrays.asList("1:11"), sent);
    }

    /** Stopping the service lets go of the orientation sensor, the capture thread and the image reader. */
    @Test
    public void destroyReleasesSensorThreadAndReader() throws Exception {
        ScreenRecordService service = start();
        // Fetched before onDestroy so the thread can still be joined afterwards.
        HandlerThread thread = ReflectionHelpers.getField(service, "mCameraThread");
        service.onDestroy();
        // An empty listener list means the service unregistered its accelerometer listener.
        assertTrue(shadowOf(service.getSystemService(SensorManager.class)).getListeners().isEmpty());
        thread.join(10000);
        // join waits at most 10 seconds, so a thread that never quits is caught here instead of
        // hanging the test.
        assertFalse(thread.isAlive());
        // The surface becomes invalid once its ImageReader is closed.
        assertFalse(screen.isValid());
    }
}
