/*
 * Builds MainActivity under Robolectric after resetting the shared state the screen reads at
 * start, and gives tests methods that act for the threads a device would drive. The constructor
 * does all its set-up before buildActivity(...).setup(), because the activity reads the BLE
 * client, camera config, orientation, cameras, permissions and media info while it is created and
 * resumed. start() then runs surface() once. frame(), tick() and surface() each idle the main
 * looper after acting, so posted work has run before a test checks any state.
 */
package qmcx.meicam.effectsdk;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.ble.BleClient;
import app.storage.DeviceOrientation;
import app.tracking.CameraConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/**
 * The camera screen (MainActivity) as the app starts it, for the tests; not a test itself.
 * Robolectric plays the host: a back camera (id 0) and a front one (id 1), the screen's
 * permissions granted, its sounds given media info, the singletons fresh, the phone upright. Its
 * GLSurfaceView never calls the renderer, so surface() and frame() play the GL thread; tick()
 * plays the screen's Timer; sent lists the gimbal commands MainActivity hands to BleClient (from
 * any thread: point tracking turns the gimbal from the tracker's).
 */
class CameraScreen {
    static final int WIDTH = 720;
    static final int HEIGHT = 1280;

    /**
     * Synchronised so the tracker's thread can add commands while a test reads the list.
     */
    final List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** Starts the screen (created, resumed, shown) with a 720x1280 surface. */
    static CameraScreen start() {
        CameraScreen screen = new CameraScreen();
        screen.surface();
        return screen;
    }

    private CameraScreen() {
        // Replaces the singleton so MainActivity's commands land in sent instead of going over a
        // Bluetooth link.
        BleClient.instance = new BleClient(null, null) {
            @Override
            public void sendCommand(int command) {
                sent.add(command);
            }
        };
        CameraConfig.instance.resetDefaults();
        // Written through reflection because the field is static and would otherwise keep what an
        // earlier test left.
        ReflectionHelpers.setStaticField(DeviceOrientation.class, "orientation", 1);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.requiredPermissions);
        // Every sound source gets a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The GL thread's start: the surface is created, then sized. */
    void surface() {
        // Created and then sized, in the order GLSurfaceView calls them.
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, WIDTH, HEIGHT);
        ShadowLooper.idleMainLooper();
    }

    /** One grey preview frame (NV21 of the preview size) from the open camera, then its draw. */
    byte[] frame() {
        Camera.Size size = activity.cameraController.getPreviewSize();
        // NV21 size for the open camera's preview; 640x480, for example, gives 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 0x80 in both luma and chroma gives mid grey with neutral colour.
        Arrays.fill(data, (byte) 0x80);
        shadowOf(activity.cameraController.getCamera()).invokePreviewCallback(data);
        ShadowLooper.idleMainLooper();
        // The draw follows the preview callback and looper idle, so the frame just delivered is
        // the one drawn.
        activity.onDrawFrame(null);
        ShadowLooper.idleMainLooper();
        return data;
    }

    /**
     * One half-second tick of the countdown or recording clock: the task the screen scheduled on
     * its java.util.Timer runs here instead (cancelled first, so the Timer adds no ticks).
     */
    void tick() {
        TimerTask task = activity.timerTaskTakeTime;
        // cancel() only removes the task from the Timer's schedule; calling run() directly still
        // executes it.
        task.cancel();
        task.run();
        ShadowLooper.idleMainLooper();
    }

    /** Pauses and destroys the screen, as leaving it does. */
    void finish() {
        // Pause, stop and destroy run in the order the activity lifecycle requires.
        controller.pause().stop().destroy();
    }
}
