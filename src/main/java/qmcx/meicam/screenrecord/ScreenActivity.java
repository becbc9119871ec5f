/*
 * Lets the user pick a target app from a list, asks the system for screen-capture consent, then
 * starts ScreenRecordService with that consent and the screen size and opens the chosen app or the
 * home screen. onCreate reads the display metrics and fills the list. On first use it shows a
 * step-by-step image guide, tracked by the "ScreenTime" preference; otherwise it shows an
 * overlay-permission prompt when that permission is missing. A list click leads to
 * startScreenCaptureIntent, and the request-code-1000 result starts recording, adds a floating
 * stop window when overlays are allowed and begins the icon blink. stopRecordingService undoes all
 * of this; it is reached from the list, the back button or the floating button, with the shared
 * recording flag deciding when it runs.
 */
package qmcx.meicam.screenrecord;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.ble.BleClient;
import app.effect.config.EffectConfig;
import app.list.AppItem;
import app.list.AppListAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;

import qmcx.com.trackercamera.R;

public class ScreenActivity extends AppCompatActivity {
    public Context appContext;

    public ListView appListView;
    public Button stopButton;
    public ImageView recordingIcon, bluetoothIcon;
    public LinearLayout rootLayout = null;

    /**
     * True from a successful consent result until stopRecordingService; the list, the back button
     * and the floating stop button all check it before stopping.
     */
    public boolean recording = false;
    /**
     * Read once in onCreate by readScreenMetrics and handed to the service as intent extras, so
     * the capture uses the size at activity creation.
     */
    public int screenWidth;
    public int screenHeight;
    public int screenDensity;

    public View floatView = null;
    public WindowManager windowManager;
    public float downX = 0.0f, downY = 0.0f;
    public boolean recordingIconVisible = true;

    /**
     * Holds whichever popup is showing; dismissPopup dismisses and clears it, so dismissPopup must
     * run only while a popup is up.
     */
    public PopupWindow popupWindow = null;
    /**
     * Index into guideImages; each tap on the guide advances it by one until the last entry (index
     * 2), where the next tap ends the guide.
     */
    public int guideIndex = 0;
    public int[] guideImages = {R.mipmap.img_screen_msg1, R.mipmap.img_screen_msg2, R.mipmap.img_screen_msg4};

    /**
     * Starts from the AppOps check in onCreate, is set false when the prompt is cancelled and is
     * refreshed from Settings.canDrawOverlays after the settings page returns; it decides whether
     * the floating window is added.
     */
    public boolean overlayPermitted = true;
    public boolean bluetoothOn = false;
    /**
     * Position of the clicked row, stored before the consent request so onActivityResult knows
     * which app to open; stays -1 until a row is clicked.
     */
    public int selectedIndex = -1;
    public ArrayList<AppItem> appList = new ArrayList<>();

    public Handler handler = new Handler();
    /**
     * Toggles the recording icon every second and reposts itself. Only the removeCallbacks calls in
     * stopRecordingService and onDestroy end the loop. It needs recordingIcon, so it is posted
     * only after showFloatWindow.
     */
    public Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (recordingIconVisible){
                recordingIcon.setVisibility(View.GONE);
                recordingIconVisible = false;
            }
            else{
                recordingIcon.setVisibility(View.VISIBLE);
                recordingIconVisible = true;
            }

            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenrecord);
        appContext = this;

        readScreenMetrics();
        initAppList();
        setupBackButton();

        // A missing "BTStatus" extra counts as Bluetooth off.
        bluetoothOn = getIntent().getBooleanExtra("BTStatus", false);
        overlayPermitted = isOverlayPermissionGranted(this);

        // 获取Preferences
        SharedPreferences settings = getSharedPreferences("qmcx_tracker", MODE_PRIVATE);
        // A value of 0, also the default when never stored, means the guide was never finished.
        // The guide itself checks the overlay permission at its end, so this branch shows only one
        // popup.
        if (settings.getInt("ScreenTime", 0) == 0) {
            View decorView = getWindow().getDecorView();
            // Posted to the decor view so it runs once the view is attached to a window, which
            // showAtLocation needs as a parent.
            decorView.post(new Runnable() {
                public void run() {
                    // Popup GuideWnd
                    CreatGuidePopupWnd(getWindow().getDecorView());
                }
            });
        }
        else {
            // 不是权限，提示打开权限窗口
            if (!isOverlayPermissionGranted(this)) {
                View decorView = getWindow().getDecorView();
                decorView.post(new Runnable() {
                    public void run() {
                        // Popup FloatSetWnd
                        CreatFloatSetupPopupWnd(getWindow().getDecorView());
                    }
                });
            }
        }

        // bluetoothIcon is looked up in initAppList, which runs earlier in onCreate, so it is set
        // here.
        if (bluetoothOn) {
            bluetoothIcon.setImageResource(R.mipmap.ic_bluetooth);
        } else {
            bluetoothIcon.setImageResource(R.mipmap.ic_bluetooth_p);
        }
    }

    /**
     * Fades the activity window to half opacity and shows a centered prompt. Cancel records the
     * refusal in overlayPermitted; OK opens the system overlay settings, whose result returns with
     * request code 1.
     */
    public void CreatFloatSetupPopupWnd(View parent) {
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.alpha=0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_float_setup, null);
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Listen
        Button cancelButton = (Button) contentView.findViewById(R.id.privacy_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();
                overlayPermitted = false;
            }
        });
        Button okButton = (Button) contentView.findViewById(R.id.privacy_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();
                startOverlayPermissionSettings();
            }
        });

        // Neither focusable nor closed by outside touches, so the popup closes only through
        // dismissPopup from its own buttons.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Full-screen guide that steps through guideImages one tap at a time. With three images, taps
     * move the index 0→1→2; the tap at index 2 stores ScreenTime=1, closes the guide and chains to
     * the overlay prompt when permission is missing. The index is reset here so each showing
     * starts at the first image.
     */
    public void CreatGuidePopupWnd(View parent) {
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.alpha=0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_guide, null);
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        guideIndex = 0;

        final ImageView guideView = (ImageView) contentView.findViewById(R.id.guide_view);
        guideView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (guideIndex < guideImages.length - 1) {
                    guideIndex ++;
                    guideView.setImageResource(guideImages[guideIndex]);
                } else {
                    SharedPreferences settings = getSharedPreferences("qmcx_tracker", MODE_PRIVATE); //获取preferences
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("ScreenTime", 1);
                    // commit writes synchronously, so the flag is saved before the next popup
                    // appears.
                    editor.commit();

                    dismissPopup();
                    if (!isOverlayPermissionGranted(ScreenActivity.this)) {
                        CreatFloatSetupPopupWnd(v);
                    }
                }
            }
        });

        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Restores full window opacity after a popup. popupWindow must be non-null, which holds
     * because only a showing popup's click handlers call this.
     */
    public final void dismissPopup() {
        popupWindow.dismiss();
        popupWindow = null;
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.alpha=1f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Returns true only when PackageManager finds the package. Null or empty names return false
     * without a lookup, and NameNotFoundException is printed and also gives false.
     */
    public final boolean isPackageInstalled(Context context, String packageName)
    {
        if (packageName == null || packageName.isEmpty())
            return false;

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null)
            return false;
        return true;
    }
    /**
     * Calls AppOpsManager.checkOp(int, int, String) by reflection with this app's uid and package;
     * from the activity's own code Binder.getCallingUid returns this process's uid. Only
     * MODE_ALLOWED counts as granted. Any exception, such as a missing method, ends in false, so a
     * failed check is treated as no permission.
     */
    public boolean isOverlayPermissionGranted(Context context) {
        try {
            Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }
            Class localClass = appOpsManager.getClass();
            Class[] arrayOfClass = new Class[3];
            arrayOfClass[0] = Integer.TYPE;
            arrayOfClass[1] = Integer.TYPE;
            arrayOfClass[2] = String.class;
            Method method = localClass.getMethod("checkOp", arrayOfClass);
            if (method == null) {
                return false;
            }
            // 24 is the system-alert-window app op
            Object[] arrayOfObject = new Object[3];
            arrayOfObject[0] = Integer.valueOf(24);
            arrayOfObject[1] = Integer.valueOf(Binder.getCallingUid());
            arrayOfObject[2] = context.getPackageName();
            int mode = ((Integer) method.invoke(appOpsManager, arrayOfObject)).intValue();
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {

        }

        return false;
    }
    /**
     * ACTION_MANAGE_OVERLAY_PERMISSION exists from API 23. The package: URI opens the page for
     * this app, and request code 1 routes the return to the matching branch in onActivityResult.
     */
    @TargetApi(23)
    public final void startOverlayPermissionSettings() {
        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        permissionIntent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(permissionIntent, 1);
    }

    public final void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
    }

    /**
     * Chooses one of two sets of parallel EffectConfig arrays by whether the locale language is
     * "zh". The loop length comes from the name-id array, so the icon and package arrays of each
     * set must be at least that long. label receives the package name, later used for the install
     * check and the launch. Rows are appended, so a second call would duplicate them.
     */
    public final void loadAppList() {
        Configuration config=getResources().getConfiguration();
        boolean isChinese = config.locale.getLanguage().equals( "zh" );

        // Load app list
        if (isChinese) {
            for (int i = 0; i < EffectConfig.liveAppNameIds.length; i++) {
                AppItem appItem = new AppItem();
                appItem.nameResId = EffectConfig.liveAppNameIds[i];
                appItem.iconResId = EffectConfig.liveAppIcons[i];
                appItem.label = EffectConfig.livePackageNames[i];
                appList.add(appItem);
            }
        }
        else {
            for (int i = 0; i < EffectConfig.shareAppNameIds.length; i++) {
                AppItem appItem = new AppItem();
                appItem.nameResId = EffectConfig.shareAppNameIds[i];
                appItem.iconResId = EffectConfig.shareAppIcons[i];
                appItem.label = EffectConfig.sharePackageNames[i];
                appList.add(appItem);
            }
        }
    }

    /**
     * Stops any recording first so the service and floating window do not outlive the screen, then
     * takes the normal back path, which finishes the activity.
     */
    public final void setupBackButton() {
        Button backButton = (Button) findViewById(R.id.Screen_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android back
                if (recording)
                    stopRecordingService();
                onBackPressed();
            }
        });
    }

    /**
     * appList is filled before the adapter is built, so the list shows every row at once;
     * bluetoothIcon is also found here for onCreate's later use.
     */
    public final void initAppList() {
        rootLayout = (LinearLayout)findViewById(R.id.linearLayout);
        bluetoothIcon = (ImageView)findViewById(R.id.Screen_Bluetooth);

        loadAppList();

        appListView = (ListView)findViewById(R.id.App_ListView);
        AppListAdapter adapter = new AppListAdapter(appContext, appList);
        appListView.setAdapter(adapter);
        // The last row is special: while recording it only stops and returns; otherwise it starts
        // a capture without an install check and later opens the home screen. Other rows stop any
        // running recording, check that their package is installed and then start a new capture.
        // With five rows, tapping row 4 while recording just stops, while tapping row 2 stops and
        // then requests a new capture for row 2.
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == appList.size() - 1) {
                    if (recording) {
                        stopRecordingService();
                        return;
                    }
                }
                else if (recording)
                    stopRecordingService();

                // Check that the target package is installed
                if (position < appList.size() - 1) {
                    if (!isPackageInstalled(appContext, appList.get(position).label)){
                        Toast.makeText(appContext, getResources().getString(R.string.app_msg), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Stored now because the consent result arrives later, in onActivityResult.
                selectedIndex = position;
                startScreenCaptureIntent();
            }
        });
    }

    /**
     * Adds a small overlay window 20 px from the left and 100 px from the top, above other apps.
     * TYPE_APPLICATION_OVERLAY is used from API 26 and TYPE_PHONE before. FLAG_NOT_FOCUSABLE
     * leaves key input to the app below while the button still takes taps.
     */
    public final void showFloatWindow() {
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 20;
        wmParams.y = 100;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatView = LayoutInflater.from(this).inflate(R.layout.float_window, null);
        // 添加floatView
        windowManager.addView(floatView, wmParams);

        // Stop button
        stopButton = (Button) floatView.findViewById(R.id.bt_play);
        stopButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (recording) {
                    stopRecordingService();
                }
            }
        });
        recordingIcon = (ImageView) floatView.findViewById(R.id.img_recording);
        // Resets the blink state, so the first blink tick hides the icon.
        recordingIconVisible = true;
    }

    public final void goToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Home is started in a new task, so this activity stays in its own task beneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    public final void startScreenCaptureIntent() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Shows the system capture-consent dialog; its result returns with request code 1000.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1000);
    }

    /**
     * Stops the service, clears the flag, sends command 51 through the Bluetooth client, ends the
     * blink loop and removes the floating window. The null check covers recordings started without
     * overlay permission, where no window was added.
     */
    public final void stopRecordingService() {
        Intent intent = new Intent(ScreenActivity.this, ScreenRecordService.class);
        stopService(intent);
        recording = false;
        Toast.makeText(ScreenActivity.this, getResources().getString(R.string.Screen_stoping), Toast.LENGTH_SHORT).show();
        BleClient.getInstance(null, null).sendCommand(51);

        handler.removeCallbacks(blinkRunnable);
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    /**
     * NewApi is suppressed for Settings.canDrawOverlays, an API 23 call made in the request-code-1
     * branch.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // The blink is posted only after the window exists, because blinkRunnable touches
                // recordingIcon from that window.
                if (overlayPermitted) {
                    showFloatWindow();
                    handler.postDelayed(blinkRunnable, 1000);
                }

                // data carries the capture consent; the service receives it with resultCode and
                // the screen size under the key names below.
                Intent intent = new Intent(this, ScreenRecordService.class);
                intent.putExtra("resultCode", resultCode);
                intent.putExtra("resultData", data);
                intent.putExtra("mScreenWidth", screenWidth);
                intent.putExtra("mScreenHeight", screenHeight);
                intent.putExtra("mScreenDensity", screenDensity);
                // startForegroundService exists only from API 26; earlier releases use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent);
                else
                    startService(intent);

                Toast.makeText(ScreenActivity.this, getResources().getString(R.string.Screen_starting), Toast.LENGTH_SHORT).show();
                recording = true;

                // Start app
                if (selectedIndex == appList.size() - 1)
                    goToHome();
                else {
                    Intent it = getPackageManager().getLaunchIntentForPackage(appList.get(selectedIndex).label);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(it);
                }
            }
            else {
                // Consent was refused, so recording stays false and no service is started.
                Toast.makeText(ScreenActivity.this, getResources().getString(R.string.Screen_stoping), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 1) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(ScreenActivity.this, getResources().getString(R.string.Screen_Permission_fail), Toast.LENGTH_SHORT).show();
                overlayPermitted = false;
            } else {
                overlayPermitted = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the blink loop so it does not touch views of a destroyed activity, and removes the
        // overlay so it does not outlive the activity.
        handler.removeCallbacks(blinkRunnable);
        if (floatView != null)
            windowManager.removeView(floatView);
    }

    /**
     * The hardware back key goes to the home screen instead of finishing, so the activity, any
     * recording and the floating window keep running; only the on-screen back button finishes the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
