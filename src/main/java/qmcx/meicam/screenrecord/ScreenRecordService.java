/*
 * Captures the screen into a 720x1280 RGBA ImageReader through a MediaProjection virtual display,
 * runs face detection on the frames and sends BLE motor commands so the face stays in the middle
 * band of the picture. Frames arrive on a private HandlerThread, are copied into one reused byte
 * array and handed to a single-worker executor. Each detection result goes through submitFrame,
 * which tracks lost and unmoving faces, and then checkRotation, which sends left, right or reset
 * commands. An OrientationEventListener picks which image axis counts as horizontal and sets the
 * band to 30%–70% of that axis. Frames are only processed after onStartCommand has created the
 * projection, the reader and the display in that order and then set mIsRecording.
 */
package qmcx.meicam.screenrecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.Toast;

import app.ble.BleClient;
import app.storage.ToastUtil;
import app.tracking.FaceTracker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import qmcx.com.trackercamera.R;
import qmcx.meicam.effectsdk.MainActivity;

public class ScreenRecordService extends Service {
    private static final String TAG = "ScreenRecordService";

    /**
     * Command codes passed to rotationController.sendCommand; state records which one was sent
     * last: 0 after a reset, 1 after left, 2 after right.
     */
    private static final int CMD_LEFT_MOTOR_STY = 17;
    private static final int CMD_RIGHT_MOTOR_STY = 34;
    private static final int CMD_RESET_MOTOR_STY = 51;

    /**
     * Codes for mOrientation; while it is ORIENTATION_NOT_SET both band bounds stay 0.
     */
    private static final int ORIENTATION_NOT_SET = -2;
    private static final int ORIENTATION_LANDSCAPE = 0;
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_REVERSE_LANDSCAPE = 2;
    private static final int ORIENTATION_REVERSE_PORTRAIT = 3;

    private Intent mCaptureIntent = null;
    private MediaProjection mMediaProjection = null;
    private MediaRecorder mMediaRecorder = null;
    private VirtualDisplay mVirtualDisplay = null;
    private ImageReader mImageReader = null;
    private Context context = null;
    /**
     * Gate read by the image listener: frames that come while it is false are closed without being
     * examined. onStartCommand sets it last and onDestroy clears it first.
     */
    private boolean mIsRecording = false;

    private Handler mBackgroundHandler;
    private FaceTracker faceTracker;
    private BleClient rotationController;
    private ExecutorService executor;

    private HandlerThread mCameraThread;
    private int resultCode;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mScreenDensity;
    private OrientationEventListener orientationListener;

    private int state = 0; // 0: centered, 1: target below the middle range, 2: target above it
    private final Object lock = new Object();
    /**
     * Counts consecutive frames with no face, starting at -1 so the 71st empty frame in a row
     * brings it to 70 and triggers the reset.
     */
    private int lostFrameCount = -1;
    /**
     * Last detected rectangle and how many following detections returned exactly the same
     * coordinates; both are only touched inside the executor's single worker.
     */
    private RectF prevRect = new RectF();
    private int prevRectStable = 0;
    //正中间位置的范围
    private float turnLeft = 0;
    /**
     * turnLeft and turnRight stay 0 until applyOrientation runs, so checkRotation then sees x
     * equal to both and sends no turn.
     */
    private float turnRight = 0;
    /**
     * Sized from the first frame's buffer and reused for every later frame, so a new frame
     * overwrites the pixels a queued detection will read.
     */
    private byte[] mRgbaData = null;
    boolean isFirst = true;


    /**
     * Countdown of detections to wait before repeating the same turn command; set to 50 each time
     * a turn command is sent.
     */
    int tickTime = 0;

    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // The image is closed at the end in every case, which frees one of the reader's two
            // slots; once both are held, acquireNextImage throws.
            Image image = imageReader.acquireNextImage();
            if (mIsRecording) {
                mIsRecording = false;
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                //缓冲区只分配一次，之后重复使用。
                if (isFirst) {
                    isFirst = false;
                    mRgbaData = new byte[buffer.remaining()];
                }
                synchronized (mRgbaData) {
                    // Copies the whole plane including row padding, so the array holds rowStride
                    // bytes per row rather than width*4.
                    buffer.get(mRgbaData);
                }
                int pixelStride = image.getPlanes()[0].getPixelStride();
                // Example: width 720, pixel stride 4 and row stride 2944 give rowPadding 64 bytes
                // and rowWidth 720 + 64/4 = 736 pixels, the width the detector must assume to walk
                // each padded row.
                int rowPadding = image.getPlanes()[0].getRowStride() - image.getWidth() * pixelStride;
                int rowWidth = image.getWidth() + rowPadding / pixelStride;

                submitFrame(mRgbaData, rowWidth, image.getHeight());
                mIsRecording = true;
            }
            image.close();
        }
    };

    protected ImageReader createImageReader() {
        ToastUtil.printLog("-------------mScreenWidth = " + mScreenWidth + "      mScreenHeight=" + mScreenHeight);

        // At most two images are held at once; callbacks run on mBackgroundHandler, the same
        // thread that the display callbacks and the close posted by onDestroy use.
        ImageReader reader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 2);
        if (reader != null) {
            reader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        }
        return reader;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Image callbacks run on this thread, so copying frames stays off the main thread.
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        mBackgroundHandler = new Handler(mCameraThread.getLooper());

        // One detection runs and at most one waits. Frames that come meanwhile only refresh the
        // shared array, which the waiting detection reads when it starts.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());
        faceTracker = FaceTracker.getInstance(this);
        // These callbacks do nothing; tracking results come only from the return value of
        // detectFaces in submitFrame.
        faceTracker.setListener(new FaceTracker.TrackerListener() {
            @Override
            public void onFacesDetected(ArrayList<RectF> faceRects) { }

            @Override
            public void onTrackingLost() { }

            @Override
            public void onTrackingUpdate(ArrayList<RectF> faceRects) { }
        });
        rotationController = BleClient.getInstance(null, null);

        // Orientation starts unset; until the first recognised pose arrives, checkRotation sends
        // no turn commands.
        startOrientationListener();
    }

    @Override
    public void onDestroy() {
        ToastUtil.printLog("-------------service destroy----------------");
        // Cleared first so frames still arriving are closed without being submitted.
        mIsRecording = false;
        orientationListener.disable();
        // shutdown lets the running or queued detection finish, and nulling the field makes later
        // submitFrame calls return early.
        if (executor != null){
            executor.shutdown();
            executor = null;
        }
        // Resources are released in reverse order of creation: display, projection, then the
        // reader on its own thread.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        // The reader is closed on its own thread, so no frame is handled after the close, and quit
        // drops the frames still queued.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mImageReader != null) {
                    mImageReader.close();
                }
                mCameraThread.quit();
            }
        });
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The foreground notification is posted before the projection is requested, so the
            // service already runs in the foreground when capture starts.
            showForegroundNotification();
            // getMediaProjection expects the result code and data returned for the screen-capture
            // request; a null intent throws here and ends in the catch block.
            resultCode = intent.getIntExtra("resultCode", -1);
            mCaptureIntent = intent.getParcelableExtra("resultData");
            // Capture size is fixed whatever the device screen; the band and the mirrored x in
            // checkRotation are computed from these values.
            mScreenWidth = 720;
            mScreenHeight = 1280;
            mScreenDensity = intent.getIntExtra("mScreenDensity", 0);
            mMediaProjection = createMediaProjection();
            mImageReader = createImageReader();
            // The display needs the reader's surface, so the reader must exist first, and
            // mIsRecording is set only after both exist.
            mVirtualDisplay = createVirtualDisplay();
            mIsRecording = true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.Screen_stoping, Toast.LENGTH_SHORT).show();
            // Any failure stops the service, which leads to onDestroy releasing whatever was
            // already created.
            stopSelf();
        }
        // The service is not recreated after its process is killed; capture restarts only through
        // a new start request.
        return START_NOT_STICKY;
    }

    public MediaProjection createMediaProjection() {
        return ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, mCaptureIntent);
    }

    private void showForegroundNotification() {
        final Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent = new Intent(this, MainActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)) // 设置下拉列表中的图标(大图标)
                .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                .setContentText("is running......") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间
        int NOTIFICATION_ID = 110;
        // From Android O a notification must name an existing channel, so the channel is created
        // before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "notification_id";
            String CHANNEL_NAME = "notification_name";
            builder.setChannelId(CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build(); // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        startForeground(NOTIFICATION_ID, notification);
    }

    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay(
                "mediaProjection", mScreenWidth, mScreenHeight, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mImageReader.getSurface(), null,
                mBackgroundHandler);
    }

    /**
     * Detection, and the state changes in submitFrame and checkRotation, run on the executor's
     * single worker rather than on the image thread.
     */
    private void submitFrame(final byte[] data, final int width, final int height) {
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null rect means no face was found in this frame.
                RectF rect = faceTracker.detectFaces(data, width, height);
                if (null != rect) {
                    lostFrameCount = -1;
                    // Comparison is exact, so any change in any edge counts as movement and
                    // restarts the stillness count.
                    if (prevRect.top != rect.top || prevRect.right != rect.right ||
                            prevRect.left != rect.left || prevRect.bottom != rect.bottom) {
                        prevRectStable = 0;
                        prevRect.top = rect.top;
                        prevRect.right = rect.right;
                        prevRect.left = rect.left;
                        prevRect.bottom = rect.bottom;
                    } else if (prevRectStable < 4) {
                        prevRectStable++;
                        if (prevRectStable > 3) {

                            rotationController.sendCommand(CMD_RESET_MOTOR_STY);
                            state = 0;
                        }
                    }
                    if (prevRectStable < 3) {
                        checkRotation(rect);
                    }
                } else {
                    lostFrameCount++;
                    // Equality means the reset is sent once per loss; later empty frames keep
                    // counting past 70 without resending.
                    if (lostFrameCount == 70) {
                        rotationController.sendCommand(CMD_RESET_MOTOR_STY);
                        state = 0;
                    }
                }
            }
        });
    }

    private int mOrientation = ORIENTATION_NOT_SET;

    public void checkRotation(RectF rect) {
        // Default x is the middle of the band, so with an unset orientation the face counts as
        // centred.
        float x = turnLeft + (turnRight - turnLeft) / 2;
        // Takes the face centre along the axis that is horizontal in the current pose; reverse
        // poses mirror it against the fixed capture size, e.g. in reverse portrait a centreX of
        // 100 becomes 720 - 100 = 620.
        if ( mOrientation == ORIENTATION_PORTRAIT){
            // 水平居中
            x = rect.centerX();
        }else if(mOrientation == ORIENTATION_LANDSCAPE){
            // 水平居中
            x = rect.centerY();
        }else if(mOrientation == ORIENTATION_REVERSE_PORTRAIT){
            // 水平居中
            x = mScreenWidth - rect.centerX();
        }else if(mOrientation == ORIENTATION_REVERSE_LANDSCAPE){
            // 水平居中
            x = mScreenHeight - rect.centerY();
        }
        // Trace in portrait (band 216–504): a centre of 150 sends left and sets tickTime 50; the
        // next 50 calls only count down to 0 and the 52nd sends left again, so the command repeats
        // every 51 detections while the face stays left.
        if (x < turnLeft) {
            if (state == 1 && tickTime != 0) {
                tickTime--;
            } else {
                rotationController.sendCommand(CMD_LEFT_MOTOR_STY);

                state = 1;
                tickTime = 50;
            }
        } else if (x > turnRight) {
            if (state == 2 && tickTime != 0) {
                tickTime--;
            } else {
                rotationController.sendCommand(CMD_RIGHT_MOTOR_STY);
                state = 2;
                tickTime = 50;
            }
        } else if (state != 0) {
            rotationController.sendCommand(CMD_RESET_MOTOR_STY);
            state = 0;
        }
    }

    private void applyOrientation(int orientation){
        // Repeated reports of the same pose leave the band untouched.
        if (orientation == mOrientation){
            return;
        }
        switch (orientation) {
            case ORIENTATION_LANDSCAPE:
                Log.d(TAG, "正横屏:" );
                mOrientation = orientation;
                // Landscape poses measure x along image height, so 1280 gives a band from 384 to
                // 896; portrait poses use the width, so 720 gives 216 to 504.
                turnLeft = mScreenHeight * 3 / 10F;
                turnRight = mScreenHeight * 7 / 10F;
                break;
            case ORIENTATION_PORTRAIT:
                Log.d(TAG, "正竖屏:" );
                mOrientation = orientation;
                turnLeft = mScreenWidth * 3 / 10F;
                turnRight = mScreenWidth * 7 / 10F;
                break;
            case ORIENTATION_REVERSE_LANDSCAPE:
                Log.d(TAG, "反横屏:" );
                mOrientation = orientation;
                turnLeft = mScreenHeight * 3 / 10F;
                turnRight = mScreenHeight * 7 / 10F;
                break;
            case ORIENTATION_REVERSE_PORTRAIT:
                Log.d(TAG, "反竖屏:" );
                mOrientation = orientation;
                turnLeft = mScreenWidth * 3 / 10F;
                turnRight = mScreenWidth * 7 / 10F;
                break;
            // Unknown codes leave both orientation and band unchanged.
            default:
                /*
                 * do nothing
                 */
                break;
        }
    }
    private void startOrientationListener() {
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int rotation) {
                // A flat device is only logged; the previous orientation and band stay in force.
                if( rotation == ORIENTATION_UNKNOWN) {
                    Log.d(TAG, "手机平放:" + rotation);
                } else if (rotation >= 10 && rotation <= 350) {
                    int newOrientation = ORIENTATION_PORTRAIT;
                    if (rotation < 100 && rotation > 80) {
                        // 反横屏
                        newOrientation = ORIENTATION_REVERSE_LANDSCAPE;
                    } else if (rotation < 190 && rotation > 170) {
                        // 反竖屏
                        newOrientation = ORIENTATION_REVERSE_PORTRAIT;
                    } else if (rotation < 280 && rotation > 260) {
                        // 正横屏
                        newOrientation = ORIENTATION_LANDSCAPE;
                    } else {
                        return;
                    }

                    applyOrientation(newOrientation);
                } else {
                    // 正竖屏
                    applyOrientation(ORIENTATION_PORTRAIT);
                }
            }
        };
        // Sensor events arrive only after enable; onDestroy disables the listener.
        orientationListener.enable();
    }
}
