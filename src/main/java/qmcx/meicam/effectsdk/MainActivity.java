/*
 * Runs a camera screen that shows live preview through a chain of SDK video effects on a
 * GLSurfaceView, takes photos and videos, and steers an external device over Bluetooth by where
 * faces sit in the frame. Each camera frame reaches the app twice: previewCallback hands the raw
 * bytes to effectRenderer and, in point mode, to faceTracker, while the SurfaceTexture on
 * textureIds[0] lets drawFrame on the GL thread run the effects, feed the recorder and draw to
 * screen. Face rectangles come from the AR Scene effect callback in face mode or from FaceTracker
 * in point mode, and handleFaceTurn compares them with a central band to send turn commands and
 * start a countdown. One Timer drives a half-second tick through mainHandler, and takeStatus is
 * the capture state shared by the UI, GL, camera and tracker threads. onCreate builds views and
 * state, onResume rebuilds the effects and restarts the preview, and onPause stops recording and
 * releases the camera and GL-side effects, waiting up to one second.
 */
package qmcx.meicam.effectsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meicam.effect.sdk.NvsARSceneManipulate;
import com.meicam.effect.sdk.NvsAssetPackageParticleDescParser;
import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsParticleSystemContext;
import com.meicam.effect.sdk.NvsRational;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.effect.sdk.NvsVideoResolution;

import app.ble.BleClient;
import app.effect.config.CameraController;
import app.effect.config.EffectConfig;
import app.effect.config.EffectPipeline;
import app.effect.config.EffectRenderer;
import app.beauty.ShapeAdapter;
import app.beauty.ShapeItem;
import app.effect.config.record.AudioRecorder;
import app.effect.config.record.RecordItem;
import app.effect.config.record.RecorderOutput;
import app.effect.config.record.VideoRecorder;
import app.storage.DeviceOrientation;
import app.storage.FileUtils;
import app.storage.GlUtil;
import app.storage.ImageProcessor;
import app.effect.config.storage.ShaderUtils;
import app.storage.ToastUtil;
import app.gallery.MediaLoader;
import app.preview.CircleBitmapDrawable;
import app.tracking.CameraConfig;
import app.tracking.FaceTracker;
import app.tracking.ImageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import qmcx.com.trackercamera.R;
import qmcx.meicam.effectsdk.activity.PreviewActivity;
import qmcx.meicam.effectsdk.activity.SettingActivity;
import qmcx.meicam.widget.FaceView;

/**
 * The activity is its own GL renderer, SurfaceTexture frame listener, click handler and tracker
 * listener, so its methods run on several threads: GL callbacks on the GLSurfaceView thread,
 * clicks and handler messages on the main thread, and preview, tracker and effect callbacks on
 * their own threads. previewStarted is read and written under cameraMutex and frameAvailable under
 * the activity's monitor; the other shared fields are plain fields.
 */
public class MainActivity extends AppCompatActivity implements SurfaceTexture.OnFrameAvailableListener,
        GLSurfaceView.Renderer, View.OnClickListener, FaceTracker.TrackerListener {

    private static final String TAG = "MainActivity";

    /**
     * The what code of the half-second tick posted by timerTaskTakeTime; handleMessage decides
     * from takeStatus whether it drives the countdown, the capture or the recording clock.
     */
    private static final int MESSAGE_TIMEOUT = 1;
    /**
     * The what code of the half-second tick posted by timerTaskRemoveDialog while a bottom dialog
     * is open.
     */
    private static final int MSG_DIALOG_TICK = 100;

    /**
     * NONE lets handleFaceTurn start a new countdown; READY means the countdown is ticking; START
     * is set on tick 6 and the next tick captures or starts recording; RUNNING means recording;
     * FINISH follows a capture or a stopped recording until something returns it to NONE.
     */
    private static final int TAKE_PIC_NONE = 0;
    private static final int TAKE_PIC_READY = 1;
    private static final int TAKE_PIC_START = 2;
    private static final int TAKE_PIC_RUNNING = 3;
    private static final int TAKE_PIC_FINISH = 4;

    /**
     * turnStatus records which command went out last: LEFT after 0x11, RIGHT after 0x22, and RESET
     * after 0x33 is sent or when tracking state is cleared.
     */
    private static final int TURN_STATE_RESET = 0;
    private static final int TURN_STATE_LEFT = 1;
    private static final int TURN_STATE_RIGHT = 2;

    /**
     * In FACE mode faces come from the AR Scene effect through notifyFaceBoundingRect; in POINT
     * mode a double tap starts FaceTracker, which previewCallback then feeds.
     */
    private static final int TRACKER_MODE_FACE = 0;
    private static final int TRACKER_MODE_POINT = 1;

    /**
     * Counted in MSG_DIALOG_TICK ticks; every control inside a dialog sets
     * removeDialogTimerCounter back to 0, so the limit only runs out while the user does nothing.
     */
    private static final int DIALOG_IDLE_TICKS = 10;
    /**
     * While the face stays on one side, the same turn command is repeated on every 51st
     * handleFaceTurn call: the first call sends it and sets turnCooldownCount to 50, the next 50
     * calls count it down to 0, and the call after that sends it again.
     */
    private static final int TURN_INTERVAL = 50;

    /**
     * onClick and the START tick read captureMode: in PICTURE the shutter takes a photo, in VIDEO
     * it starts or stops recording.
     */
    private static final int CAPTURE_MODE_PICTURE = 3001;
    private static final int CAPTURE_MODE_VIDEO = 3002;

    /**
     * Attribute token for EGL_RECORDABLE_ANDROID; chooseEglConfig adds it with the value 1 so the
     * chosen config can also back a surface that feeds a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    // OpenGL's objects
    public static float[] vertexCoords = {-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, 1.0F, 1.0F};
    /**
     * Indices into the four corners of vertexCoords; initVertexBuffers copies them into
     * indexBuffer and drawTexture draws with them.
     */
    public static short[] drawIndices = {0, 1, 2, 0, 2, 3};
    /**
     * hasPermissions needs all four granted; requestPermissionsOrStartPreview asks for the whole
     * array with request code 2.
     */
    public static final String[] requiredPermissions = {"android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"};

    /**
     * Made on the GL thread by initTextures around textureIds[0]; startCameraPreview returns early
     * while it is null, which is why onSurfaceCreated posts a preview start once the texture
     * exists.
     */
    public SurfaceTexture cameraTexture;
    public RelativeLayout subsidiaryLayout;
    /**
     * Built in startCameraPreview from the camera preview size, swapped to upright when
     * cameraRotation is 90 or 270; drawFrame sizes effect processing by it and startVideoRecording
     * sizes the recorder by it, so it is null until the first preview start.
     */
    public NvsVideoResolution videoResolution;
    public ImageView beautyButton;
    public FaceTracker faceTracker;
    /**
     * Buckets the sensor angle into screenRotation 0 to 3 and re-lays the UI through
     * setScreenOrientation; enabled once in onCreate and disabled in onDestroy.
     */
    public OrientationEventListener screenOrientationListener;
    public NvsEffectSdkContext effectSdkContext;
    public Button beautyTabButton;
    public EffectRenderer effectRenderer;
    public Button shapeTabButton;
    /**
     * Stores the raw sensor angle in deviceRotation for the effects; enabled from
     * startCameraPreview when the device can detect orientation.
     */
    public OrientationEventListener orientationListener;
    public RelativeLayout beautyTabLayout;
    public ImageButton shutterButton;
    public TextView beautyValueLabel;
    public Button pictureTypeButton;
    public Button videoTypeButton;
    public View optionView;
    public View leftView;
    public SeekBar beautySeekBar;
    public LinearLayout flashLayout;
    public LinearLayout recordTypeLayout;
    public RecyclerView beautyListView;
    public ImageView flashImage;
    public ImageView switchCameraButton;
    public LinearLayout zoomLayout;
    public View beautyView;
    public Button whiteningModeButton;
    public LinearLayout exposeLayout;
    public SeekBar shapeSeekBar;
    public CheckBox correctionColorBox;
    public LinearLayout settingLayout;
    public RecyclerView shapeListView;
    public CheckBox sharpnessBox;
    public LinearLayout countdownLayout;
    public GLSurfaceView glSurfaceView;
    public CheckBox beautyEnableBox;
    public ImageView countdownImage;
    public ImageView focusRectView;
    public AlertDialog optionDialog;
    public AlphaAnimation fadeAnimation;
    public ImageView optionArrow;
    public View zoomExposeView;
    public ImageView photoButton;
    public AlertDialog mainDialog;
    public ImageView effectsButton;
    public Button shapeResetButton;
    public ImageView filterButton;
    public CheckBox shapeEnableBox;
    public ImageView arSceneButton;
    public View filterView;
    public LinearLayout faceModeLayout;
    /**
     * Set only when every permission is already granted at start or when the first permission
     * result is a grant; startCameraPreview does nothing while it is false.
     */
    public boolean permissionGranted;
    public RecyclerView filterListView;
    public Button singleFaceButton;
    public Button doubleFaceButton;
    /**
     * Display orientation of the camera in degrees, 0, 90, 180 or 270, computed by
     * getCameraDisplayOrientation in prepareCamera; it decides whether videoResolution swaps width
     * and height and is passed to every effect call.
     */
    public int cameraRotation;
    public String filterName;
    public LinearLayout videoTimeLayout;
    public int screenWidth;
    public View particleView;
    public Button videoTimeNoneButton;
    public int screenHeight;
    public LinearLayout particleIntensityLayout;
    public Button videoTime15sButton;
    /**
     * Program and locations are filled by initShaderProgram on the GL thread and used only by
     * drawTexture.
     */
    public int shaderProgram;
    public SeekBar particleNumberBar;
    public Button videoTime30sButton;
    public FloatBuffer vertexBuffer;
    public SeekBar particleSizeBar;
    public ShortBuffer indexBuffer;
    public RecyclerView particleListView;
    public RelativeLayout mainBottomLayout;
    /**
     * Created once by initTextures and kept across GL surface re-creation; onDestroy quits it. Its
     * handler ignores all messages.
     */
    public HandlerThread processThread;
    public Handler processHandler;
    public String particleName;
    /**
     * Reset to the current time on each preview start; drawFrame and the still pipeline pass the
     * milliseconds since then as the effect time, so effects restart at time 0 after each camera
     * switch or resume.
     */
    public long recordStartTime;
    /**
     * Emitter names parsed from the last particle package installed with packageType 0; null until
     * then, and every emitter update checks it first.
     */
    public List<String> particleEmitterNames;
    public View arSceneView;
    public RecyclerView arSceneListView;
    public int textureUniform;
    public String sceneId;
    public int attribTexCoord;
    public ImageView bluetoothButton;
    public int attribPosition;
    public ImageView optionImage;
    public int uniformTransform;
    public ImageView aiButton;
    public TextView recordTimeText;
    public RelativeLayout selectLayout;
    public FloatBuffer textureCoordBuffer;
    public LinearLayout operationSubLayout;
    public BleClient bleClient;
    public RelativeLayout subLoveLayout;
    public ImageView loveImage;
    public Context context;
    public ImageView lockImage;
    /**
     * The AR Scene effect created in setupEffects; the beauty, shape and scene controls read and
     * write its parameters by string key, and its callback delivers the faces used in face mode.
     */
    public NvsVideoEffect arSceneEffect;
    public VideoRecorder videoRecorder;
    public RelativeLayout lockLayout;
    public NvsEffect filterEffect;
    /**
     * Set on the GL thread by updateRecorder when the RecorderOutput starts and cleared when it
     * stops; drawFrame renders into it while recording.
     */
    public RecorderOutput videoRecorderOutput;
    public FaceView faceView;
    public NvsEffect particleEffect;
    /**
     * Context made by initEgl on the GL thread, sharing objects with the renderer's context, so
     * the recorder output can read processedTexture.
     */
    public EGLContext eglContext;
    /**
     * Applies the same effects to full-resolution stills in the high-pixel photo path; a new one
     * is made on each onResume because onPause releases the old one.
     */
    public EffectPipeline effectPipeline;
    public ImageView countdownView;
    public CameraController cameraController;
    public ProgressBar progressBar;
    // 1 = front camera, 0 = back camera
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Starts in picture mode; switchMode is the only method that changes it.
     */
    public int captureMode = CAPTURE_MODE_PICTURE;
    public boolean humanDetectionInitialized = false;
    public boolean previewStarted = false;
    /**
     * Transform from the SurfaceTexture, refreshed in drawFrame each time a new camera image is
     * latched and sent to the shader as textureTransform.
     */
    public float[] textureMatrix = new float[16];
    public boolean cameraMirrored = false;
    /**
     * Lock for previewStarted, which the preview callback thread sets and the UI and GL threads
     * read or clear.
     */
    public final Object cameraMutex = new Object();
    /**
     * Set by onFrameAvailable and cleared by drawFrame after updateTexImage, both under the
     * activity's monitor, so an image is latched only when one has arrived.
     */
    public boolean frameAvailable = false;
    public boolean optionFlashOn = false;
    /**
     * Raw angle in degrees from orientationListener, or ORIENTATION_UNKNOWN (-1) when the device
     * lies flat; passed unchanged to the effect calls.
     */
    public int deviceRotation = 0;
    /**
     * Sixteen floats that initTextures copies into textureCoordBuffer; drawTexture reads them four
     * floats per vertex.
     */
    public float[] textureCoords = {0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F,
            1.0F, 0.0F, 1.0F};
    /**
     * Holds the single OES texture that the camera SurfaceTexture writes into, generated in
     * initTextures.
     */
    public int[] textureIds = new int[1];
    public boolean isRecording = false;
    /**
     * Texture id drawFrame got from the effects on its last run; updateRecorder sets the recorder
     * up only once it is above 0, that is after at least one frame was processed.
     */
    public int processedTexture = 0;
    /**
     * Set by startVideoRecording; the first recording frame in drawFrame uses it to make a fresh
     * shared EGL context, set up the recorder output and clear the flag.
     */
    public boolean startCaptureRequested = false;
    /**
     * Starts true and no method here assigns it; setupEffects creates and configures the AR Scene
     * effect only while it is true.
     */
    public boolean beautyCheckedDefault = true;
    /**
     * Tracks which tab of the beauty dialog is showing; the tab listeners bound in onClick swap
     * the visible controls only when this says the other tab is active.
     */
    public boolean beautyTabSelected = true;
    /**
     * Index of the tapped beauty item; -1 until one is tapped, and the slider listener writes to
     * the effect only for positions 0 to 3.
     */
    public int beautyItemSelectedPosition = -1;
    public ArrayList<ShapeItem> beautyItems = new ArrayList<>();
    // Shape keys whose slider runs in the opposite direction.
    public String[] reversedShapeKeys = {"Face Size Warp Degree", "Face Length Warp Degree", "Face Width Warp Degree",
            "Nose Width Warp Degree"};
    /**
     * List form of reversedShapeKeys, so the shape list and slider can test a key with contains.
     */
    public List<String> reversedShapeKeyList = new ArrayList<>(Arrays.asList(reversedShapeKeys));
    /**
     * Index of the tapped shape item; -1 until one is tapped, and the slider listener ignores
     * moves while it is out of range.
     */
    public int shapeItemSelectedPosition = -1;
    public ArrayList<ShapeItem> shapeItems = new ArrayList<>();
    public ArrayList<ShapeItem> filters = new ArrayList<>();
    public ArrayList<ShapeItem> particles = new ArrayList<>();
    public ImageProcessor imageProcessor = new ImageProcessor();
    public ArrayList<ShapeItem> arScenes = new ArrayList<>();
    /**
     * Filled by setScreenOrientation with faceView's position on screen after each rotation
     * change.
     */
    public int[] windowLocation = new int[2];
    /**
     * Bounds of the central band used by handleFaceTurn, at 2/5 and 3/5 of the screen side that
     * faces move along: a portrait 1080-pixel-wide screen gives 432 and 648.
     */
    public float turnLeft = 0.0F;
    public float turnRight = 0.0F;
    public int previewWidth = 1280;
    public int previewHeight = 720;
    /**
     * -1 means no run of empty face callbacks outside a countdown; otherwise it counts them, and
     * on reaching 30 the callback sends 0x33 once.
     */
    public int noFaceDetectedCounter = -1;
    // 0 = none, 1 = 15s, 2 = 30s
    public int timingMode = 0;
    /**
     * Shared counter of half-second ticks: the countdown uses 0 to 6, and setRecordingUi restarts
     * it at 0 for the recording clock.
     */
    public int tickCount = 0;
    /**
     * One Timer thread runs both TimerTasks; onDestroy cancels it, after which nothing can be
     * scheduled on it again.
     */
    public final Timer timer = new Timer();
    public TimerTask timerTaskTakeTime = null;
    /**
     * Auto-close ticker for the bottom dialog; showDialogAtBottom replaces it and dismissDialog
     * and onPause cancel it.
     */
    public TimerTask timerTaskRemoveDialog = null;
    /**
     * Ticks since the last interaction with the open bottom dialog; reset to 0 by
     * showDialogAtBottom and by every dialog control.
     */
    public int removeDialogTimerCounter = 0;
    // 0 = idle, 1 = countdown, 2 = shoot, 3 = recording, 4 = finished
    public int takeStatus = TAKE_PIC_NONE;
    /**
     * Starts locked, so no tracking happens until the first single tap on faceView.
     */
    public boolean isScreenLocked = true;
    // 0 = face tracking, 1 = point tracking
    public int trackerMode = TRACKER_MODE_FACE;
    // 0 = single face, 1 = double face
    public int faceMode = 0;
    /**
     * Set at the START tick in face mode 1 when the formatted date and minute match one fixed
     * string; it picks the watermark in savePhotoWithWatermark, is passed to savePhoto, and is
     * cleared when the media scan of a saved file completes.
     */
    public boolean isValentine = false;
    /**
     * Handshake for point tracking: previewCallback gives one frame to faceTracker only while this
     * is true and clears it at once, and the tracker callbacks set it again, so at most one frame
     * waits on the tracker.
     */
    public boolean faceDetected = false;
    /**
     * Consecutive face callbacks with no face during a countdown; any face resets it to 0.
     */
    public int missedFaces = 0;
    // 0 = stop, 1 = left, 2 = right
    public int turnStatus = TURN_STATE_RESET;
    public boolean spareFlag = false;
    /**
     * From the "BTStatus" intent extra; it only chooses which Bluetooth icon initState shows.
     */
    public boolean isTestMode = false;
    /**
     * Shared settings instance; loadSettings fills it from the "qmcx_tracker" preferences and
     * saveSettings writes most of it back in onPause.
     */
    public CameraConfig beautySettings = CameraConfig.getInstance();
    /**
     * Set by takePicture in the screen-grab path; drawFrame reads the drawn frame back once and
     * clears it.
     */
    public boolean pendingPhoto = false;
    /**
     * Most recent player made by playSound; each player releases itself when its sound completes.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Calls left before handleFaceTurn repeats the current turn command; see TURN_INTERVAL.
     */
    public int turnCooldownCount = 0;

    /**
     * Gestures on faceView: a single tap unlocks and focuses, a double tap starts point tracking,
     * a long press locks and stops turning.
     */
    public FaceView.TapGestureListener gestureListener = new FaceView.TapGestureListener() {
        @Override
        public void onSingleTap(MotionEvent event) {
            if (isScreenLocked) {
                unlockScreen();
            }
            // Tap-to-focus runs only on a camera that is not the front one and not while
            // recording, since the front branch and recording skip it.
            if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT && !isRecording) {
                // The focus square must fit wholly inside glSurfaceView or the tap is ignored:
                // with a 100-pixel square, half is 50, so a tap at x = 30 is rejected.
                float half = focusRectView.getWidth() / 2;
                if (event.getX() - half >= 0.0F && event.getX() + half <= glSurfaceView.getWidth()
                        && event.getY() - half >= 0.0F && event.getY() + half <= glSurfaceView.getHeight()) {
                    focusRectView.setX(event.getX() - half);
                    focusRectView.setY(event.getY() - half);
                    focusRectView.startAnimation(fadeAnimation);
                    cameraController.focusAt(glSurfaceView, event);
                }
            }
        }

        @Override
        public void onDoubleTap(float x, float y) {
            Log.d("MainActivity", "onSurfaceDoubleClick: ");
            // The tap point is clamped to at least 150 pixels from every edge before tracking
            // starts: on a 1080-pixel-wide screen a tap at x = 1000 becomes 930 and a tap at x =
            // 40 becomes 150.
            if (trackerMode == TRACKER_MODE_POINT && !isRecording) {
                int pointX = (int) x;
                int pointY = (int) y;
                if (pointX < 150) {
                    pointX = 150;
                } else if (pointX > screenWidth - 150) {
                    pointX = screenWidth - 150;
                }
                if (pointY < 150) {
                    pointY = 150;
                } else if (pointY > screenHeight - 150) {
                    pointY = screenHeight - 150;
                }
                faceTracker.startTracking(new Point(pointX, pointY));
                // Opens the handshake so the next preview frame goes to faceTracker.
                faceDetected = true;
            }
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Ignored while recording; otherwise locks tracking, sends 0x33, resets the turn state
            // and cancels a pending countdown.
            if (!isRecording) {
                lockScreen();
                bleClient.sendCommand(0x33);
                turnStatus = TURN_STATE_RESET;
                // The 100 ms delay puts this overlay clear after any face updates already posted
                // to the UI thread by tracker callbacks.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        faceView.setFaces(null);
                    }
                }, 100L);
                cancelCountdownTask();
            }
        }
    };

    /**
     * Runs for each preview frame with the raw image bytes; it marks the preview as started, feeds
     * point tracking and hands the frame to the effects.
     */
    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The first frame after a preview start sets previewStarted; drawFrame passes frames
            // through effectRenderer only after this, so effects never run before real preview
            // data exists.
            if (!previewStarted) {
                synchronized (cameraMutex) {
                    previewStarted = true;
                }
            }
            // A frame reaches the tracker only in point mode, with the screen unlocked and the
            // handshake open; clearing faceDetected first keeps further frames away until a
            // tracker callback answers. In every other case an overlay clear is posted.
            if (trackerMode == TRACKER_MODE_POINT && faceDetected && !isScreenLocked) {
                faceDetected = false;
                faceTracker.onFrame(data);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        faceView.setFaces(null);
                    }
                });
            }
            if (effectRenderer != null) {
                // effectRenderer is null between onPause and the next setupEffects, so frames
                // arriving then are dropped.
                effectRenderer.setYuvFrame(data);
            }
            // The view renders only on request, so each preview frame asks for a draw in addition
            // to onFrameAvailable.
            glSurfaceView.requestRender();
        }
    };

    /**
     * Passes the RecorderOutput to the GL thread when it starts and removes it when it stops;
     * other RecordItem types are ignored.
     */
    public final RecordItem.FullListener videoRecorderListener = new RecordItem.FullListener() {
        @Override
        public void onRecordStart(RecordItem recordItem) {
            if (recordItem instanceof RecorderOutput) {
                updateRecorder((RecorderOutput) recordItem);
            }
        }

        @Override
        public void onRecordStop(RecordItem recordItem) {
            if (recordItem instanceof RecorderOutput) {
                updateRecorder(null);
            }
        }
    };

    /**
     * -2 matches no bucket, so the first setScreenOrientation call always acts. Values 0 to 3 turn
     * the views to 90°, 0°, 270° and 180° respectively and select the particle orientations
     * Deg270, Deg0, Deg90 and Deg180.
     */
    public int screenRotation = -2;

    /**
     * Created as a field of the activity, so it is bound to the main looper and its messages run
     * on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both timer tasks post here, so all UI work runs on the main thread. MESSAGE_TIMEOUT
            // is the half-second tick shared by the countdown and the recording clock, and
            // takeStatus decides which one it drives. MSG_DIALOG_TICK is the idle tick of the
            // bottom dialog.
            int[] numberImages = {R.mipmap.number_1, R.mipmap.number_2, R.mipmap.number_3};
            // Messages other than the two tick codes are ignored.
            int what = msg.what;
            if (what != MESSAGE_TIMEOUT) {
                if (what == MSG_DIALOG_TICK) {
                    removeDialogTimerCounter++;
                    // Closes after more than DIALOG_IDLE_TICKS ticks, i.e. 11 × 0.5 s, about 5.5 s
                    // with no control resetting the counter.
                    if (removeDialogTimerCounter > DIALOG_IDLE_TICKS) {
                        // dismissDialog also cancels this ticker, so the dialog is closed once per
                        // idle period.
                        dismissDialog(mainDialog);
                    }
                }
            } else if (takeStatus == TAKE_PIC_READY) {
                // Countdown: each tick is half a second.
                if (tickCount == 0) {
                    // Timeline from handleFaceTurn scheduling the task: tick 0 at 0.5 s hides the
                    // number and shows the love layout for two faces; ticks 1, 3 and 5 show the
                    // third, second and first image of numberImages with a beep; ticks 2 and 4
                    // hide it; tick 6 at 3.5 s sets START, and the tick at 4.0 s captures.
                    countdownView.setVisibility(View.INVISIBLE);
                    if (faceTracker.isDualFace()) {
                        subLoveLayout.setVisibility(View.VISIBLE);
                    }
                } else if (tickCount == 1) {
                    countdownView.setImageResource(numberImages[2]);
                    countdownView.setVisibility(View.VISIBLE);
                    subsidiaryLayout.setVisibility(View.VISIBLE);
                    // Sent once per countdown, when the first number appears.
                    bleClient.sendCommand(0x44);
                    // mute comes from the "mute" preference. When it is set, the countdown beeps
                    // and the shutter sound are skipped.
                    if (!beautySettings.mute) {
                        // Each beep uses a new MediaPlayer; see playSound.
                        playSound("di.mp3");
                    }
                } else if (tickCount == 2) {
                    countdownView.setVisibility(View.INVISIBLE);
                } else if (tickCount == 3) {
                    countdownView.setImageResource(numberImages[1]);
                    countdownView.setVisibility(View.VISIBLE);
                    if (!beautySettings.mute) {
                        playSound("di.mp3");
                    }
                } else if (tickCount == 4) {
                    countdownView.setVisibility(View.INVISIBLE);
                } else if (tickCount == 5) {
                    countdownView.setImageResource(numberImages[0]);
                    countdownView.setVisibility(View.VISIBLE);
                    if (!beautySettings.mute) {
                        playSound("di.mp3");
                    }
                } else if (tickCount == 6) {
                    countdownView.setVisibility(View.INVISIBLE);
                    // From here the READY branch is no longer taken, so the next tick enters the
                    // START branch.
                    takeStatus = TAKE_PIC_START;
                }
                // Counts every READY tick, including tick 6, so the value is 7 when the START
                // branch first runs.
                tickCount++;
            } else if (takeStatus == TAKE_PIC_START) {
                // The START branch repeats on every tick until the state changes: takePicture
                // moves it to FINISH, and startVideoRecording moves it to RUNNING through
                // setRecordingUi. If starting the recorder throws, isRecording stays false and the
                // next tick tries again.
                if (captureMode == CAPTURE_MODE_PICTURE) {
                    // Compares the current month, day and minute with one fixed string, only in
                    // two-face mode; on a match isValentine is set and a fixed message is shown.
                    if (faceMode == 1 && new SimpleDateFormat("MM\u6708dd\u65e5 HH:mm")
                            .format(new Date(System.currentTimeMillis())).equals("05\u670820\u65e5 13:14")) {
                        isValentine = true;
                        Toast.makeText(MainActivity.this,
                                "\u8c28\u4ee5\u6b64\u4ea7\u54c1\u732e\u7ed9\u6211\u6700\u4eb2\u7231\u7684\u59bb\u5b50-mira\uff01",
                                Toast.LENGTH_SHORT).show();
                    }
                    // takePicture checks the camera, sets FINISH and disables the shutter before
                    // the views are hidden and the tick is cancelled.
                    takePicture();
                    countdownView.setVisibility(View.INVISIBLE);
                    subsidiaryLayout.setVisibility(View.INVISIBLE);
                    subLoveLayout.setVisibility(View.INVISIBLE);
                    // The countdown task has no further use once the photo is requested, so it is
                    // cancelled here rather than left ticking in FINISH.
                    if (timerTaskTakeTime != null) {
                        timerTaskTakeTime.cancel();
                        timerTaskTakeTime = null;
                    }
                } else if (!isRecording) {
                    // Guards against starting a second recorder if a tick arrives while one is
                    // already running.
                    startVideoRecording();
                }
            } else if (takeStatus == TAKE_PIC_RUNNING && isRecording) {
                // During recording tickCount counts half-seconds from 0. The shutter is usable
                // again after 2 ticks (1 s), so a recording cannot be stopped the moment it
                // starts.
                tickCount++;
                // The shutter was disabled in setRecordingUi(true).
                if (tickCount == 2) {
                    ToastUtil.printLog("4_____________________TimerCount setShutterEnable(true)");
                    shutterButton.setEnabled(true);
                }
                // The shown seconds are tickCount / 2; for example, 31 ticks show 00:00:15.
                recordTimeText.setText(formatTime(tickCount / 2));
                // In mode 1 the recording stops at 30 ticks × 0.5 s = 15 s, in mode 2 at 60 ticks =
                // 30 s. With timingMode 0 it runs until stopped by hand or by onPause.
                if (timingMode != 0 && (timingMode == 1 && tickCount >= 30 || timingMode == 2 && tickCount >= 60)) {
                    stopVideoRecording();
                }
            }
        }
    };

    public BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        public final String SYSTEM_DIALOG_REASON_KEY = "reason";
        public final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the close-system-dialogs broadcast is registered for, but the action is still
            // checked.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // TextUtils.isEmpty treats a missing reason extra (null) the same as an empty one.
                if (TextUtils.isEmpty(reason)) {
                    return;
                }
                // The receiver only logs the home key; it changes no state.
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    ToastUtil.printLog("Home键按下！！！！！！！！！！！");
                }
            }
        }
    };

    /**
     * Order matters here: the SDK context must exist before the renderer and before initState
     * installs filter packages through it, and getViews must run before initState wires listeners
     * to those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Full screen with the display kept on for the whole life of the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        // The extra defaults to false when absent.
        isTestMode = getIntent().getBooleanExtra("BTStatus", false);

        FileUtils.listZipAssets(this, "sticker");

        // Opens the effect SDK with the licence from assets; every effect, package install and the
        // renderer below depend on this context.
        effectSdkContext = NvsEffectSdkContext.init(this, "assets:/effectsdk.lic", 0);
        effectRenderer = new EffectRenderer(effectSdkContext);

        // Finds the layout views, inflates the dialog views and attaches this activity as the GL
        // renderer.
        getViews();

        // Creates the camera controller, human detection and all effect lists; list setup reads
        // effectSdkContext and the views found above.
        initState();

        // Fills beautySettings, which setupEffects reads in onResume to configure the AR Scene
        // effect.
        loadSettings();

        // The raw device angle in degrees is passed to the effects as deviceRotation.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceRotation = orientation;
            }
        };

        // During onCreate cameraTexture is still null, so startCameraPreview returns early even
        // when permissions are granted; the preview starts once onSurfaceCreated has made the
        // texture.
        requestPermissionsOrStartPreview();

        // Binds click and gesture listeners; they use bleClient and faceTracker only when
        // triggered, after both are fetched below.
        setListeners();

        // Starts the coarse orientation buckets that lay out the UI and the turn band.
        startScreenOrientationListener();

        // Shared client through which all device commands are sent from taps, tracking and the
        // countdown.
        bleClient = BleClient.getInstance(null, null);

        faceTracker = FaceTracker.getInstance(context);
        // This activity receives detection, tracking and loss callbacks from the tracker.
        faceTracker.setListener(this);
    }

    /**
     * A resume after a pause must rebuild what onPause released: a new still pipeline, the camera
     * preview when the GL texture survived, and the effect chain in setupEffects.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Made before setupEffects because setupEffects adds the active effects to it.
        effectPipeline = new EffectPipeline();

        // On the first resume the GL surface has not been created yet, so the preview start comes
        // from onSurfaceCreated instead.
        if (cameraTexture != null) {
            startCameraPreview();
        }

        setupEffects();

        // Closes the point-tracking handshake until a double tap or a tracker callback opens it.
        faceDetected = false;

        // Balanced by unregisterHomeReceiver in onPause.
        registerHomeReceiver();

        // Refreshes the gallery button in case media changed while the activity was away.
        loadLastPhotoThumbnail();
    }

    /**
     * Runs on the GL thread each time the surface is created: the EGL context, shader, buffers and
     * camera texture must exist before any drawFrame.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        initEgl();
        initShaderProgram();
        initVertexBuffers();
        initTextures();

        // The camera is controlled from the UI thread, and the texture it needs exists only now.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCameraPreview();
            }
        });
    }

    /**
     * Stops work in a fixed order: recording first so the file is finished and the UI reset, then
     * tracking, timers and settings, then the camera, and finally the GL-side effects on the GL
     * thread.
     */
    @Override
    public void onPause() {
        // stopVideoRecording cancels the recording tick and passes the finished file to
        // onPictureSaved.
        if (isRecording) {
            stopVideoRecording();
        }

        // Sent on every pause so the device stops any turn in progress.
        bleClient.sendCommand(0x33);

        faceView.setFaces(null);

        cancelCountdownTask();

        lockScreen();

        if (timerTaskTakeTime != null) {
            timerTaskTakeTime.cancel();
            timerTaskTakeTime = null;
        }

        if (timerTaskRemoveDialog != null) {
            timerTaskRemoveDialog.cancel();
            timerTaskRemoveDialog = null;
        }

        // Writes beauty, shape and particle values so loadSettings can restore them on the next
        // creation.
        saveSettings();

        unregisterHomeReceiver();

        // The camera is released so other apps can use it; startCameraPreview opens it again
        // through prepareCamera on resume.
        cameraController.resetCamera();
        cameraController.releaseCamera();
        optionFlashOn = false;
        flashImage.setImageResource(R.mipmap.ic_flash_close);

        // Clearing the flag stops drawFrame from running effects and lets startCameraPreview pass
        // its guard on resume.
        synchronized (cameraMutex) {
            previewStarted = false;
        }

        // The effect renderer and pipeline own GL objects, so they are released on the GL thread,
        // and the latch lets this method wait for that.
        final CountDownLatch latch = new CountDownLatch(1);
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseEffectRenderer();
                if (effectPipeline != null) {
                    effectPipeline.release();
                }
                latch.countDown();
            }
        });

        try {
            // Waits at most one second; on timeout the pause goes on and the queued release may
            // run later.
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException err) {
            err.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Tears down the shared machinery: the timer thread, both orientation listeners, the frame
     * thread, the tracker, the pipeline and finally the SDK context.
     */
    @Override
    public void onDestroy() {
        // A cancelled Timer can never schedule again, which is fine here since the activity is
        // ending.
        if (timer != null) {
            timer.cancel();
        }
        screenOrientationListener.disable();
        orientationListener.disable();
        if (processThread != null) {
            processThread.quitSafely();
        }
        faceTracker.release();

        if (effectPipeline != null) {
            effectPipeline.release();
        }

        effectSdkContext = null;
        cameraController = null;
        // Closes the SDK after the fields referring to it are cleared.
        NvsEffectSdkContext.close();
        super.onDestroy();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Screen size in pixels, used by the viewport, the turn band, the tracker mapping and the
        // photo read-back.
        screenWidth = width;
        screenHeight = height;

        // Read here on the GL thread and passed to the UI thread as a final copy.
        final int currentRotation = DeviceOrientation.getRotation();
        // Resetting the sentinel forces setScreenOrientation to run even when the rotation is
        // unchanged, so turnLeft and turnRight are recomputed from the new size. It turns views,
        // so it runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenRotation = -2;
                setScreenOrientation(currentRotation);
            }
        });

        // The tracker needs the surface size to map its results into screen coordinates for
        // faceView and handleFaceTurn.
        faceTracker.setScreenSize(screenWidth, screenHeight);
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
    }

    /**
     * The view renders only when asked, so this runs once per requestRender call from the preview
     * callback or onFrameAvailable.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        drawFrame();
    }

    /**
     * May arrive on a thread other than the GL thread, so it only sets the flag under the
     * activity's monitor and asks for a draw; the image itself is latched in drawFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
        }
        glSurfaceView.requestRender();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is CAMERA, the first entry of
        // requiredPermissions; the request code is not checked.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            permissionGranted = true;
            startCameraPreview();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the activity has started finishing, so the device stops turning when the user
        // leaves by back.
        bleClient.sendCommand(0x33);
        turnStatus = TURN_STATE_RESET;
    }

    /**
     * Each detection cancels a countdown in READY or FINISH before the faces are drawn.
     */
    @Override
    public void onFacesDetected(final ArrayList<RectF> faces) {
        cancelCountdownTask();
        if (faces == null) {
            return;
        }

        // Re-arms the point-tracking handshake in previewCallback so the next frame is fed to the
        // tracker.
        faceDetected = true;
        // faceView is a view, so the update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                faceView.setFaces(faces);
            }
        });
    }

    @Override
    public void onTrackingUpdate(final ArrayList<RectF> faces) {
        // A null list leaves the handshake closed, so no more frames go to the tracker until
        // another callback opens it.
        if (faces == null) {
            return;
        }

        faceDetected = true;
        if (faces.size() > 0) {
            RectF rect = faces.get(0);
            // handleFaceTurn works on a copy of the first rectangle, so the list handed to
            // faceView is not the same object.
            RectF newRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
            // Runs on the tracker's callback thread, not the UI thread.
            handleFaceTurn(newRect);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                faceView.setFaces(faces);
            }
        });
    }

    @Override
    public void onTrackingLost() {
        // Losing the target stops turning at once.
        bleClient.sendCommand(0x33);
        turnStatus = TURN_STATE_RESET;

        // Reopens the handshake so the next preview frame goes to the tracker again.
        faceDetected = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                faceView.setFaces(null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every handled click stops turning and clears the overlay 100 ms later, and cancels a
        // pending countdown, even when the click itself then does nothing.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleClient.sendCommand(0x33);
                faceView.setFaces(null);
            }
        }, 100L);

        cancelCountdownTask();

        switch (v.getId()) {
            case R.id.ivAI:
                // Toggles between face and point tracking; entering point mode closes the
                // handshake so the tracker gets no frames until a double tap, and hides the
                // face-count buttons, which apply only to face mode.
                if (trackerMode == TRACKER_MODE_FACE) {
                    aiButton.setImageResource(R.mipmap.ic_trackkcf);
                    trackerMode = TRACKER_MODE_POINT;
                    faceDetected = false;
                    faceView.setFaces(null);

                    ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.tracker_kcf),
                            "#CCFFFFFF", R.color.colorTranslucent);
                    ToastUtil.printLog("mTrackerMode == TRACKER_MODE_FACE");
                    faceModeLayout.setVisibility(View.INVISIBLE);
                } else {
                    aiButton.setImageResource(R.mipmap.ic_trackface);
                    trackerMode = TRACKER_MODE_FACE;
                    faceView.setFaces(null);

                    // Face-count buttons are shown only in picture mode.
                    if (captureMode == CAPTURE_MODE_PICTURE) {
                        faceModeLayout.setVisibility(View.VISIBLE);
                    }
                    ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.tracker_face),
                            "#CCFFFFFF", R.color.colorTranslucent);
                }
                break;
            case R.id.ivShutter:
                // In picture mode the shutter takes a photo at once without a countdown; in video
                // mode it toggles recording.
                if (captureMode == CAPTURE_MODE_PICTURE) {
                    takePicture();
                } else {
                    if (isRecording) {
                        stopVideoRecording();
                    } else {
                        startVideoRecording();
                    }
                }
                break;
            case R.id.ivEffects:
                showDialogAtBottom(mainDialog, particleView);
                break;
            case R.id.ivPhoto:
                // The screen is locked even when the camera is busy and the click then returns.
                lockScreen();
                if (cameraController.isBusy()) {
                    return;
                }

                // Clears the flag so drawFrame stops running effects while the preview screen is
                // open.
                synchronized (cameraMutex) {
                    previewStarted = false;
                }
                Intent intent = new Intent(this, PreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.ivBeauty:
                // The tab listeners are bound again each time the dialog opens; each one hides the
                // other tab's controls and shows its own only when the other tab is the active
                // one.
                beautyTabLayout.setVisibility(View.INVISIBLE);
                beautyTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!beautyTabSelected) {
                            ShapeAdapter adapter = (ShapeAdapter) shapeListView.getAdapter();
                            adapter.clearSelection();
                            shapeSeekBar.setVisibility(View.GONE);
                            shapeListView.setVisibility(View.GONE);
                            shapeResetButton.setVisibility(View.INVISIBLE);
                            shapeEnableBox.setVisibility(View.GONE);
                            beautyTabLayout.setVisibility(View.INVISIBLE);
                            beautyTabButton.setTextColor(getResources().getColor(R.color.menu_selected));
                            shapeTabButton.setTextColor(getResources().getColor(R.color.white));
                            beautySeekBar.setVisibility(View.VISIBLE);
                            beautyListView.setVisibility(View.VISIBLE);
                            beautyEnableBox.setVisibility(View.VISIBLE);
                            beautyTabSelected = true;
                        }
                    }
                });

                shapeTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (beautyTabSelected) {
                            ShapeAdapter adapter = (ShapeAdapter) beautyListView.getAdapter();
                            adapter.clearSelection();
                            beautySeekBar.setVisibility(View.GONE);
                            beautyListView.setVisibility(View.GONE);
                            beautyEnableBox.setVisibility(View.GONE);
                            whiteningModeButton.setVisibility(View.INVISIBLE);
                            correctionColorBox.setVisibility(View.GONE);
                            sharpnessBox.setVisibility(View.GONE);
                            beautyTabLayout.setVisibility(View.INVISIBLE);
                            beautyTabButton.setTextColor(getResources().getColor(R.color.white));
                            shapeTabButton.setTextColor(getResources().getColor(R.color.menu_selected));
                            shapeSeekBar.setVisibility(View.VISIBLE);
                            shapeListView.setVisibility(View.VISIBLE);
                            shapeResetButton.setVisibility(View.INVISIBLE);
                            shapeEnableBox.setVisibility(View.VISIBLE);
                            beautyTabSelected = false;
                        }
                    }
                });
                // Opens the beauty controls at the bottom with the auto-close ticker running.
                showDialogAtBottom(mainDialog, beautyView);
                break;
            case R.id.ivFilter:
                showDialogAtBottom(mainDialog, filterView);
                break;
            case R.id.ivSwitch:
                switchCamera();
                break;
            case R.id.ivFlash:
                toggleFlash();
                break;
            case R.id.ivArscene:
                showDialogAtBottom(mainDialog, arSceneView);
                break;
            case R.id.ivZoom: {
                // Zoom and exposure share one slider view; each opening rebinds the slider's
                // range, position and listener, so it drives whichever control was opened last.
                if (!cameraController.isZoomSupported()) {
                    Toast.makeText(this, getResources().getString(R.string.Unsupported_zoom), Toast.LENGTH_SHORT).show();
                } else {
                    SeekBar adjustSeekBar = (SeekBar) zoomExposeView.findViewById(R.id.adjust_seekbar);
                    // The slider range follows the camera's maximum zoom.
                    adjustSeekBar.setMax(cameraController.getMaxZoom());

                    // The zoom level is kept in beautySettings.zoom and restored here.
                    adjustSeekBar.setProgress(beautySettings.zoom);
                    // Only changes made by the user are applied; the setProgress call above does
                    // not write back.
                    adjustSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                beautySettings.zoom = progress;
                                cameraController.setZoom(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    showDialogAtBottom(mainDialog, zoomExposeView);
                }
            }
            break;
            case R.id.ivExpose: {
                if (!cameraController.isExposureSupported()) {
                    Toast.makeText(this, getResources().getString(R.string.Unsupported_exposure), Toast.LENGTH_SHORT).show();
                } else {
                    SeekBar adjustSeekBar = (SeekBar) zoomExposeView.findViewById(R.id.adjust_seekbar);
                    // The slider puts zero compensation at its middle: with a maximum of 12,
                    // progress 6 means 0, and dragging to 9 stores and applies +3.
                    final int maxExposure = cameraController.getMaxExposure();

                    adjustSeekBar.setMax(maxExposure);
                    adjustSeekBar.setProgress(maxExposure / 2 + beautySettings.exposureCompensation);
                    adjustSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                beautySettings.exposureCompensation = progress - maxExposure / 2;
                                cameraController.setExposure(beautySettings.exposureCompensation);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    showDialogAtBottom(mainDialog, zoomExposeView);
                }
            }
            break;
            case R.id.ivSetting: {
                // The option dialog is closed first so its auto-close state and screen lock are
                // reset before leaving.
                dismissDialog(optionDialog);
                Intent intent2 = new Intent(this, SettingActivity.class);
                startActivity(intent2);
            }
            break;
            case R.id.ivCountdown: {
                // beautySettings.autoCountdown enables the automatic countdown in handleFaceTurn.
                // loadSettings sets it to true on every creation.
                if (beautySettings.autoCountdown) {
                    // The icon in the option dialog shows the new state at once.
                    beautySettings.autoCountdown = false;
                    countdownImage.setImageResource(R.mipmap.ic_countdown_none);
                } else {
                    beautySettings.autoCountdown = true;
                    countdownImage.setImageResource(R.mipmap.ic_countdown);
                }
            }
            break;
            case R.id.ivFaceSingle:
                // Each face-count button acts only when it changes the mode and highlights the
                // selected button.
                if (faceMode == 1) {
                    faceMode = 0;
                    singleFaceButton.setTextColor(getResources().getColor(R.color.mandarinColor));
                    doubleFaceButton.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case R.id.ivFaceDouble:
                if (faceMode == 0) {
                    faceMode = 1;
                    singleFaceButton.setTextColor(getResources().getColor(R.color.white));
                    doubleFaceButton.setTextColor(getResources().getColor(R.color.mandarinColor));
                }
                break;
            case R.id.ivVideotime_none:
                // Each duration button acts only when it changes timingMode, and highlights the
                // selected button.
                if (timingMode != 0) {
                    timingMode = 0;
                    videoTimeNoneButton.setTextColor(getResources().getColor(R.color.mandarinColor));
                    videoTime15sButton.setTextColor(getResources().getColor(R.color.white));
                    videoTime30sButton.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case R.id.ivVideotime_15s:
                if (timingMode != 1) {
                    timingMode = 1;
                    videoTimeNoneButton.setTextColor(getResources().getColor(R.color.white));
                    videoTime15sButton.setTextColor(getResources().getColor(R.color.mandarinColor));
                    videoTime30sButton.setTextColor(getResources().getColor(R.color.white));
                }
                break;
            case R.id.ivVideotime_30s:
                if (timingMode != 2) {
                    timingMode = 2;
                    videoTimeNoneButton.setTextColor(getResources().getColor(R.color.white));
                    videoTime15sButton.setTextColor(getResources().getColor(R.color.white));
                    videoTime30sButton.setTextColor(getResources().getColor(R.color.mandarinColor));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds every on-screen control; most go to onClick, while the option icon and the two mode
     * buttons get their own listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void setListeners() {
        // Opening the option dialog locks the screen, stops turning 100 ms later and cancels a
        // countdown, like onClick.
        optionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockScreen();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleClient.sendCommand(0x33);
                        faceView.setFaces(null);
                    }
                }, 100L);
                cancelCountdownTask();
                // The option rows are bound to onClick each time the dialog opens.
                flashLayout.setOnClickListener(MainActivity.this);
                exposeLayout.setOnClickListener(MainActivity.this);
                zoomLayout.setOnClickListener(MainActivity.this);
                settingLayout.setOnClickListener(MainActivity.this);
                countdownLayout.setOnClickListener(MainActivity.this);
                // The countdown icon is refreshed from the current setting before the dialog
                // shows.
                countdownImage.setImageResource(
                        beautySettings.autoCountdown ? R.mipmap.ic_countdown : R.mipmap.ic_countdown_none);
                int[] location = new int[2];
                // The arrow and dialog are placed from the icon's position on screen.
                view.getLocationOnScreen(location);
                showDialogAtPosition(optionDialog, optionView, location, view.getWidth());
            }
        });
        aiButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        videoTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching from picture mode.
                if (captureMode == CAPTURE_MODE_PICTURE) {
                    cancelCountdownTask();
                    switchMode(false);
                    faceModeLayout.setVisibility(View.GONE);
                    videoTimeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCountdownTask();
                // switchMode returns early when picture mode is already on, but the layouts below
                // are still set.
                switchMode(true);
                if (trackerMode == TRACKER_MODE_FACE) {
                    faceModeLayout.setVisibility(View.VISIBLE);
                }
                videoTimeLayout.setVisibility(View.GONE);
            }
        });
        // The shutter and the face, timing and effect buttons all go to onClick, which tells them
        // apart by view id.
        shutterButton.setOnClickListener(this);
        // Taps, double taps and long presses on faceView go to gestureListener.
        faceView.setTapGestureListener(gestureListener);
        beautyButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        arSceneButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        singleFaceButton.setOnClickListener(this);
        doubleFaceButton.setOnClickListener(this);
        videoTimeNoneButton.setOnClickListener(this);
        videoTime15sButton.setOnClickListener(this);
        videoTime30sButton.setOnClickListener(this);
    }

    /**
     * Creates a new MediaPlayer on every call and keeps only the latest one in mediaPlayer. If the
     * asset is missing or the player is in a bad state, the error is logged and the sound is
     * skipped. A player is released when its sound ends.
     */
    public void playSound(String fileName) {
        AssetFileDescriptor fileDescriptor;
        try {
            mediaPlayer = new MediaPlayer();
            // Opens the sound from the app's assets.
            fileDescriptor = context.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            // The player has taken the file range, so the descriptor is closed right after
            // setDataSource returns.
            fileDescriptor.close();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Each finished player releases itself, so a player stored in mediaPlayer may
                    // already be released.
                    player.release();
                }
            });
            // Prepares synchronously on the calling thread, which is the UI thread for the
            // countdown and shutter sounds.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds an EGL attribute list for an RGBA8888 ES 2 config and returns the first match, or
     * null when eglChooseConfig fails.
     */
    @TargetApi(17)
    public final EGLConfig chooseEglConfig(boolean translucent, boolean useRecordable, EGLDisplay eglDisplay) {
        // The first ten entries are fixed; the NONE slots after them leave room for up to two
        // optional attribute pairs and a terminator.
        int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE,
                EGL14.EGL_NONE, EGL14.EGL_NONE, EGL14.EGL_NONE, EGL14.EGL_NONE, EGL14.EGL_NONE, EGL14.EGL_NONE};

        // Index 10 is the first slot after the fixed pairs, where optional pairs are written.
        int offset = 10;
        if (translucent) {
            // A translucent request adds a 16-bit depth buffer pair.
            configAttribs[offset++] = EGL14.EGL_DEPTH_SIZE;
            configAttribs[offset++] = 16;
        }

        // The recordable flag is added only on API 18 and later.
        if (useRecordable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            configAttribs[offset++] = EGL_RECORDABLE_ANDROID;
            configAttribs[offset++] = 1;
        }

        // Fills every slot from the write position onwards with NONE, so the list ends right after
        // the last written pair: with translucent false and recordable true on API 18+, slots 10
        // and 11 hold the recordable pair and slot 12 ends the list.
        for (int i = configAttribs.length - 1; i >= offset; i--) {
            configAttribs[i] = EGL14.EGL_NONE;
        }

        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config; the count of matches is discarded.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, new int[1], 0)) {
            Log.w(TAG, "unable to find RGBA8888 /  EGLConfig");
            return null;
        }
        return configs[0];
    }

    public final void loadLastPhotoThumbnail() {
        // The loader calls back with the latest media thumbnail; when it returns null the button
        // keeps its current image.
        MediaLoader.loadLatestThumbnail(this, new MediaLoader.BitmapCallback() {
            @Override
            public void onResult(Bitmap thumb) {
                if (thumb != null) {
                    CircleBitmapDrawable drawable = new CircleBitmapDrawable(thumb, 255);
                    photoButton.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Used by startCameraPreview and, one second after a save, by onPictureSaved.
     */
    public final void setShutterEnabled(boolean enabled) {
        shutterButton.setEnabled(enabled);
    }

    /**
     * isScreenLocked gates tracking: while it is true, previewCallback feeds no frames and
     * notifyFaceBoundingRect ignores faces. A single tap on faceView clears it.
     */
    public void unlockScreen() {
        // Reopens tracking: previewCallback may feed frames again and notifyFaceBoundingRect stops
        // ignoring faces.
        isScreenLocked = false;
        lockImage.setImageResource(R.mipmap.ic_action_open);
        lockLayout.setVisibility(View.INVISIBLE);
        ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.lock), "#CCFFFFFF",
                R.color.colorTranslucent);
    }

    /**
     * Called when dialogs open, on long press, before opening the preview screen and in onPause,
     * so tracking never steers the device while the user works with other controls.
     */
    public void lockScreen() {
        isScreenLocked = true;
        lockImage.setImageResource(R.mipmap.ic_action_lock);
        lockLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only in READY or FINISH: START and RUNNING are left alone, so a capture under way or a
     * recording is never cut off. It returns the state to NONE so a centred face can start a new
     * countdown.
     */
    public final void cancelCountdownTask() {
        // In FINISH this also ends the wait that continuePhoto would otherwise end after 3
        // seconds.
        if (takeStatus == TAKE_PIC_READY || takeStatus == TAKE_PIC_FINISH) {
            if (timerTaskTakeTime != null) {
                timerTaskTakeTime.cancel();
                timerTaskTakeTime = null;
            }

            takeStatus = TAKE_PIC_NONE;

            // Callers include tracker and GL threads, so the view changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownView.setVisibility(View.INVISIBLE);
                    subsidiaryLayout.setVisibility(View.INVISIBLE);
                    subLoveLayout.setVisibility(View.INVISIBLE);
                    faceView.setFaces(null);
                }
            });

            // Sent 100 ms later, on the main thread.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleClient.sendCommand(0x55);
                }
            }, 100L);
        }
    }

    // Switches the UI between recording and idle.
    public final void setRecordingUi(boolean on) {
        // Countdown and recording share timerTaskTakeTime, so whichever task is running is
        // cancelled before the new state.
        if (timerTaskTakeTime != null) {
            timerTaskTakeTime.cancel();
            timerTaskTakeTime = null;
        }

        if (on) {
            // tickCount restarts at 0 and now counts half-seconds of recording.
            tickCount = 0;
            // Disabled at the start of recording and enabled again at the second tick, one second
            // in.
            shutterButton.setEnabled(false);
            selectLayout.setVisibility(View.INVISIBLE);
            recordTimeText.setVisibility(View.VISIBLE);
            operationSubLayout.setVisibility(View.INVISIBLE);
            faceModeLayout.setVisibility(View.INVISIBLE);
            videoTimeLayout.setVisibility(View.INVISIBLE);
            countdownView.setVisibility(View.INVISIBLE);
            subsidiaryLayout.setVisibility(View.INVISIBLE);
            // Controls that could change capture state are disabled while recording.
            optionImage.setEnabled(false);
            aiButton.setEnabled(false);
            exposeLayout.setEnabled(false);
            recordTimeText.setText(formatTime(0));
            shutterButton.setImageResource(R.drawable.shape_video_done_circle);
            // RUNNING makes the tick handler drive the recording clock.
            takeStatus = TAKE_PIC_RUNNING;

            bleClient.sendCommand(0x44);

            ToastUtil.printLog("       TimerGo_task start---------------------");
            // Same tick code as the countdown; takeStatus routes it to the recording clock.
            timerTaskTakeTime = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = MESSAGE_TIMEOUT;
                    mainHandler.sendMessage(message);
                }
            };

            // The first tick comes after 500 ms, so tickCount 1 stands for half a second of
            // recording.
            timer.schedule(timerTaskTakeTime, 500L, 500L);
        } else {
            // Stays disabled after recording ends; onPictureSaved enables it again one second
            // after the file is handed over.
            shutterButton.setEnabled(false);
            selectLayout.setVisibility(View.VISIBLE);
            recordTimeText.setVisibility(View.INVISIBLE);
            operationSubLayout.setVisibility(View.VISIBLE);
            // Restores the mode-specific row that was hidden for recording.
            if (captureMode == CAPTURE_MODE_PICTURE) {
                faceModeLayout.setVisibility(View.VISIBLE);
            } else {
                videoTimeLayout.setVisibility(View.VISIBLE);
            }
            optionImage.setEnabled(true);
            aiButton.setEnabled(true);
            exposeLayout.setEnabled(true);
            recordTimeText.setText(formatTime(0));
            shutterButton.setImageResource(R.drawable.shape_video_circle);
            // FINISH blocks a new automatic countdown until continuePhoto or cancelCountdownTask
            // returns the state to NONE.
            takeStatus = TAKE_PIC_FINISH;

            bleClient.sendCommand(0x55);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives hour 1, 125 seconds left, minute
     * 2 and second 5, shown as 01:02:05.
     */
    public final String formatTime(int seconds) {
        int hour = seconds / 3600;
        int sec = seconds - hour * 3600;
        int min = sec / 60;
        return String.format("%02d:%02d:%02d", hour, min, sec - min * 60);
    }

    public final void startVideoRecording() {
        // Set before the recorder starts, so the first recording frame in drawFrame sets up the
        // encoder's EGL state.
        startCaptureRequested = true;
        try {
            videoRecorder = new VideoRecorder(".mp4");
            // Sized from videoResolution, so a preview must have started before recording; this
            // output comes back through onRecordStart and is passed to updateRecorder.
            new RecorderOutput(videoRecorder, videoRecorderListener, videoResolution.imageWidth,
                    videoResolution.imageHeight);
            // The audio track attaches to the same recorder; its start and stop callbacks are
            // ignored by videoRecorderListener.
            new AudioRecorder(videoRecorder, videoRecorderListener);
            videoRecorder.start();
            videoRecorder.run();
        } catch (IOException err) {
            // On failure nothing changes: isRecording stays false and the UI is not switched.
            Log.e("MainActivity", "startCapture:", err);
            return;
        }

        // Set only after the recorder started without an exception; setRecordingUi then moves
        // takeStatus to RUNNING.
        isRecording = true;
        setRecordingUi(true);
    }

    /**
     * Stops the recorder, switches the UI to FINISH, then passes the file to onPictureSaved for
     * the media scan and thumbnail before clearing the recorder.
     */
    public final void stopVideoRecording() {
        if (videoRecorder != null) {
            videoRecorder.stop();
        }
        setRecordingUi(false);

        // The output path is read from the recorder before the field is cleared.
        onPictureSaved(videoRecorder.getOutputPath());
        isRecording = false;
        videoRecorder = null;
    }

    /**
     * Makes a new EGL 2 context that shares objects with whatever context is current on the
     * calling thread; it is called on the GL thread, so it shares the renderer's textures.
     */
    public final void initEgl() {
        EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.e(TAG, "eglGetDisplay failed");
            return;
        }

        int[] version = new int[2];
        // The major version goes to index 0 and the minor to index 1 of the same array.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed");
            return;
        }

        // Requests a recordable config without depth.
        EGLConfig eglConfig = chooseEglConfig(false, true, eglDisplay);
        if (eglConfig == null) {
            Log.e(TAG, "chooseConfig failed");
            return;
        }

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // The context an earlier call made is destroyed before the new one replaces it.
        if (eglContext != null) {
            // The context from a previous call is destroyed before the replacement is made.
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        // Passing the current context as the share context lets the new one read textures made on
        // the GL thread, such as processedTexture.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.eglGetCurrentContext(), contextAttribs, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            Log.e(TAG, "eglCreateContext");
        }
    }

    public void updateRecorder(final RecorderOutput recorderOutput) {
        // The recorder reference is swapped on the GL thread, so it changes only between drawFrame
        // runs.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // Setup happens here only once a processed frame exists; otherwise the
                    // startCaptureRequested path in drawFrame does it.
                    if (recorderOutput != null && processedTexture > 0) {
                        recorderOutput.setupEgl(eglContext, processedTexture);
                    }
                    // Set even when setup was skipped, so the stop callback can clear it with
                    // null.
                    videoRecorderOutput = recorderOutput;
                }
            }
        });
    }

    /**
     * Each draw latches a new camera image if one arrived, runs the effects once the preview has
     * started, feeds the recorder, draws to screen, and answers a pending screen-grab photo.
     */
    public void drawFrame() {
        synchronized (this) {
            if (frameAvailable) {
                // updateTexImage runs on the GL thread that owns the texture, and only when
                // onFrameAvailable flagged a new image.
                cameraTexture.updateTexImage();
                cameraTexture.getTransformMatrix(textureMatrix);
                frameAvailable = false;
            }
        }

        // Effect time in milliseconds since the current preview started.
        long currentTime = System.currentTimeMillis() - recordStartTime;
        boolean started;
        // previewStarted is copied under its lock so the rest of the frame uses one value.
        synchronized (cameraMutex) {
            started = previewStarted;
        }

        int processedTextureId = textureIds[0];
        int height;
        int width;
        // Effects run only after the first preview frame arrived and while the renderer exists;
        // before that the raw camera texture is drawn.
        if (started && effectRenderer != null) {
            width = videoResolution.imageWidth;
            height = videoResolution.imageHeight;
            // Returns the texture holding the processed frame, which may be the input texture
            // itself.
            processedTextureId = effectRenderer.processFrame(textureIds[0], true, width, height, currentTime,
                    cameraController.getSensorOrientation(), cameraRotation, cameraMirrored, deviceRotation, false);
        } else {
            width = 0;
            height = 0;
        }

        // Stored for updateRecorder, which sets up the recorder from it.
        processedTexture = processedTextureId;
        if (isRecording) {
            // The camera image timestamp is used for the encoder frame, and glFinish makes sure
            // the processed texture is complete before the recorder's context reads it.
            long timestamp = cameraTexture.getTimestamp();
            GLES20.glFinish();

            synchronized (this) {
                if (videoRecorderOutput != null) {
                    if (startCaptureRequested) {
                        // Each recording start gets a fresh shared context, made on this thread so
                        // it shares with the renderer's context.
                        initEgl();
                        videoRecorderOutput.setupEgl(eglContext, processedTexture);
                        startCaptureRequested = false;
                    }
                    videoRecorderOutput.renderFrame(timestamp);
                }
            }
        }

        GLES20.glViewport(0, 0, screenWidth, screenHeight);

        // When the input texture came back, it is drawn with the app's own OES shader; otherwise
        // the renderer draws its output to the screen itself.
        if (processedTextureId == textureIds[0]) {
            drawTexture(processedTextureId, width, height);
        } else if (effectRenderer != null) {
            effectRenderer.renderToScreen(processedTextureId, width, height, screenWidth, screenHeight);
        }

        if (pendingPhoto) {
            // One RGBA read-back of the whole surface, 4 bytes per pixel: a 1080 × 1920 surface
            // needs 8,294,400 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(screenWidth * screenHeight * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Read right after drawing on the GL thread, so the buffer holds the frame just drawn,
            // with GL's usual bottom-row-first order.
            GLES30.glReadPixels(0, 0, screenWidth, screenHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            GlUtil.checkGlError("glReadPixels");
            buffer.rewind();
            // Cleared before saving, so one request produces one photo.
            pendingPhoto = false;
            // Saves on the GL thread, inside this draw.
            savePhotoWithWatermark(buffer, screenWidth, screenHeight);
        } else {
            GlUtil.checkGlError("drawTexture");
        }
    }

    /**
     * Draws the OES camera texture scaled so it fills the screen, with the overflowing side
     * cropped by clip space.
     */
    public final void drawTexture(int textureId, int width, int height) {
        GLES20.glUseProgram(shaderProgram);
        // Compares picture and screen aspect ratios: a 720 × 1280 picture has 0.5625, a 1080 ×
        // 2160 screen 0.5, so x becomes 1.125 and y stays 1, making the quad wider than the screen
        // and cropping the sides.
        float ratioPicture = (float) width / height;
        float glRatio = (float) screenWidth / screenHeight;
        float x = 1.0F;
        float y;
        if (ratioPicture > glRatio) {
            x = ratioPicture / glRatio;
            y = 1.0F;
        } else {
            y = glRatio / ratioPicture;
        }

        // The four corner positions are written by absolute index each call, so the buffer
        // position is reset before it is handed to GL.
        vertexBuffer.put(0, -x);
        vertexBuffer.put(1, y);
        vertexBuffer.put(2, -x);
        vertexBuffer.put(3, -y);
        vertexBuffer.put(4, x);
        vertexBuffer.put(5, -y);
        vertexBuffer.put(6, x);
        vertexBuffer.put(7, y);
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(attribPosition);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        // The camera writes into an external OES texture, which the shader samples through unit 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(textureUniform, 0);

        GLES20.glEnableVertexAttribArray(attribTexCoord);
        GLES20.glVertexAttribPointer(attribTexCoord, 4, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        // The SurfaceTexture matrix orients the camera image correctly in texture space.
        GLES20.glUniformMatrix4fv(uniformTransform, 1, false, textureMatrix, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, drawIndices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Leaves no attribute arrays, texture or program bound for the renderer's own GL work.
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTexCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Compiles the two shaders from raw resources into shaderProgram and looks up its locations;
     * the names must match the shader sources.
     */
    public final void initShaderProgram() {
        String vertexShader = FileUtils.readRawResource(this, R.raw.vetext_sharder);
        String fragmentShader = FileUtils.readRawResource(this, R.raw.fragment_sharder);
        shaderProgram = ShaderUtils.createProgram(ShaderUtils.loadShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                ShaderUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader),
                new String[]{"texture", "vPosition", "vTexCoordinate", "textureTransform"});
        GLES20.glUseProgram(shaderProgram);
        textureUniform = GLES20.glGetUniformLocation(shaderProgram, "texture");
        attribTexCoord = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinate");
        attribPosition = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
        uniformTransform = GLES20.glGetUniformLocation(shaderProgram, "textureTransform");
    }

    /**
     * Prepares the texture-coordinate buffer, generates the one OES texture and wraps it in the
     * SurfaceTexture the camera writes into.
     */
    public final void initTextures() {
        // A direct buffer in native order, 4 bytes per float, as GL requires for client-side
        // arrays.
        ByteBuffer buffer = ByteBuffer.allocateDirect(textureCoords.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        textureCoordBuffer = buffer.asFloatBuffer();
        textureCoordBuffer.put(textureCoords);
        textureCoordBuffer.position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        GlUtil.checkGlError("Texture generate");
        // The frame thread is kept when the GL surface is created again.
        if (processThread == null) {
            processThread = new HandlerThread("ProcessImageThread");
            processThread.start();
            processHandler = new Handler(processThread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                }
            };
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        // A new SurfaceTexture is made for each GL surface, replacing cameraTexture; the camera is
        // pointed at it in startCameraPreview.
        SurfaceTexture texture = new SurfaceTexture(textureIds[0]);
        cameraTexture = texture;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            texture.setOnFrameAvailableListener(this, processHandler);
        } else {
            texture.setOnFrameAvailableListener(this);
        }
        cameraTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Copies the quad indices and corners into direct native-order buffers: 6 shorts take 12 bytes
     * and 8 floats take 32.
     */
    public final void initVertexBuffers() {
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(drawIndices.length * 2);
        indexBytes.order(ByteOrder.nativeOrder());
        indexBuffer = indexBytes.asShortBuffer();
        indexBuffer.put(drawIndices);
        indexBuffer.position(0);
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBytes.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);
    }

    /**
     * Switches between picture and video mode and slides the mode selector; the selector keeps its
     * end position because fill-after is set.
     */
    public final void switchMode(boolean toPicture) {
        TranslateAnimation translateAnimation;
        if (toPicture) {
            // Switching to picture when it is already active does nothing.
            if (captureMode == CAPTURE_MODE_PICTURE) {
                return;
            }

            translateAnimation = new TranslateAnimation(-pictureTypeButton.getX(), leftView.getX(), 0.0F, 0.0F);

            pictureTypeButton.setTextColor(getResources().getColor(R.color.mandarinColor));
            videoTypeButton.setTextColor(getResources().getColor(R.color.white));
            // Face-count buttons are shown only in face-tracking mode.
            if (trackerMode == TRACKER_MODE_FACE) {
                faceModeLayout.setVisibility(View.VISIBLE);
            } else {
                faceModeLayout.setVisibility(View.INVISIBLE);
            }
            shutterButton.setImageResource(R.drawable.select_circle);
            // Coming from video, faceMode is already 0, which matches the single-face highlight
            // set here.
            captureMode = CAPTURE_MODE_PICTURE;
            singleFaceButton.setTextColor(getResources().getColor(R.color.mandarinColor));
            doubleFaceButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            translateAnimation = new TranslateAnimation(leftView.getX(), -pictureTypeButton.getX(), 0.0F, 0.0F);

            pictureTypeButton.setTextColor(getResources().getColor(R.color.white));
            videoTypeButton.setTextColor(getResources().getColor(R.color.mandarinColor));
            shutterButton.setImageResource(R.drawable.shape_video_circle);
            captureMode = CAPTURE_MODE_VIDEO;
            // Video mode always returns to single-face mode.
            faceMode = 0;
            faceModeLayout.setVisibility(View.GONE);
        }

        translateAnimation.setDuration(300L);
        translateAnimation.setFillAfter(true);
        recordTypeLayout.startAnimation(translateAnimation);
    }

    /**
     * Rotates the on-screen controls from one angle to another with animations that keep their end
     * angle.
     */
    public final void rotateViews(int fromDegrees, int toDegrees) {
        // 270 to 0 and 0 to 270 are rewritten through -90, so the turn goes 90 degrees the short
        // way instead of 270 the long way.
        if (fromDegrees == 270 && toDegrees == 0) {
            fromDegrees = -90;
        }
        int targetDegrees = fromDegrees == 0 && toDegrees == 270 ? -90 : toDegrees;
        float from = fromDegrees;
        float to = targetDegrees;
        Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(800L);
        animation.setRepeatCount(0);
        animation.setFillAfter(true);
        Animation animation1 = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation1.setDuration(800L);
        animation1.setRepeatCount(0);
        animation1.setFillAfter(true);
        // The five top controls share one 800 ms animation and the four effect buttons another.
        bluetoothButton.setAnimation(animation);
        bluetoothButton.startAnimation(animation);
        optionImage.setAnimation(animation);
        optionImage.startAnimation(animation);
        aiButton.setAnimation(animation);
        aiButton.startAnimation(animation);
        switchCameraButton.setAnimation(animation);
        switchCameraButton.startAnimation(animation);
        photoButton.setAnimation(animation);
        photoButton.startAnimation(animation);
        effectsButton.setAnimation(animation1);
        effectsButton.startAnimation(animation1);
        beautyButton.setAnimation(animation1);
        beautyButton.startAnimation(animation1);
        filterButton.setAnimation(animation1);
        filterButton.startAnimation(animation1);
        arSceneButton.setAnimation(animation1);
        arSceneButton.startAnimation(animation1);
        // The countdown number and the love image turn in 500 ms with their own animations.
        Animation animation2 = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation2.setDuration(500L);
        animation2.setRepeatCount(0);
        animation2.setFillAfter(true);
        countdownView.setAnimation(animation2);
        countdownView.startAnimation(animation2);
        Animation animation3 = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation3.setDuration(500L);
        animation3.setRepeatCount(0);
        animation3.setFillAfter(true);
        loveImage.setAnimation(animation3);
        loveImage.startAnimation(animation3);
    }

    public final void unregisterHomeReceiver() {
        // unregisterReceiver throws when the receiver is not registered, so this must stay paired
        // with registerHomeReceiver in onResume.
        if (homeReceiver != null) {
            unregisterReceiver(homeReceiver);
        }
    }

    /**
     * There are two capture paths. When beautySettings.highPixel is set (read from the "hightPixel"
     * preference), the camera takes a full photo and effectPipeline applies the effects to it.
     * Otherwise the next drawFrame grabs the screen through pendingPhoto. Nothing happens while
     * the camera is missing or not ready.
     */
    public final void takePicture() {
        if (cameraController == null) {
            return;
        }
        if (!cameraController.isReady()) {
            return;
        }

        // In the high-pixel path the camera returns the full JPEG here; decoding and effects run
        // on the GL thread because the pipeline uses GL.
        Camera.PictureCallback callback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                // No image means no save, so onPictureSaved does not run for this capture.
                if (data == null) {
                    return;
                }

                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The still is decoded at full size and the pipeline is sized to it before
                        // processing.
                        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
                        int width = source.getWidth();
                        int height = source.getHeight();
                        effectPipeline.setImageSize(width, height);
                        effectPipeline.processStill(source, System.currentTimeMillis() - recordStartTime,
                                cameraController.getSensorOrientation(), cameraRotation, cameraMirrored,
                                deviceRotation);
                        // savePhoto is given the camera facing and isValentine and returns the
                        // saved file path.
                        String outputPath = effectPipeline.savePhoto(cameraFacing, isValentine, MainActivity.this);
                        onPictureSaved(outputPath);
                    }
                });

                // The camera stops its preview to take a picture, so it is restarted here.
                camera.startPreview();
            }
        };

        // Disabled and set to FINISH before the capture finishes, so neither the shutter nor the
        // countdown can start another capture; onPictureSaved enables the shutter again one second
        // after saving.
        shutterButton.setEnabled(false);
        takeStatus = TAKE_PIC_FINISH;
        if (beautySettings.highPixel) {
            progressBar.setVisibility(View.VISIBLE);
            cameraController.takePicture(null, null, callback);
        } else {
            // The screen-grab path waits for the next drawFrame, which reads the drawn frame back.
            pendingPhoto = true;
        }

        // The shutter sound plays as soon as the capture is requested.
        if (!beautySettings.mute) {
            playSound("kacha.mp3");
        }
    }

    public void onPictureSaved(String outputPath) {
        // Both photo paths call this on the GL thread, so the progress bar is hidden on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Scanning makes the file visible to the media store; when the scan completes, the
        // thumbnail is reloaded on the UI thread.
        MediaScannerConnection.scanFile(context, new String[]{outputPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        // Cleared only when the scan completes, so the flag lasts through the
                        // whole save.
                        isValentine = false;
                        ToastUtil.printLog("onScanCompleted!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadLastPhotoThumbnail();
                            }
                        });
                    }
                });

        ToastUtil.printLog("图片路径：" + outputPath);
        // Sent after every saved photo or video.
        bleClient.sendCommand(0x55);
        // continuePhoto comes from the "continuePhoto" preference. When it is set, takeStatus returns to
        // TAKE_PIC_NONE after 3 s, so the next centred face starts another countdown. Otherwise
        // takeStatus stays at TAKE_PIC_FINISH until cancelCountdownTask runs.
        if (beautySettings.continuePhoto) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    takeStatus = TAKE_PIC_NONE;
                }
            }, 3000L);
        }
        // Ends the shutter lock set by takePicture or setRecordingUi(false).
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setShutterEnabled(true);
            }
        }, 1000L);
    }

    /**
     * Saves the read-back pixels with an optional watermark and reports the path to
     * onPictureSaved; it runs on the GL thread inside drawFrame.
     */
    public final void savePhotoWithWatermark(ByteBuffer byteBuffer, int imgWidth, int imgHeight) {
        String outputPath = ImageUtils.newImagePath(context);

        // The date is formatted as month and day, compared with one fixed string below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日");
        String currentTimes = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        Bitmap watermark;
        boolean useOverlay;
        // On one fixed day a watermark without the overlay flag is chosen, even when isValentine
        // is set; otherwise isValentine picks another with the overlay flag, and in all other
        // cases there is none.
        if (currentTimes.equals("03月16日")) {
            watermark = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_birthday)).getBitmap();
            useOverlay = false;
        } else if (isValentine) {
            watermark = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_520)).getBitmap();
            useOverlay = true;
        } else {
            watermark = null;
            useOverlay = false;
        }

        // The camera facing is passed along with the image size.
        ImageUtils.saveBitmap(outputPath, byteBuffer, imgWidth, imgHeight, cameraFacing, watermark, useOverlay);
        onPictureSaved(outputPath);
    }

    /**
     * Flips between back and front camera and restarts the preview on the new one.
     */
    public final void switchCamera() {
        // Nothing happens while the controller reports busy.
        if (cameraController.isBusy()) {
            return;
        }

        // Clearing the flag lets startCameraPreview pass its guard, and drawFrame runs no effects
        // until the new camera's first frame.
        synchronized (cameraMutex) {
            previewStarted = false;
        }
        // Back is 0 and front is 1, so 1 - cameraFacing flips between them.
        cameraFacing = 1 - cameraFacing;
        startCameraPreview();

        // Switching the camera also unlocks tracking.
        unlockScreen();
    }

    /**
     * Toggles the torch on the back camera; the state is kept only in optionFlashOn, and onPause
     * resets it to off.
     */
    public final void toggleFlash() {
        if (cameraController.isBusy()) {
            return;
        }

        if (flashLayout.isEnabled()) {
            // The front camera gets a notice instead of a flash change.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Toast.makeText(this, getResources().getString(R.string.Flash_note), Toast.LENGTH_SHORT).show();
                return;
            }

            optionFlashOn = !optionFlashOn;
            cameraController.setFlash(optionFlashOn);

            if (optionFlashOn) {
                flashImage.setImageResource(R.mipmap.ic_flash_open);
            } else {
                flashImage.setImageResource(R.mipmap.ic_flash_close);
            }
        }
    }

    /**
     * Returns the clockwise degrees to apply to the camera image for the current display rotation.
     */
    public int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // For the front camera the result also undoes mirroring: sensor 270 with display rotation
        // 0 gives (270 + 0) % 360 = 270, then 360 - 270 = 90. For a back sensor at 90 with display
        // rotation 90, 90 - 90 + 360 = 360, and % 360 gives 0.
        return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - (info.orientation + degrees) % 360
                : info.orientation - degrees + 360) % 360;
    }

    /**
     * Starts the camera preview into cameraTexture and derives the upright resolution and
     * mirroring that the effects need.
     */
    public final void startCameraPreview() {
        // Returns early without permission, while a preview is already running, or before the GL
        // texture exists; several callers rely on this to avoid starting twice.
        if (!permissionGranted || previewStarted || cameraTexture == null) {
            return;
        }

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // Computes cameraRotation, which the resolution below depends on.
        prepareCamera();
        cameraController.startPreview(cameraTexture, previewCallback);
        Camera.Size previewSize = cameraController.getPreviewSize();

        videoResolution = new NvsVideoResolution();
        // A sideways camera swaps width and height: a 1280 × 720 preview at 90 degrees gives a 720
        // × 1280 resolution.
        if (cameraRotation != 90 && cameraRotation != 270) {
            videoResolution.imageWidth = previewSize.width;
            videoResolution.imageHeight = previewSize.height;
        } else {
            videoResolution.imageWidth = previewSize.height;
            videoResolution.imageHeight = previewSize.width;
        }

        // Square pixels.
        videoResolution.imagePAR = new NvsRational(1, 1);
        // The tracker maps frames using the facing and the raw preview size.
        faceTracker.setCameraConfig(cameraFacing, previewSize);
        cameraMirrored = cameraController.isMirrored();
        // Restarts the effect clock at 0 for this preview.
        recordStartTime = System.currentTimeMillis();
        setShutterEnabled(true);
    }

    public final void prepareCamera() {
        // A device with a single camera falls back to the back camera when none is open yet.
        if (cameraController.getCamera() == null && cameraController.getCameraCount() == 1) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        // The current camera is reset before the facing is set again.
        cameraController.resetCamera();

        cameraController.setCameraFacing(cameraFacing);
        // Display orientation for the chosen camera, used by videoResolution and every effect
        // call.
        cameraRotation = getCameraDisplayOrientation(this, cameraController.getCameraId());
    }

    /**
     * Maps the sensor angle to four buckets with dead zones between them, so small tilts keep the
     * current layout.
     */
    public final void startScreenOrientationListener() {
        screenOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // A flat device reports ORIENTATION_UNKNOWN, which is logged and ignored.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    Log.d("MainActivity", "手机平放:" + orientation);
                } else {
                    int newRotation;
                    // Angles 0 to 9 and 351 to 359 give 1; 81 to 99 give 2; 171 to 189 give 3; 261
                    // to 279 give 0. Any other angle returns, keeping the current rotation: 200
                    // and 300 change nothing.
                    if (orientation >= 10 && orientation <= 350) {
                        if (orientation < 100 && orientation > 80) {
                            newRotation = 2;
                        } else if (orientation < 190 && orientation > 170) {
                            newRotation = 3;
                        } else {
                            if (orientation >= 280 || orientation <= 260) {
                                return;
                            }
                            newRotation = 0;
                        }
                    } else {
                        newRotation = 1;
                    }
                    // Calls within the same bucket do nothing, since setScreenOrientation acts
                    // only on change.
                    setScreenOrientation(newRotation);
                }
            }
        };
        screenOrientationListener.enable();
    }

    /**
     * Acts only when the bucket changes: it turns the views, sets the turn band along the screen
     * side faces move across in that orientation, and switches particle emitters.
     */
    public final void setScreenOrientation(int screenRotationNew) {
        if (screenRotationNew != screenRotation) {
            switch (screenRotationNew) {
                case 0:
                    Log.d("MainActivity", "正横屏:");
                    rotateViews(screenRotation * 90, 90);
                    screenRotation = screenRotationNew;
                    // In landscape the band lies across the screen height: a 1920-pixel height
                    // gives 768 and 1152.
                    turnLeft = screenHeight * 2.0F / 5.0F;
                    turnRight = screenHeight * 3.0F / 5.0F;

                    // Emitters switch only when a particle effect with parsed emitter names
                    // exists.
                    if (particleEffect != null && particleEmitterNames != null) {
                        updateParticleEmitters(DeviceOrientation.Rotation.Deg270);
                    }
                    break;
                case 1:
                    Log.d("MainActivity", "正竖屏:");
                    rotateViews(screenRotation * 90, 0);
                    screenRotation = screenRotationNew;
                    turnLeft = screenWidth * 2.0F / 5.0F;
                    turnRight = screenWidth * 3.0F / 5.0F;

                    if (particleEffect != null && particleEmitterNames != null) {
                        updateParticleEmitters(DeviceOrientation.Rotation.Deg0);
                    }
                    break;
                case 2:
                    Log.d("MainActivity", "反横屏:");
                    rotateViews(screenRotation * 90, 270);
                    screenRotation = screenRotationNew;
                    turnLeft = screenHeight * 2.0F / 5.0F;
                    turnRight = screenHeight * 3.0F / 5.0F;

                    if (particleEffect != null && particleEmitterNames != null) {
                        updateParticleEmitters(DeviceOrientation.Rotation.Deg90);
                    }
                    break;
                case 3:
                    Log.d("MainActivity", "反竖屏:");
                    rotateViews(screenRotation * 90, 180);
                    screenRotation = screenRotationNew;
                    turnLeft = screenWidth * 2.0F / 5.0F;
                    turnRight = screenWidth * 3.0F / 5.0F;

                    if (particleEffect != null && particleEmitterNames != null) {
                        updateParticleEmitters(DeviceOrientation.Rotation.Deg180);
                    }
                    break;
            }

            // Saved after every change of rotation.
            faceView.getLocationOnScreen(windowLocation);
        }
    }

    // Shows the option dialog with its arrow under the clicked view.
    public final void showDialogAtPosition(AlertDialog dialog, View dialogView, int[] location, int viewWidth) {
        // Opening the option dialog locks tracking and hides the bottom bar until dismissDialog.
        lockScreen();
        mainBottomLayout.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) optionArrow.getLayoutParams();
        ToastUtil.printLog("location[0]=" + location[0]);
        // The arrow sits under the icon's centre, 30 pixels to the left: an icon at x = 900 and
        // 120 wide gives a margin of 930.
        arrowParams.leftMargin = location[0] + (viewWidth / 2 - 30);
        optionArrow.setLayoutParams(arrowParams);

        // The content is set after show, so the dialog's own layout, installed when it is first
        // shown, does not replace dialogView.
        dialog.show();
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The dim flag is set, but with dimAmount 0 nothing behind is darkened.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setGravity(Gravity.TOP);
        params.dimAmount = 0.0F;
        params.x = 0;
        // Placed from the top at the icon's height on screen.
        params.y = location[1];
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorTranslucent));
        dialog.getWindow().setWindowAnimations(R.style.ft_dlg_style);
    }

    // Shows a dialog at the bottom; it closes itself after a period without interaction.
    public final void showDialogAtBottom(AlertDialog dialog, View dialogView) {
        // Bottom dialogs lock tracking and hide the bottom bar like the option dialog.
        lockScreen();
        mainBottomLayout.setVisibility(View.INVISIBLE);

        dialog.show();
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        params.dimAmount = 0.0F;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorTranslucent));
        dialog.getWindow().setWindowAnimations(R.style.fx_dlg_style);

        // A previous ticker is replaced and the idle count restarts at 0 on every opening.
        if (timerTaskRemoveDialog != null) {
            timerTaskRemoveDialog.cancel();
            timerTaskRemoveDialog = null;
        }
        removeDialogTimerCounter = 0;

        timerTaskRemoveDialog = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_DIALOG_TICK;
                mainHandler.sendMessage(message);
            }
        };

        // First tick after 500 ms, then every 500 ms until dismissDialog cancels it.
        timer.schedule(timerTaskRemoveDialog, 500L, 500L);
    }

    /**
     * Closes a dialog and undoes what opening it did: stops the auto-close ticker, shows the
     * bottom bar and unlocks tracking. It runs for cancels by outside taps and for the idle
     * timeout.
     */
    public final void dismissDialog(AlertDialog dialog) {
        if (timerTaskRemoveDialog != null) {
            timerTaskRemoveDialog.cancel();
            timerTaskRemoveDialog = null;
        }

        mainBottomLayout.setVisibility(View.VISIBLE);
        dialog.dismiss();
        unlockScreen();
    }

    /**
     * Turns the device towards the face and starts the countdown when it is centred. It is called
     * from the tracker callback in point mode and from the AR Scene callback in face mode.
     */
    public void handleFaceTurn(RectF rect) {
        // Starts at the band centre, so a screenRotation outside 0 to 3, such as the initial -2,
        // counts as centred and sends no turn.
        float faceCenter = turnLeft + (turnRight - turnLeft) / 2.0F;

        // The coordinate is flipped per camera and orientation so the same side of the scene
        // always gives the same command: in portrait on a 1080-wide screen, a face at centreX 200
        // gives 880 on the back camera, a right turn, and 200 on the front camera, a left turn.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (screenRotation == 1) {
                faceCenter = screenWidth - rect.centerX();
            } else if (screenRotation == 0) {
                faceCenter = screenHeight - rect.centerY();
            } else if (screenRotation == 3) {
                faceCenter = rect.centerX();
            } else if (screenRotation == 2) {
                faceCenter = rect.centerY();
            }
        } else {
            if (screenRotation == 1) {
                faceCenter = rect.centerX();
            } else if (screenRotation == 0) {
                faceCenter = rect.centerY();
            } else if (screenRotation == 3) {
                faceCenter = screenWidth - rect.centerX();
            } else if (screenRotation == 2) {
                faceCenter = screenHeight - rect.centerY();
            }
        }

        // Left of the band: the first call sends 0x11 and cancels a countdown; further calls in
        // the same direction count the cooldown down before sending again.
        if (faceCenter < turnLeft) {
            if (turnStatus == TURN_STATE_LEFT && turnCooldownCount != 0) {
                turnCooldownCount -= 1;
            } else {
                cancelCountdownTask();
                ToastUtil.printLog("--------------------------------------------------TURN_STATUS_LEFT!!!");
                bleClient.sendCommand(0x11);
                turnStatus = TURN_STATE_LEFT;
                turnCooldownCount = TURN_INTERVAL;
            }
        } else if (faceCenter > turnRight) {
            // Right of the band works the same way with 0x22.
            if (turnStatus == TURN_STATE_RIGHT && turnCooldownCount != 0) {
                turnCooldownCount -= 1;
            } else {
                cancelCountdownTask();
                ToastUtil.printLog("--------------------------------------------------TURN_STATUS_RIGHT!!!");
                bleClient.sendCommand(0x22);
                turnStatus = TURN_STATE_RIGHT;
                turnCooldownCount = TURN_INTERVAL;
            }
        } else if (turnStatus != TURN_STATE_RESET) {
            // Back inside the band after a turn: 0x33 is sent once and the state returns to RESET.
            ToastUtil.printLog("--------------------------------------------------TURN_STATUS_STOP!!!");
            bleClient.sendCommand(0x33);
            turnStatus = TURN_STATE_RESET;
        }

        // A countdown starts only when the face is centred, no capture or recording is under way,
        // and the countdown option (beautySettings.autoCountdown) is on. In face mode 1 faceTracker
        // must also report two faces; otherwise any running countdown is cancelled.
        if (turnStatus == TURN_STATE_RESET && takeStatus == TAKE_PIC_NONE && !isRecording && beautySettings.autoCountdown) {
            if (!isRecording) {
                if (faceMode == 1 && !faceTracker.isDualFace()) {
                    cancelCountdownTask();
                    return;
                }
                // The countdown starts in READY with tickCount at 0; any old countdown task is
                // cancelled first.
                takeStatus = TAKE_PIC_READY;
                if (timerTaskTakeTime != null) {
                    timerTaskTakeTime.cancel();
                    timerTaskTakeTime = null;
                }
                tickCount = 0;
                timerTaskTakeTime = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = MESSAGE_TIMEOUT;
                        mainHandler.sendMessage(message);
                    }
                };
                // First tick after 500 ms; see the tick handler for the full timeline.
                timer.schedule(timerTaskTakeTime, 500L, 500L);
            }
        }
    }

    /**
     * Asks for the missing permissions, or starts the preview directly when all are already
     * granted.
     */
    public final void requestPermissionsOrStartPreview() {
        if (!hasPermissions(requiredPermissions)) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, requiredPermissions, 2);
        } else {
            permissionGranted = true;
            startCameraPreview();
        }
    }

    public final boolean hasPermissions(String[] permissions) {
        // A null or empty list needs no permissions.
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        boolean hasPermission = true;
        for (String perm : permissions) {
            // The &= checks every entry; one denied permission makes the whole result false.
            hasPermission &= ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    public final void registerHomeReceiver() {
        ToastUtil.printLog("------------------------registerHomeReceiver");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Listens for the broadcast sent when system dialogs close, which carries the home key
        // reason.
        registerReceiver(homeReceiver, filter);
    }

    /**
     * Builds the camera controller, human detection and all effect lists, and prepares the focus
     * fade and Bluetooth icon.
     */
    public final void initState() {
        cameraController = new CameraController(this);
        // Human detection is set up once per activity instance.
        initHumanDetection();
        // permissionGranted starts false; requestPermissionsOrStartPreview or the permission
        // result sets it.
        permissionGranted = false;

        // Each list installs or loads its items and wires its adapter clicks to the effects.
        initBeautyListView();
        initShapeListView();
        initFilterList();
        initParticleList();
        initArSceneList();
        initExtraViews();

        // The focus square fades out over one second and stays invisible afterwards because of
        // fill-after.
        fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
        fadeAnimation.setDuration(1000L);
        fadeAnimation.setFillAfter(true);

        // The extra read in onCreate picks the icon.
        if (isTestMode) {
            bluetoothButton.setImageResource(R.mipmap.ic_bluetooth);
        } else {
            bluetoothButton.setImageResource(R.mipmap.ic_bluetooth_p);
        }
    }

    public final void initExtraViews() {
    }

    public final void initHumanDetection() {
        // The flag keeps detection setup to one run per activity instance.
        if (!humanDetectionInitialized) {
            NvsEffectSdkContext.init(this, "assets:/effectsdk.lic", 0);
            // Copies the face model from assets into the app's external storage.
            FileUtils.copyAssetToExternal(this, "ms_face_v1.2.2.model", "facemodel/facemodel_ms");
            getApplicationContext().getExternalFilesDir(null);
            Log.e("meicam", "model path:" + "assets:/facemodel/facemodel_ms/ms_face_v1.2.2.model"
                    + "\n   lic path:" + "");
            // Starts face detection with the model path and logs the result.
            Log.e("meicam", ">>>success:  " + NvsEffectSdkContext.initHumanDetection(this,
                    "assets:/facemodel/facemodel_ms/ms_face_v1.2.2.model", "", 27));
            humanDetectionInitialized = true;
        }
    }

    /**
     * Finds the layout views, configures the GL surface, creates both dialogs and inflates the
     * dialog contents with their initial ranges.
     */
    public final void getViews() {
        faceView = (FaceView) findViewById(R.id.faceView);
        bluetoothButton = (ImageView) findViewById(R.id.ivBluetooth);
        optionImage = (ImageView) findViewById(R.id.ivOption);
        photoButton = (ImageView) findViewById(R.id.ivPhoto);
        filterButton = (ImageView) findViewById(R.id.ivFilter);
        effectsButton = (ImageView) findViewById(R.id.ivEffects);
        aiButton = (ImageView) findViewById(R.id.ivAI);
        arSceneButton = (ImageView) findViewById(R.id.ivArscene);
        recordTimeText = (TextView) findViewById(R.id.record_time);
        selectLayout = (RelativeLayout) findViewById(R.id.select_layout);
        operationSubLayout = (LinearLayout) findViewById(R.id.operation_sub_layout);
        countdownView = (ImageView) findViewById(R.id.Countdown);
        progressBar = (ProgressBar) findViewById(R.id.HightPictureProgress);
        subsidiaryLayout = (RelativeLayout) findViewById(R.id.subsidiary_layout);
        subLoveLayout = (RelativeLayout) findViewById(R.id.subLove_layout);
        loveImage = (ImageView) findViewById(R.id.Love);
        lockImage = (ImageView) findViewById(R.id.Chartlet);
        lockLayout = (RelativeLayout) findViewById(R.id.chartlet_layout);
        mainBottomLayout = (RelativeLayout) findViewById(R.id.mainBottomBtnLayout);
        faceModeLayout = (LinearLayout) findViewById(R.id.face_mode_layout);
        singleFaceButton = (Button) findViewById(R.id.ivFaceSingle);
        doubleFaceButton = (Button) findViewById(R.id.ivFaceDouble);
        videoTimeLayout = (LinearLayout) findViewById(R.id.video_time_layout);
        videoTimeNoneButton = (Button) findViewById(R.id.ivVideotime_none);
        videoTime15sButton = (Button) findViewById(R.id.ivVideotime_15s);
        videoTime30sButton = (Button) findViewById(R.id.ivVideotime_30s);
        recordTypeLayout = (LinearLayout) findViewById(R.id.record_type_layout);
        leftView = findViewById(R.id.leftView);
        pictureTypeButton = (Button) findViewById(R.id.type_picture_btn);
        videoTypeButton = (Button) findViewById(R.id.type_video_btn);
        shutterButton = (ImageButton) findViewById(R.id.ivShutter);
        // Inflated without a parent; the dialogs show it later.
        zoomExposeView = LayoutInflater.from(this).inflate(R.layout.zoom_and_expose_view, null);
        switchCameraButton = (ImageView) findViewById(R.id.ivSwitch);
        beautyButton = (ImageView) findViewById(R.id.ivBeauty);
        focusRectView = (ImageView) findViewById(R.id.auto_focus_rect_view);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.GLView);
        // The ES version must be set before setRenderer, which starts the GL thread with this
        // activity as its renderer.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        // Frames are drawn only on requestRender, which the preview callback and onFrameAvailable
        // issue.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mainDialog = new AlertDialog.Builder(this).create();
        // Cancelling by an outside tap goes through dismissDialog, so the ticker stops and
        // tracking unlocks.
        mainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog(mainDialog);
            }
        });

        optionDialog = new AlertDialog.Builder(this).create();
        optionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog(optionDialog);
            }
        });

        beautyView = LayoutInflater.from(this).inflate(R.layout.beauty_view, null);
        beautySeekBar = (SeekBar) beautyView.findViewById(R.id.beauty_sb);
        // The beauty slider is 0 to 100 percent, mapped to effect values 0.0 to 1.0.
        beautySeekBar.setMax(100);
        beautyValueLabel = (TextView) beautyView.findViewById(R.id.beauty_text2);
        beautyTabLayout = (RelativeLayout) beautyView.findViewById(R.id.beauty_header_menus);
        beautyTabButton = (Button) beautyView.findViewById(R.id.beauty_tab_btn);
        shapeTabButton = (Button) beautyView.findViewById(R.id.shape_tab_btn);
        whiteningModeButton = (Button) beautyView.findViewById(R.id.beauty_whitening_mode);
        correctionColorBox = (CheckBox) beautyView.findViewById(R.id.beauty_correctionColor_enable);
        sharpnessBox = (CheckBox) beautyView.findViewById(R.id.beauty_sharpness_enable);
        beautyEnableBox = (CheckBox) beautyView.findViewById(R.id.beauty_enable);
        beautyListView = (RecyclerView) beautyView.findViewById(R.id.beauty_list_rv);
        shapeListView = (RecyclerView) beautyView.findViewById(R.id.beauty_shape_item_list);
        shapeSeekBar = (SeekBar) beautyView.findViewById(R.id.shape_sb);
        // The shape slider is 0 to 200 with 100 meaning zero warp.
        shapeSeekBar.setMax(200);
        shapeResetButton = (Button) beautyView.findViewById(R.id.shape_reset);
        shapeEnableBox = (CheckBox) beautyView.findViewById(R.id.shape_enable);

        filterView = LayoutInflater.from(this).inflate(R.layout.filter_list_view, null);
        filterListView = (RecyclerView) filterView.findViewById(R.id.filterRecyclerList);

        particleView = LayoutInflater.from(this).inflate(R.layout.particle_list_view, null);

        // The AR scene list reuses the filter list layout in its own inflated copy.
        arSceneView = LayoutInflater.from(this).inflate(R.layout.filter_list_view, null);
        arSceneListView = (RecyclerView) arSceneView.findViewById(R.id.filterRecyclerList);

        particleIntensityLayout = (LinearLayout) particleView.findViewById(R.id.intensityLayout);
        particleNumberBar = (SeekBar) particleView.findViewById(R.id.ParticleNumber);
        // Particle bars run 0 to 30 and start at 10, which is a gain of 1.0.
        particleNumberBar.setMax(30);
        particleNumberBar.setProgress(10);
        particleSizeBar = (SeekBar) particleView.findViewById(R.id.ParticleSize);
        particleSizeBar.setMax(30);
        particleSizeBar.setProgress(10);
        particleListView = (RecyclerView) particleView.findViewById(R.id.filterRecyclerList);

        optionView = LayoutInflater.from(this).inflate(R.layout.option_view, null);
        flashLayout = (LinearLayout) optionView.findViewById(R.id.ivFlash);
        flashImage = (ImageView) optionView.findViewById(R.id.ivFlashImage);
        zoomLayout = (LinearLayout) optionView.findViewById(R.id.ivZoom);
        exposeLayout = (LinearLayout) optionView.findViewById(R.id.ivExpose);
        settingLayout = (LinearLayout) optionView.findViewById(R.id.ivSetting);
        optionArrow = (ImageView) optionView.findViewById(R.id.optionPos);
        countdownLayout = (LinearLayout) optionView.findViewById(R.id.ivCountdown);
        countdownImage = (ImageView) optionView.findViewById(R.id.ivCountdownImage);
        // The left spacer's width can only be read after layout, so it is adjusted in a posted
        // task.
        matchLeftViewWidth();
    }

    // Makes the left spacer as wide as the video type button.
    public final void matchLeftViewWidth() {
        // Posted so it runs after layout, when videoTypeButton has its real width.
        leftView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = leftView.getLayoutParams();
                params.width = videoTypeButton.getWidth();
                leftView.setLayoutParams(params);
            }
        });
    }

    /**
     * Builds the beauty items from four parallel EffectConfig arrays indexed together, so their
     * lengths must agree with beautyIcons.
     */
    public final void loadBeautyItems() {
        for (int i = 0; i < EffectConfig.beautyIcons.length; i++) {
            ShapeItem item = new ShapeItem();
            item.iconRes = EffectConfig.beautyIcons[i];
            item.label = getResources().getString(EffectConfig.beautyNameIds[i]);
            item.shapeKey = EffectConfig.beautyNames[i];
            beautyItems.add(item);
        }
    }

    /**
     * Wires the beauty list and its controls to the AR Scene effect and to beautySettings.
     */
    public final void initBeautyListView() {
        loadBeautyItems();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        final ShapeAdapter adapter = new ShapeAdapter(context, beautyItems);
        beautyListView.setLayoutManager(layoutManager);
        beautyListView.setAdapter(adapter);

        // Positions 0 to 2 are slider parameters read from the effect by key, position 3 is colour
        // correction and position 4 is sharpening.
        adapter.setListener(new ShapeAdapter.OnShapeClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                ShapeItem item = beautyItems.get(pos);
                if (pos >= 3) {
                    if (pos == 3) {
                        // Colour correction shows its slider only when it is enabled in the
                        // effect.
                        if (arSceneEffect.getBooleanVal("Default Beauty Enabled")) {
                            beautyTabLayout.setVisibility(View.VISIBLE);
                            beautyValueLabel.setVisibility(View.VISIBLE);
                            correctionColorBox.setChecked(true);
                            double val = arSceneEffect.getFloatVal("Default Intensity");
                            // The effect value is shown as a truncated percentage: 0.355 becomes
                            // 35.
                            int progress = (int) (val * 100.0);
                            beautySeekBar.setProgress(progress);
                            beautyValueLabel.setText(progress + "%");
                        } else {
                            beautyTabLayout.setVisibility(View.INVISIBLE);
                            correctionColorBox.setChecked(false);
                        }
                    } else {
                        beautyTabLayout.setVisibility(View.INVISIBLE);
                        if (arSceneEffect.getBooleanVal("Default Sharpen Enabled")) {
                            sharpnessBox.setChecked(true);
                        } else {
                            sharpnessBox.setChecked(false);
                        }
                    }
                } else {
                    beautyTabLayout.setVisibility(View.VISIBLE);
                    // Slider items show their current effect value: 0.5 puts the bar at 50.
                    double val = arSceneEffect.getFloatVal(item.shapeKey);
                    int progress = (int) (val * 100.0);
                    beautySeekBar.setProgress(progress);
                    beautyValueLabel.setText(progress + "%");
                }
                // The extra controls are hidden first, then only the one for the tapped item is
                // shown.
                whiteningModeButton.setVisibility(View.INVISIBLE);
                correctionColorBox.setVisibility(View.INVISIBLE);
                sharpnessBox.setVisibility(View.INVISIBLE);
                if (pos == 1) {
                    whiteningModeButton.setVisibility(View.VISIBLE);
                    // The whitening item's label is set to mode A here.
                    adapter.setItemLabel(1, getResources().getString(R.string.beauty_whitening_mode_A));
                } else if (pos == 3) {
                    correctionColorBox.setVisibility(View.VISIBLE);
                } else if (pos == 4) {
                    sharpnessBox.setVisibility(View.VISIBLE);
                }
                beautyItemSelectedPosition = pos;
                // Any tap in the dialog restarts the idle count.
                removeDialogTimerCounter = 0;
            }
        });

        // Writes the slider value back to the effect for the selected item and records it in
        // beautySettings by position.
        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    beautyValueLabel.setText(progress + "%");
                    ShapeItem item = beautyItems.get(beautyItemSelectedPosition);
                    // Position 3 writes only while colour correction is enabled; positions 0 to 2
                    // write to their own keys, and moving the bar to 40 stores 0.4.
                    if (arSceneEffect.getBooleanVal("Default Beauty Enabled") && beautyItemSelectedPosition == 3) {
                        double val = progress * 1.0 / 100.0;
                        arSceneEffect.setFloatVal("Default Intensity", val);
                        beautySettings.setOption(beautyItemSelectedPosition, (float) val);
                    } else if (beautyItemSelectedPosition >= 0 && beautyItemSelectedPosition < 3) {
                        double val = progress * 1.0 / 100.0;
                        arSceneEffect.setFloatVal(item.shapeKey, val);
                        beautySettings.setOption(beautyItemSelectedPosition, (float) val);
                    }
                    removeDialogTimerCounter = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Toggles between two whitening LUT modes on the effect and records each change through
        // setOption.
        whiteningModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // Mode B sets both LUT files and enables the whitening LUT; mode A clears the
                // files and disables it.
                if (!arSceneEffect.getBooleanVal("Whitening Lut Enabled")) {
                    arSceneEffect.setStringVal("Default Beauty Lut File", "assets:/capture/preset.mslut");
                    arSceneEffect.setStringVal("Whitening Lut File", "assets:/capture/filter.png");
                    arSceneEffect.setBooleanVal("Whitening Lut Enabled", true);
                    beautySettings.setOption(101, 0.0F);
                    whiteningModeButton.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.mipmap.ic_skinwhiteningb), null, null, null);
                    adapter.setItemLabel(1, getResources().getString(R.string.beauty_whitening_mode_B));
                } else {
                    arSceneEffect.setStringVal("Default Beauty Lut File", "");
                    arSceneEffect.setStringVal("Whitening Lut File", "");
                    arSceneEffect.setBooleanVal("Whitening Lut Enabled", false);
                    beautySettings.setOption(100, 0.0F);
                    whiteningModeButton.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.mipmap.ic_skinwhiteninga), null, null, null);
                    adapter.setItemLabel(1, getResources().getString(R.string.beauty_whitening_mode_A));
                }
                removeDialogTimerCounter = 0;
            }
        });

        // Turns colour correction on or off in the effect; turning it on shows the slider at the
        // effect's current intensity.
        correctionColorBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) {
                    beautyTabLayout.setVisibility(View.VISIBLE);
                    arSceneEffect.setBooleanVal("Default Beauty Enabled", true);
                    beautySettings.setOption(300, 0.0F);
                    double val = arSceneEffect.getFloatVal("Default Intensity");
                    beautySeekBar.setProgress((int) (val * 100.0));
                } else {
                    arSceneEffect.setBooleanVal("Default Beauty Enabled", false);
                    beautySettings.setOption(301, 0.0F);
                    beautyTabLayout.setVisibility(View.INVISIBLE);
                }
                removeDialogTimerCounter = 0;
            }
        });
        // Turns sharpening on or off in the effect and records the change.
        sharpnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public synchronized void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) {
                    arSceneEffect.setBooleanVal("Default Sharpen Enabled", true);
                    beautySettings.setOption(400, 0.0F);
                } else {
                    arSceneEffect.setBooleanVal("Default Sharpen Enabled", false);
                    beautySettings.setOption(401, 0.0F);
                }

                removeDialogTimerCounter = 0;
            }
        });

        // Enabling reapplies all saved beauty values to the effect; disabling turns off only the
        // beauty effect flag and leaves the other values in place.
        beautyEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) {
                    if (arSceneEffect != null) {
                        arSceneEffect.setBooleanVal("Beauty Effect", true);
                        arSceneEffect.setFloatVal("Beauty Strength", beautySettings.beautyStrength);
                        arSceneEffect.setFloatVal("Beauty Whitening", beautySettings.whitening);
                        arSceneEffect.setFloatVal("Beauty Reddening", beautySettings.reddening);
                        arSceneEffect.setBooleanVal("Default Beauty Enabled", beautySettings.correctionColorEnabled);
                        arSceneEffect.setFloatVal("Default Intensity", beautySettings.correctionColor);
                        arSceneEffect.setBooleanVal("Default Sharpen Enabled", beautySettings.sharpnessEnabled);
                    }
                    beautyEnableBox.setText(R.string.beauty_enable_true);
                    // The whitening label follows the effect's current LUT mode.
                    if (arSceneEffect != null && arSceneEffect.getBooleanVal("Whitening Lut Enabled")) {
                        adapter.setItemLabel(1, getResources().getString(R.string.beauty_whitening_mode_B));
                    } else {
                        adapter.setItemLabel(1, getResources().getString(R.string.beauty_whitening_mode_A));
                    }
                } else {
                    adapter.clearSelection();
                    whiteningModeButton.setVisibility(View.INVISIBLE);
                    correctionColorBox.setVisibility(View.INVISIBLE);
                    sharpnessBox.setVisibility(View.INVISIBLE);
                    beautyTabLayout.setVisibility(View.INVISIBLE);
                    beautyEnableBox.setText(R.string.beauty_enable_false);
                    adapter.setItemLabel(1, getResources().getString(R.string.beauty_whitening));
                    if (arSceneEffect != null) {
                        arSceneEffect.setBooleanVal("Beauty Effect", false);
                    }
                }
                // Setting the box to the same state does not fire this listener again, since
                // checked-change listeners fire only on a change.
                adapter.setEnabled(status);
                beautyEnableBox.setChecked(status);
                removeDialogTimerCounter = 0;
            }
        });

        beautyTabButton.setClickable(true);
        // Beauty starts enabled; the listener fires only if the box was unchecked, and skips the
        // effect calls while arSceneEffect does not exist yet.
        beautyEnableBox.setChecked(true);
        beautySeekBar.setVisibility(View.VISIBLE);
        beautyListView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the shape items from parallel EffectConfig arrays, with the warp parameter key in
     * shapeKey.
     */
    public final void loadShapeItems() {
        for (int i = 0; i < EffectConfig.shapeIcons.length; i++) {
            ShapeItem item = new ShapeItem();
            item.iconRes = EffectConfig.shapeIcons[i];
            item.label = getResources().getString(EffectConfig.shapeNameIds[i]);
            item.shapeKey = EffectConfig.shapeDegreeNames[i];
            shapeItems.add(item);
        }
    }

    /**
     * Wires the shape list, slider, reset and enable controls to the effect's warp parameters and
     * to beautySettings.
     */
    public final void initShapeListView() {
        loadShapeItems();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        final ShapeAdapter adapter = new ShapeAdapter(context, shapeItems);

        shapeListView.setLayoutManager(layoutManager);
        shapeListView.setAdapter(adapter);

        adapter.setListener(new ShapeAdapter.OnShapeClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                int count = shapeItems.size();
                // Taps outside the list range are ignored.
                if (pos >= 0 && pos < count) {
                    ShapeItem item = shapeItems.get(pos);
                    if (item == null) {
                        return;
                    }

                    beautyTabLayout.setVisibility(View.VISIBLE);
                    shapeSeekBar.setVisibility(View.VISIBLE);
                    beautyValueLabel.setVisibility(View.VISIBLE);

                    String key = item.shapeKey;
                    // The bar position is derived from the effect's current value for the key.
                    double val = arSceneEffect.getFloatVal(key);
                    // Keys in reversedShapeKeyList run the other way on the bar: -0.5 sits at
                    // progress 150. Other keys put 0.5 at progress 150.
                    if (reversedShapeKeyList.contains(key)) {
                        // For reversed keys: value 0.3 gives progress 70. For the others, 0.3
                        // gives 130.
                        shapeSeekBar.setProgress((int) (100.0 - val * 100.0));
                    } else {
                        shapeSeekBar.setProgress((int) (val * 100.0 + 100.0));
                    }
                    shapeItemSelectedPosition = pos;
                    removeDialogTimerCounter = 0;
                }
            }
        });

        // Converts the bar back to an effect value: progress 150 gives label 50%, value 0.5 for a
        // normal key and (100 - 150) / 100 = -0.5 for a reversed key.
        shapeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The label shows progress - 100 even for reversed keys.
                    int seekBarResult = progress - 100;
                    beautyValueLabel.setText(seekBarResult + "%");
                    // Moves before any item is selected change only the label.
                    if (shapeItemSelectedPosition >= 0 && shapeItemSelectedPosition < shapeItems.size()) {
                        ShapeItem item = shapeItems.get(shapeItemSelectedPosition);
                        if (arSceneEffect == null) {
                            return;
                        }
                        String key = item.shapeKey;
                        float val = (reversedShapeKeyList.contains(key) ? (float) (100 - progress) : seekBarResult) / 100.0F;
                        // setShape stores the value by list position.
                        beautySettings.setShape(shapeItemSelectedPosition, val);
                        arSceneEffect.setFloatVal(key, val);
                    }
                    removeDialogTimerCounter = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Zeroes every warp parameter in the effect, centres the bar, clears the selection and
        // resets the stored shape values.
        shapeResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beautyTabLayout.setVisibility(View.INVISIBLE);
                resetShapeParams();
                shapeSeekBar.setProgress(100);
                adapter.clearSelection();
                beautySettings.resetShape();
                removeDialogTimerCounter = 0;
            }
        });

        // Enabling restores the saved shape values into the effect; disabling zeroes the effect's
        // warp parameters but keeps the saved values, so enabling again brings them back.
        shapeEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {
                if (status) {
                    if (arSceneEffect != null) {
                        // Restores the saved shape values. The pairing of fields to keys must
                        // match saveSettings and loadSettings, for example shapeFaceSize with "Face
                        // Size Warp Degree" and "shapeFaceSize".
                        arSceneEffect.setFloatVal("Face Size Warp Degree", beautySettings.shapeFaceSize);
                        arSceneEffect.setFloatVal("Eye Size Warp Degree", beautySettings.shapeEyeSize);
                        arSceneEffect.setFloatVal("Chin Length Warp Degree", beautySettings.shapeChinLength);
                        arSceneEffect.setFloatVal("Face Length Warp Degree", beautySettings.shapeFaceLength);
                        arSceneEffect.setFloatVal("Face Width Warp Degree", beautySettings.shapeFaceWidth);
                        arSceneEffect.setFloatVal("Forehead Height Warp Degree", beautySettings.shapeForeheadHeight);
                        arSceneEffect.setFloatVal("Nose Width Warp Degree", beautySettings.shapeNoseWidth);
                        arSceneEffect.setFloatVal("Nose Length Warp Degree", beautySettings.shapeNoseLength);
                        arSceneEffect.setFloatVal("Eye Corner Stretch Degree", beautySettings.shapeEyeCorner);
                        arSceneEffect.setFloatVal("Mouth Size Warp Degree", beautySettings.shapeMouthSize);
                        arSceneEffect.setFloatVal("Mouth Corner Lift Degree", beautySettings.shapeMouthCorner);
                    }

                    shapeResetButton.setVisibility(View.VISIBLE);
                    shapeEnableBox.setText(R.string.shape_enable_true);
                } else {
                    adapter.clearSelection();
                    shapeResetButton.setVisibility(View.INVISIBLE);
                    beautyTabLayout.setVisibility(View.INVISIBLE);
                    shapeEnableBox.setText(R.string.shape_enable_false);
                    if (arSceneEffect != null) {
                        resetShapeParams();
                        shapeSeekBar.setProgress(100);
                    }
                }

                // Setting the box to the same state does not refire this listener.
                adapter.setEnabled(status);
                shapeEnableBox.setChecked(status);
                removeDialogTimerCounter = 0;
            }
        });

        // The shape tab starts hidden and disabled; the beauty tab is the one shown first.
        shapeTabButton.setClickable(false);
        shapeSeekBar.setVisibility(View.GONE);
        shapeListView.setVisibility(View.GONE);
        shapeResetButton.setVisibility(View.INVISIBLE);
        adapter.setEnabled(false);
        shapeEnableBox.setChecked(false);
    }

    /**
     * Sets all eleven warp parameters of the AR Scene effect to 0, the neutral value;
     * arSceneEffect must exist.
     */
    public final void resetShapeParams() {
        arSceneEffect.setFloatVal("Face Size Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Eye Size Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Chin Length Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Face Length Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Face Width Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Forehead Height Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Nose Width Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Nose Length Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Eye Corner Stretch Degree", 0.0D);
        arSceneEffect.setFloatVal("Mouth Size Warp Degree", 0.0D);
        arSceneEffect.setFloatVal("Mouth Corner Lift Degree", 0.0D);
    }

    /**
     * Writes beauty, shape and particle values to the "qmcx_tracker" preferences; the keys must
     * match loadSettings. continuePhoto, mute and hightPixel are read in loadSettings but not
     * written here.
     */
    public final void saveSettings() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("beauty", beautySettings.beauty);
        editor.putFloat("beautyStrength", beautySettings.beautyStrength);
        editor.putInt("beautyWhiteningMode", beautySettings.whiteningMode);
        editor.putFloat("beautyWhitening", beautySettings.whitening);
        editor.putFloat("beautyRuddy", beautySettings.reddening);
        editor.putBoolean("beautyCorrectionColorEnable", beautySettings.correctionColorEnabled);
        editor.putFloat("beautyCorrectionColor", beautySettings.correctionColor);
        editor.putBoolean("beautySharpnessEnable", beautySettings.sharpnessEnabled);
        editor.putFloat("shapeFaceSize", beautySettings.shapeFaceSize);
        editor.putFloat("shapeEyeSize", beautySettings.shapeEyeSize);
        editor.putFloat("shapeChinLength", beautySettings.shapeChinLength);
        editor.putFloat("shapeFaceLength", beautySettings.shapeFaceLength);
        editor.putFloat("shapeFaceWidth", beautySettings.shapeFaceWidth);
        editor.putFloat("shapeForeheadHeight", beautySettings.shapeForeheadHeight);
        editor.putFloat("shapeNoseWidth", beautySettings.shapeNoseWidth);
        editor.putFloat("shapeNoseLength", beautySettings.shapeNoseLength);
        editor.putFloat("shapeEyeCorner", beautySettings.shapeEyeCorner);
        editor.putFloat("shapeMouthSize", beautySettings.shapeMouthSize);
        editor.putFloat("shapeMouthCorner", beautySettings.shapeMouthCorner);
        editor.putFloat("particleRate", beautySettings.particleRate);
        editor.putFloat("particleSize", beautySettings.particleSize);
        // commit writes synchronously, so the values are stored before onPause continues.
        editor.commit();
    }

    /**
     * Fills beautySettings from the "qmcx_tracker" preferences with the defaults shown, for
     * example 0.5 beauty strength and 1.0 particle gains.
     */
    public final void loadSettings() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("qmcx_tracker", Context.MODE_PRIVATE);

        beautySettings.continuePhoto = sharedPreferences.getBoolean("continuePhoto", true);
        beautySettings.mute = sharedPreferences.getBoolean("mute", false);
        beautySettings.highPixel = sharedPreferences.getBoolean("hightPixel", false);
        beautySettings.beauty = sharedPreferences.getBoolean("beauty", true);
        beautySettings.beautyStrength = sharedPreferences.getFloat("beautyStrength", 0.5F);
        beautySettings.whiteningMode = sharedPreferences.getInt("beautyWhiteningMode", 0);
        beautySettings.whitening = sharedPreferences.getFloat("beautyWhitening", 0.5F);
        beautySettings.reddening = sharedPreferences.getFloat("beautyRuddy", 0.5F);
        beautySettings.correctionColorEnabled = sharedPreferences.getBoolean("beautyCorrectionColorEnable", true);
        beautySettings.correctionColor = sharedPreferences.getFloat("beautyCorrectionColor", 1.0F);
        beautySettings.sharpnessEnabled = sharedPreferences.getBoolean("beautySharpnessEnable", false);
        beautySettings.thirdDisabledFlag = false;
        beautySettings.shapeFaceSize = sharedPreferences.getFloat("shapeFaceSize", 0.0F);
        beautySettings.shapeEyeSize = sharedPreferences.getFloat("shapeEyeSize", 0.0F);
        beautySettings.shapeChinLength = sharedPreferences.getFloat("shapeChinLength", 0.0F);
        beautySettings.shapeFaceLength = sharedPreferences.getFloat("shapeFaceLength", 0.0F);
        beautySettings.shapeFaceWidth = sharedPreferences.getFloat("shapeFaceWidth", 0.0F);
        beautySettings.shapeForeheadHeight = sharedPreferences.getFloat("shapeForeheadHeight", 0.0F);
        beautySettings.shapeNoseWidth = sharedPreferences.getFloat("shapeNoseWidth", 0.0F);
        beautySettings.shapeNoseLength = sharedPreferences.getFloat("shapeNoseLength", 0.0F);
        beautySettings.shapeEyeCorner = sharedPreferences.getFloat("shapeEyeCorner", 0.0F);
        beautySettings.shapeMouthSize = sharedPreferences.getFloat("shapeMouthSize", 0.0F);
        beautySettings.shapeMouthCorner = sharedPreferences.getFloat("shapeMouthCorner", 0.0F);
        beautySettings.particleRate = sharedPreferences.getFloat("particleRate", 1.0F);
        beautySettings.particleSize = sharedPreferences.getFloat("particleSize", 1.0F);
        // The automatic countdown is switched on at every creation, whatever was chosen before.
        beautySettings.autoCountdown = true;
        sharedPreferences.getInt("onetime", -1);
    }

    /**
     * Filter list: each tap replaces the current filter in both the preview renderer and the still
     * pipeline, so preview and high-pixel photos match.
     */
    public final void initFilterList() {
        loadFilterItems();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        ShapeAdapter mAdapter = new ShapeAdapter(context, filters);
        filterListView.setLayoutManager(mLayoutManager);
        filterListView.setAdapter(mAdapter);

        mAdapter.setListener(new ShapeAdapter.OnShapeClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                ShapeItem item = filters.get(pos);

                // The previous filter is removed by its package id from both chains before the new
                // one is added.
                if (effectRenderer != null && !TextUtils.isEmpty(filterName)) {
                    effectRenderer.removeEffect(filterName);
                    effectPipeline.removeEffect(filterName);
                }

                if (!TextUtils.isEmpty(item.shapeKey)) {
                    // The installed package id in shapeDesc is the effect name used to create,
                    // find and remove the filter.
                    filterName = item.shapeDesc;
                    // Filters are created with a 9:16 aspect ratio, the same as the other effects
                    // here.
                    NvsRational aspectRatio = new NvsRational(9, 16);
                    filterEffect = effectSdkContext.createVideoEffect(filterName, aspectRatio);
                    ToastUtil.printLog("---mFilter=" + filterEffect);
                    if (effectRenderer != null) {
                        effectRenderer.addEffect(filterEffect);
                        effectPipeline.addEffect(filterEffect);
                    }
                } else {
                    // An entry with an empty file selects no filter.
                    filterEffect = null;
                }

                // The toast takes the filter name by list position from filterNameIds.
                ToastUtil.showToast(getApplicationContext(), getResources().getString(EffectConfig.filterNameIds[pos]),
                        "#CCFFFFFF", R.color.colorTranslucent);
                removeDialogTimerCounter = 0;
            }
        });
    }

    /**
     * Installs every filter package at load time and keeps the id returned through the
     * StringBuilder in shapeDesc; the install result is not checked.
     */
    public final void loadFilterItems() {
        for (int i = 0; i < EffectConfig.filterIcons.length; i++) {
            ShapeItem item = new ShapeItem();
            item.iconRes = EffectConfig.filterIcons[i];
            item.shapeTitle = EffectConfig.filterLicenseFiles[i];
            item.label = getResources().getString(EffectConfig.filterNameIds[i]);
            item.shapeKey = EffectConfig.filterEffectFiles[i];

            StringBuilder packageGuidStr = new StringBuilder();
            effectSdkContext.getAssetPackageManager().installAssetPackage("assets:/filter/" + item.shapeKey,
                    "assets:/filter/" + item.shapeTitle, 0, true, packageGuidStr);
            item.shapeDesc = packageGuidStr.toString();
            filters.add(item);
        }
    }

    /**
     * Particle list: a tap installs the package, which also parses its emitters, then applies the
     * saved gains and enables the emitters for the current orientation.
     */
    public final void initParticleList() {
        loadParticleItems();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        ShapeAdapter mAdapter = new ShapeAdapter(context, particles);
        particleListView.setLayoutManager(mLayoutManager);
        particleListView.setAdapter(mAdapter);

        mAdapter.setListener(new ShapeAdapter.OnShapeClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                ShapeItem item = particles.get(pos);

                if (effectRenderer != null && !TextUtils.isEmpty(particleName)) {
                    effectRenderer.removeEffect(particleName);
                    effectPipeline.removeEffect(particleName);
                }

                if (!TextUtils.isEmpty(item.shapeKey)) {
                    // installAssetPackage returns the package id, or null on failure, and updates
                    // particleEmitterNames.
                    particleName = installAssetPackage("assets:/particle/" + item.shapeKey,
                            "assets:/particle/" + item.shapeTitle, 0);

                    NvsRational aspectRatio = new NvsRational(9, 16);
                    particleEffect = effectSdkContext.createVideoEffect(particleName, aspectRatio);
                    // Without parsed emitter names the gain bars are hidden.
                    if (particleEmitterNames != null) {
                        NvsParticleSystemContext particleSystemContext = particleEffect.getParticleSystemContext();
                        for (String name : particleEmitterNames) {
                            particleSystemContext.setEmitterRateGain(name, beautySettings.particleRate);
                            particleSystemContext.setEmitterParticleSizeGain(name, beautySettings.particleSize);
                        }
                        DeviceOrientation.Rotation orientation = DeviceOrientation.Rotation.Deg0;

                        // Maps screenRotation to the same particle orientation as
                        // setScreenOrientation; other values keep Deg0.
                        switch (screenRotation) {
                            case 0:
                                orientation = DeviceOrientation.Rotation.Deg270;
                                break;
                            case 1:
                                break;
                            case 2:
                                orientation = DeviceOrientation.Rotation.Deg90;
                                break;
                            case 3:
                                orientation = DeviceOrientation.Rotation.Deg180;
                                break;
                        }

                        updateParticleEmitters(orientation);
                        particleIntensityLayout.setVisibility(View.VISIBLE);
                        // Bars show gain × 10, so a gain of 1.0 sets them to 10.
                        particleNumberBar.setProgress((int) (beautySettings.particleRate * 10));
                        particleSizeBar.setProgress((int) (beautySettings.particleSize * 10));
                    } else {
                        particleIntensityLayout.setVisibility(View.INVISIBLE);
                    }

                    if (effectRenderer != null) {
                        effectRenderer.addEffect(particleEffect);
                        effectPipeline.addEffect(particleEffect);
                    }
                } else {
                    // An entry with an empty file removes the particle effect and hides the bars.
                    particleEffect = null;
                    particleIntensityLayout.setVisibility(View.INVISIBLE);
                }

                ToastUtil.showToast(getApplicationContext(), getResources().getString(EffectConfig.effectNameIds[pos]),
                        "#CCFFFFFF", R.color.colorTranslucent);
                removeDialogTimerCounter = 0;
            }
        });

        particleNumberBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The gain is progress / 10 with a floor of 0.2: progress 1 gives 0.1, raised
                    // to 0.2, and 25 gives 2.5.
                    float gain = progress / 10.0F;

                    if (gain <= 0.2F)
                        gain = 0.2F;
                    if (particleEffect == null)
                        return;

                    NvsParticleSystemContext particleSystemContext = particleEffect.getParticleSystemContext();
                    if (particleSystemContext == null)
                        return;

                    if (particleEmitterNames == null)
                        return;

                    // The rate gain goes to every parsed emitter, then is stored for saveSettings.
                    for (int i = 0; i < particleEmitterNames.size(); ++i) {
                        particleSystemContext.setEmitterRateGain(particleEmitterNames.get(i), gain);
                    }

                    beautySettings.particleRate = gain;
                    removeDialogTimerCounter = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        particleSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Same mapping and floor as the rate bar, applied as particle size gain.
                    float gain = progress / 10.0F;
                    if (gain <= 0.2F)
                        gain = 0.2F;

                    if (particleEffect == null)
                        return;

                    NvsParticleSystemContext particleSystemContext = particleEffect.getParticleSystemContext();
                    if (particleSystemContext == null)
                        return;

                    if (particleEmitterNames == null)
                        return;

                    for (int i = 0; i < particleEmitterNames.size(); i++) {
                        particleSystemContext.setEmitterParticleSizeGain(particleEmitterNames.get(i), gain);
                    }

                    beautySettings.particleSize = gain;
                    removeDialogTimerCounter = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public final void setupEffects() {
        // effectRenderer is null after onPause released it. It is then rebuilt with the AR Scene
        // effect plus any current filter and particle effect. The renderer created in onCreate
        // takes the other branch on the first resume.
        if (effectRenderer == null) {
            // The rebuild adds effects to the renderer and the new pipeline in a fixed order: AR
            // Scene, then filter, then particle.
            effectRenderer = new EffectRenderer(effectSdkContext);
            if (beautyCheckedDefault) {
                NvsRational aspectRatio = new NvsRational(9, 16);
                // The AR Scene effect is made fresh here and configured from beautySettings before
                // it is added.
                arSceneEffect = effectSdkContext.createVideoEffect("AR Scene", aspectRatio);
                if (arSceneEffect != null) {
                    arSceneEffect.setBooleanVal("Single Buffer Mode", true);
                    arSceneEffect.setBooleanVal("Beauty Effect", true);
                    arSceneEffect.setBooleanVal("Beauty Shape", true);
                    arSceneEffect.setFloatVal("Beauty Strength", beautySettings.beautyStrength);
                    arSceneEffect.setFloatVal("Beauty Whitening", beautySettings.whitening);
                    arSceneEffect.setFloatVal("Beauty Reddening", beautySettings.reddening);
                    arSceneEffect.setBooleanVal("Default Beauty Enabled", beautySettings.correctionColorEnabled);
                    arSceneEffect.setFloatVal("Default Intensity", beautySettings.correctionColor);
                    arSceneEffect.setBooleanVal("Default Sharpen Enabled", beautySettings.sharpnessEnabled);

                    effectRenderer.addEffect(arSceneEffect);
                    effectPipeline.addEffect(arSceneEffect);
                }

                if (filterEffect != null) {
                    effectRenderer.addEffect(filterEffect);
                    effectPipeline.addEffect(filterEffect);
                }

                if (particleEffect != null) {
                    effectRenderer.addEffect(particleEffect);
                    effectPipeline.addEffect(particleEffect);
                }
            }
        } else if (beautyCheckedDefault) {
            // With a renderer from onCreate, an existing AR Scene effect is reused and only
            // reconfigured.
            NvsRational aspectRatio = new NvsRational(9, 16);
            if (arSceneEffect == null) {
                arSceneEffect = effectSdkContext.createVideoEffect("AR Scene", aspectRatio);
            }

            if (arSceneEffect != null) {
                arSceneEffect.setBooleanVal("Single Buffer Mode", true);
                arSceneEffect.setBooleanVal("Beauty Effect", true);
                arSceneEffect.setBooleanVal("Beauty Shape", true);
                arSceneEffect.setFloatVal("Beauty Strength", beautySettings.beautyStrength);
                arSceneEffect.setFloatVal("Beauty Whitening", beautySettings.whitening);
                arSceneEffect.setFloatVal("Beauty Reddening", beautySettings.reddening);
                arSceneEffect.setBooleanVal("Default Beauty Enabled", beautySettings.correctionColorEnabled);
                arSceneEffect.setFloatVal("Default Intensity", beautySettings.correctionColor);
                arSceneEffect.setBooleanVal("Default Sharpen Enabled", beautySettings.sharpnessEnabled);
            }

            if (effectRenderer != null) {
                effectRenderer.addEffect(arSceneEffect);
                effectPipeline.addEffect(arSceneEffect);
            }
        }

        if (arSceneEffect != null) {
            // The callback is registered again on every resume; only the face rectangle method
            // does any work.
            arSceneEffect.getARSceneManipulate().setARSceneCallback(new NvsARSceneManipulate.NvsARSceneManipulateCallback() {
                @Override
                public void notifyCustomAvatarRealtimeResourcesPreloaded(boolean success) {
                }

                @Override
                public void notifyDetectionTimeCost(float detectionTimeCost) {
                }

                @Override
                public void notifyFaceBoundingRect(List<NvsARSceneManipulate.NvsFaceBoundingRectInfo> boundingRectInfos) {
                    // Faces are ignored in point mode and while tracking is locked.
                    if (trackerMode != TRACKER_MODE_FACE || isScreenLocked) {
                        return;
                    }

                    // A face resets missedFaces, which counts consecutive empty callbacks during
                    // a countdown.
                    if (boundingRectInfos.size() > 0) {
                        missedFaces = 0;
                        // The conversion is told whether two faces are required, which is the case
                        // only in face mode 1.
                        boolean doubleFace = trackerMode == TRACKER_MODE_FACE && faceMode == 1;
                        final ArrayList<RectF> list = faceTracker.toScreenRects(boundingRectInfos, doubleFace);
                        if (list != null) {
                            // The first face after a run of empty callbacks resets the turn state
                            // and the counter.
                            if (noFaceDetectedCounter > 0) {
                                turnStatus = TURN_STATE_RESET;
                                noFaceDetectedCounter = -1;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    faceView.setFaces(list);
                                }
                            });
                            RectF rect;
                            if (list.size() > 1) {
                                // Several faces are merged into one union rectangle, so the group
                                // is centred as a whole.
                                rect = faceTracker.unionRect(list);
                            } else {
                                rect = list.get(0);
                            }

                            // Runs on the effect callback thread, not the UI thread.
                            handleFaceTurn(rect);
                        }
                    } else if (takeStatus == TAKE_PIC_READY) {
                        // Countdown in progress: tolerate a few frames without a face.
                        if (missedFaces > 2) {
                            // Reached on the fourth empty callback in a row (missedFaces 3). The
                            // countdown is cancelled and turning stops.
                            ToastUtil.printLog("-------倒计时防抖-------------------------------mTakeStatus=" + takeStatus
                                    + "     mTurnStatus=" + turnStatus);
                            if (takeStatus == TAKE_PIC_NONE && turnStatus == TURN_STATE_RESET) {
                                return;
                            }

                            if (takeStatus != TAKE_PIC_RUNNING) {
                                takeStatus = TAKE_PIC_NONE;
                                if (timerTaskTakeTime != null) {
                                    timerTaskTakeTime.cancel();
                                    timerTaskTakeTime = null;
                                }

                                bleClient.sendCommand(0x55);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    countdownView.setVisibility(View.INVISIBLE);
                                    subsidiaryLayout.setVisibility(View.INVISIBLE);
                                    subLoveLayout.setVisibility(View.INVISIBLE);
                                }
                            });
                            // 0x33 is sent even after the countdown was cancelled above.
                            bleClient.sendCommand(0x33);
                            turnStatus = TURN_STATE_RESET;
                            return;
                        }
                        missedFaces++;
                        ToastUtil.printLog("++++++++++++++++++    nFaceDetectAnti=" + missedFaces);
                    } else {
                        // Outside a countdown, the first empty callback of a run resets the turn
                        // state and clears the overlay.
                        if (noFaceDetectedCounter == -1) {
                            turnStatus = TURN_STATE_RESET;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    faceView.setFaces(null);
                                }
                            });
                        }
                        noFaceDetectedCounter++;

                        // Only the count of exactly 30, the 31st empty callback in a row, sends
                        // 0x33; later empty callbacks do nothing more until a face resets the
                        // counter.
                        if (noFaceDetectedCounter != 30) {
                            return;
                        }
                        bleClient.sendCommand(0x33);
                        turnStatus = TURN_STATE_RESET;
                        ToastUtil.printLog("++++++++++++++++++    nNullfaceCounte == 70 =" + missedFaces);
                    }
                }

                @Override
                public void notifyFaceFeatureInfos(List<NvsARSceneManipulate.NvsFaceFeatureInfo> faceFeatureInfos) {
                }

                @Override
                public void notifyTotalTimeCost(float totalTimeCost) {
                }
            });
        }
    }

    // Installs an asset package and returns its id, or null on failure.
    public final String installAssetPackage(String assetPackagePath, String licensePath, int packageType) {
        // Installs a package and returns its id through the StringBuilder; a result of 2 makes it
        // uninstall that id and install again.
        StringBuilder packageGuidStr = new StringBuilder();
        int result = effectSdkContext.getAssetPackageManager().installAssetPackage(assetPackagePath, licensePath,
                packageType, true, packageGuidStr);
        if (result == 2) {
            effectSdkContext.getAssetPackageManager().uninstallAssetPackage(packageGuidStr.toString(), packageType);
            result = effectSdkContext.getAssetPackageManager().installAssetPackage(assetPackagePath, licensePath,
                    packageType, true, packageGuidStr);
        }

        // For packageType 0 the emitter names of partition 0 are parsed from the package
        // description into particleEmitterNames.
        if (packageType == 0) {
            String effectDesc = effectSdkContext.getAssetPackageManager()
                    .getVideoFxAssetPackageDescription(packageGuidStr.toString());
            particleEmitterNames = new NvsAssetPackageParticleDescParser(effectDesc).GetParticlePartitionEmitter(0);
        }

        // Results 0 and 12 count as success; any other result returns null.
        if (result != 0 && result != 12) {
            return null;
        }

        return packageGuidStr.toString();
    }

    /**
     * Builds the AR scene items from parallel EffectConfig arrays, with the package file in
     * shapeKey and its licence in shapeTitle.
     */
    public final void loadArSceneItems() {
        for (int i = 0; i < EffectConfig.arsceneIcons.length; i++) {
            ShapeItem item = new ShapeItem();
            item.iconRes = EffectConfig.arsceneIcons[i];
            item.label = getResources().getString(EffectConfig.arsceneNameIds[i]);
            item.shapeKey = EffectConfig.arsceneFiles[i];
            item.shapeTitle = EffectConfig.arsceneLicenseFiles[i];
            item.shapeDesc = EffectConfig.arsceneGuids[i];
            arScenes.add(item);
        }
    }

    public final void initArSceneList() {
        loadArSceneItems();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        ShapeAdapter mAdapter = new ShapeAdapter(context, arScenes);
        arSceneListView.setLayoutManager(mLayoutManager);
        arSceneListView.setAdapter(mAdapter);
        mAdapter.setListener(new ShapeAdapter.OnShapeClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                ShapeItem item = arScenes.get(pos);

                if (!TextUtils.isEmpty(item.shapeKey)) {
                    // Scene packages are installed as type 6 on each tap and the returned id
                    // becomes the effect's scene.
                    sceneId = installAssetPackage("assets:/arscene/" + item.shapeKey,
                            "assets:/arscene/" + item.shapeTitle, 6);
                    arSceneEffect.setStringVal("Scene Id", sceneId);
                } else {
                    // An entry with an empty file clears the scene by setting a null id.
                    arSceneEffect.setStringVal("Scene Id", null);
                }

                ToastUtil.showToast(getApplicationContext(), getResources().getString(EffectConfig.arsceneNameIds[pos]),
                        "#CCFFFFFF", R.color.colorTranslucent);
                removeDialogTimerCounter = 0;
            }
        });
    }

    /**
     * Builds the particle items from parallel EffectConfig arrays; the packages are installed only
     * when tapped.
     */
    public final void loadParticleItems() {
        for (int i = 0; i < EffectConfig.effectIcons.length; i++) {
            ShapeItem item = new ShapeItem();
            item.iconRes = EffectConfig.effectIcons[i];
            item.label = getResources().getString(EffectConfig.effectNameIds[i]);
            item.shapeKey = EffectConfig.effectVideoFxFiles[i];
            item.shapeTitle = EffectConfig.effectLicenseFiles[i];
            item.shapeDesc = EffectConfig.effectGuids[i];
            particles.add(item);
        }
    }

    /**
     * Must run on the GL thread, as onPause queues it, because the renderer owns GL objects.
     */
    public final void releaseEffectRenderer() {
        if (effectRenderer != null) {
            effectRenderer.release();
        }
        // A null renderer tells setupEffects to rebuild the effect chain on the next resume.
        effectRenderer = null;
    }

    // Enables only the emitters whose name suffix matches the given orientation.
    public final void updateParticleEmitters(DeviceOrientation.Rotation orientation) {
        List<String> emitters0 = new ArrayList<>();
        List<String> emitters90 = new ArrayList<>();
        List<String> emitters180 = new ArrayList<>();
        List<String> emitters270 = new ArrayList<>();
        emitters0.clear();
        emitters90.clear();
        emitters180.clear();
        emitters270.clear();

        for (int i = 0; i < 1; i++) {
            // For example, with emitters "snow", "snow90" and "snow270" and orientation Deg90,
            // "snow90" is enabled and "snow" and "snow270" are disabled.
            for (int j = 0; j < particleEmitterNames.size(); j++) {
                String emitterName = particleEmitterNames.get(j);
                if (emitterName != null) {
                    Log.e("===>", "all emitter name: " + emitterName);
                    // Names ending in "90", "180" or "270" belong to that angle. Every other name
                    // goes into emitters0, the set used for Deg0.
                    if (emitterName.endsWith("90")) {
                        emitters90.add(emitterName);
                    } else if (emitterName.endsWith("180")) {
                        emitters180.add(emitterName);
                    } else if (emitterName.endsWith("270")) {
                        emitters270.add(emitterName);
                    } else {
                        emitters0.add(emitterName);
                    }
                }
            }
        }

        List<String> disableEmitterNames = new ArrayList<>();
        List<String> enableEmitterNames = new ArrayList<>();

        if (orientation == DeviceOrientation.Rotation.Deg0) {
            enableEmitterNames.addAll(emitters0);
            disableEmitterNames.addAll(emitters90);
            disableEmitterNames.addAll(emitters180);
            disableEmitterNames.addAll(emitters270);
        } else if (orientation == DeviceOrientation.Rotation.Deg90) {
            enableEmitterNames.addAll(emitters90);
            disableEmitterNames.addAll(emitters0);
            disableEmitterNames.addAll(emitters180);
            disableEmitterNames.addAll(emitters270);
        } else if (orientation == DeviceOrientation.Rotation.Deg180) {
            enableEmitterNames.addAll(emitters180);
            disableEmitterNames.addAll(emitters0);
            disableEmitterNames.addAll(emitters90);
            disableEmitterNames.addAll(emitters270);
        } else if (orientation == DeviceOrientation.Rotation.Deg270) {
            enableEmitterNames.addAll(emitters270);
            disableEmitterNames.addAll(emitters0);
            disableEmitterNames.addAll(emitters90);
            disableEmitterNames.addAll(emitters180);
        }

        // Requires particleEffect to exist; callers check that first.
        NvsParticleSystemContext particleSystemContext = particleEffect.getParticleSystemContext();
        if (particleSystemContext == null)
            return;

        // The disable pass runs before the enable pass.
        for (int i = 0; i < disableEmitterNames.size(); i++) {
            String emitterName = disableEmitterNames.get(i);
            Log.e("===>", "emitter name: " + emitterName);
            particleSystemContext.setEmitterEnabled(emitterName, false);
        }

        for (int i = 0; i < enableEmitterNames.size(); i++) {
            particleSystemContext.setEmitterEnabled(enableEmitterNames.get(i), true);
        }
    }
}
