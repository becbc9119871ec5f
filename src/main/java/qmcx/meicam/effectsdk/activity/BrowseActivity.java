/*
 * Runs a start screen that animates a Bluetooth status icon until a BLE connection is reported,
 * and opens two feature screens, each told through the "BTStatus" extra whether the device is
 * connected. onCreate starts the icon loop. If every permission is already held it calls
 * initBluetooth at once; otherwise it requests them and lets onRequestPermissionsResult call it
 * once none is denied. initBluetooth may hand off to the system enable-Bluetooth screen, whose
 * result resumes scanning in onActivityResult. The privacy and warning popups share popupWindow
 * and the dimmed window state, which closePopup restores, while the page callbacks track pageIndex
 * to show startButton on the last page.
 */
package qmcx.meicam.effectsdk.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.BleClient;
import app.ble.BleListener;
import app.storage.DeviceOrientation;
import app.storage.ToastUtil;

import qmcx.com.trackercamera.R;
import qmcx.meicam.effectsdk.MainActivity;
import qmcx.meicam.screenrecord.ScreenActivity;

/**
 * Serves as the page-change listener (onPageSelected, onPageScrolled, onPageScrollStateChanged) for the pager and receives BLE connection
 * callbacks; Bluetooth work starts only once every entry in permissions is granted.
 */
public class BrowseActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,BleListener {
    /**
     * Page count; setCurrentPage and onPageScrollStateChanged rely on this length, so the last valid index is length - 1
     * (2 here).
     */
    public static final int[] whatsNewImages = {
            R.drawable.whatsnew_00,
            R.drawable.whatsnew_01,
            R.drawable.whatsnew_02,
    };
    /**
     * Requested together with request code 1 in onCreate and in the privacy popup's OK handler;
     * onRequestPermissionsResult starts Bluetooth only when none of them was denied.
     */
    public static final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN};
    /**
     * Frames of the searching animation; iconAnimator shows one every 200 ms and wraps after the
     * last, so with six entries iconFrame runs 1, 2, 3, 4, 5, 0, 1 and so on.
     */
    public static final int[] btStatusImages = {
            R.mipmap.img_bt_status_0,
            R.mipmap.img_bt_status_1,
            R.mipmap.img_bt_status_2,
            R.mipmap.img_bt_status_3,
            R.mipmap.img_bt_status_4,
            R.mipmap.img_bt_status_5
    };
    /**
     * Set in initBluetooth, which also registers this activity as its listener; onDestroy
     * disconnects and releases it only when btEnabled is true.
     */
    public BleClient bluetoothHelper;
    /**
     * Holds whichever popup is showing, privacy or warning; closePopup dismisses it and sets it
     * back to null.
     */
    public PopupWindow popupWindow=null;
    /**
     * Created in onCreate, then started and stopped in step with onResume and onPause.
     */
    public DeviceOrientation orientationTracker=null;
    public int pageIndex;
    public Button startButton;
    /**
     * The "qmcx_tracker" preferences file, the same one SettingActivity writes its options to; the
     * privacy popup stores "privacy" as true here.
     */
    public SharedPreferences prefs;
    /**
     * True once initBluetooth found a usable adapter or the user accepted the enable request;
     * false after an error, no support or a cancelled request. It guards the cleanup in onDestroy.
     */
    public boolean btEnabled=false;
    /**
     * Written by onConnectionChanged and read by iconAnimator on its next tick and by the two
     * entry tiles.
     */
    public boolean btConnected=false;
    public int iconFrame=0;
    public ImageView btStatusImage,btIconView;
    public LinearLayout btMsgLayout;
    /**
     * Created while the activity is constructed on the main thread, so iconAnimator, posted here,
     * runs on that thread and may touch views.
     */
    public Handler handler=new Handler();
    /**
     * Drives the status icon: while disconnected it shows the next frame and reposts itself after
     * 200 ms; once btConnected is true it plays the connect animation once and does not repost,
     * which ends the loop until onConnectionChanged restarts it.
     */
    public Runnable iconAnimator = new Runnable() {
        public void run() {
            if(btConnected) {
                btStatusImage.setImageResource(R.mipmap.img_bt_status_e);
                Animation bounceAnimation = AnimationUtils.loadAnimation(BrowseActivity.this, R.anim.browse_bt_connect);
                btStatusImage.startAnimation(bounceAnimation);
                bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the bounce, the connected icon replaces the status image, and the
                        // message row is hidden but keeps its space.
                        btStatusImage.setVisibility(View.GONE);
                        btIconView.setVisibility(View.VISIBLE);
                        btMsgLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else {
                iconFrame++;
                if(iconFrame>=btStatusImages.length)
                    iconFrame=0;
                btStatusImage.setImageResource(btStatusImages[iconFrame]);
                // Reposting is what keeps the loop alive; onDestroy removes the pending post.
                handler.postDelayed(this, 200);
            }
        }
    };
    /**
     * Request code for the system enable-Bluetooth screen, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Shows the privacy consent popup centred over v and dims the window behind it by lowering its
     * alpha to 0.5 and setting FLAG_DIM_BEHIND, both undone by closePopup.
     */
    public void CreatPrivacyPopupWnd(View v) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.5f;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_privacy, null);
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Button cancelButton = (Button) view.findViewById(R.id.privacy_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining closes the popup and then ends this activity.
                closePopup();
                BrowseActivity.this.finish();
            }
        });
        Button okButton = (Button) view.findViewById(R.id.privacy_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the consent is stored before the permission
                // dialog opens.
                SharedPreferences.Editor editor=prefs.edit();
                editor.putBoolean("privacy",true);
                editor.commit();
                closePopup();
                // Permissions are asked only after consent; the answer arrives in
                // onRequestPermissionsResult with request code 1.
                if (!hasPermissions(permissions)) {
                    android.support.v4.app.ActivityCompat.requestPermissions(BrowseActivity.this, permissions, 1);
                }
            }
        });
        TextView goButton = (TextView) view.findViewById(R.id.privacy_go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full policy without closing the popup, so it is still showing on
                // return.
                Intent intent = new Intent(BrowseActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
        // Outside touches do not dismiss the popup; its buttons close it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.showAtLocation(v,Gravity.CENTER,0,0);
    }
    /**
     * Shows a popup dimmed like the privacy one, whose only button closes it and ends this
     * activity; onDeviceFound calls it.
     */
    public void CreatWarningPopupWnd(View v) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.5f;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_warning, null);
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Button cancelButton = (Button) view.findViewById(R.id.warning_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopup();
                BrowseActivity.this.finish();
            }
        });
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.showAtLocation(v,Gravity.CENTER,0,0);
    }
    /**
     * Must run only while a popup is showing, since it dismisses popupWindow. Clearing the field
     * lets the next Creat method build a fresh popup, and resetting alpha to 1 with the dim flag
     * cleared undoes what both Creat methods set.
     */
    public final void closePopup() {
        popupWindow.dismiss();
        popupWindow = null;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 1f;
        getWindow().setAttributes(layoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public final void initBluetooth() {
        // Passing this activity as the listener routes onConnectionChanged and onDeviceFound back
        // here.
        bluetoothHelper = BleClient.getInstance(this, this);
        int status = bluetoothHelper.initBluetooth();
        // -1: not supported, 0: error, anything else: ready
        if (status == -1 || status == 0) {
            btEnabled = false;
            if (status == 0) {
                Toast.makeText(this, this.getResources().getString(R.string.Bluetooth_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.Bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            }
        } else {
            btEnabled = true;
            // When startScan returns false, the system is asked to turn Bluetooth on, and scanning
            // resumes in onActivityResult if the user agrees.
            if (!bluetoothHelper.startScan()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Returns true for a null or empty array; otherwise each permission is checked and &= keeps
     * the result false once any one is missing, so four permissions with one denied give false.
     */
    public final boolean hasPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0)
            return true;
        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            hasAllPermissions &= android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return hasAllPermissions;
    }


    /**
     * Ignores indexes outside the pages: with three images, -1 and 3 leave pageIndex unchanged,
     * while 0 to 2 are stored.
     */
    public final void setCurrentPage(int pageIndex) {
        if ((pageIndex < 0) || (pageIndex > whatsNewImages.length - 1))
            return;
        if(this.pageIndex != pageIndex) {
            this.pageIndex = pageIndex;
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentPage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any movement hides the start button; onPageScrollStateChanged shows it again only when pageIndex is the last
        // page.
        startButton.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs on every scroll state change, so dragging, settling or going idle on the last page
        // all bring the button back.
        if (pageIndex == whatsNewImages.length - 1) {
            startButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationTracker.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationTracker.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        for (int singleGrantResult : grantResults) {
            // An empty grantResults leaves granted true.
            if (singleGrantResult == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }
        // Only request code 1, used for permissions, is acted on; a denial leaves Bluetooth
        // uninitialised and the icon keeps searching.
        switch (requestCode) {
            case 1: {
                if (granted) {
                    initBluetooth();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onConnectionChanged(boolean isConnect) {
        ToastUtil.printLog("onConnectStatusChange！ = " + isConnect);
        if(isConnect){
            // Only the flag changes here; the running iconAnimator sees it within 200 ms and plays
            // the connect animation.
            btConnected=true;
        }
        else {
            // Restarts the search loop only after a change from connected to disconnected. While
            // disconnected the loop is already posted, and a second post would run the frames
            // twice as fast.
            if(btConnected) {
                btConnected=false;
                handler.postDelayed(iconAnimator, 200);
            }
            // View changes go through runOnUiThread so they work whatever thread the callback
            // arrives on.
            runOnUiThread(new Runnable() {
                public void run() {
                    btStatusImage.setVisibility(View.VISIBLE);
                    btIconView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onDeviceFound() {
        // Built on the UI thread because the popup touches views and window attributes.
        runOnUiThread(new Runnable() {
            public void run() {
                CreatWarningPopupWnd(getWindow().getDecorView());
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled enable request leaves Bluetooth off; any other result sets btEnabled and
        // starts the scan that initBluetooth could not.
        if(requestCode==REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                btEnabled=false;
            } else {
                btEnabled=true;
                bluetoothHelper.startScan();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_browse_temp);
        prefs = getSharedPreferences("qmcx_tracker", MODE_PRIVATE);

        LinearLayout layout = (LinearLayout) findViewById(R.id.Browse_Vlog);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BrowseActivity.this, MainActivity.class);
                // Each entry screen gets the connection state as it was at the moment of the tap.
                intent.putExtra("BTStatus",btConnected);
                startActivity(intent);
            }
        });
        layout = (LinearLayout) findViewById(R.id.Browse_Live);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BrowseActivity.this, ScreenActivity.class);
                intent.putExtra("BTStatus",btConnected);
                startActivity(intent);
            }
        });
        orientationTracker = new DeviceOrientation(getApplicationContext());
        btIconView=(ImageView)findViewById(R.id.Browse_BTIcon);
        btStatusImage=(ImageView)findViewById(R.id.Browse_BTStatus);
        btMsgLayout=(LinearLayout)findViewById(R.id.Browse_BTMsg);
        // The search animation starts before the permission check, so it runs even while
        // permissions are pending or denied.
        handler.postDelayed(iconAnimator, 200);
        // Without every permission, initBluetooth is deferred to onRequestPermissionsResult and
        // onCreate stops here.
        if (!hasPermissions(permissions)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, 1);
            return;
        }
        initBluetooth();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending post stops iconAnimator from touching views after destruction.
        handler.removeCallbacks(iconAnimator);
        orientationTracker=null;
        // Release runs only when initBluetooth reached a usable adapter or the user enabled
        // Bluetooth.
        if(btEnabled) {
            bluetoothHelper.disconnect();
            bluetoothHelper.release();
        }
    }
}
