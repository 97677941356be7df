/*
 * Hosts the main reader screen. onCreate builds a black root frame, attaches an ActivityModule to
 * the app-wide module, sets global scale factors from the display, and hands the frame to the
 * NewManager singleton before init handles the launch intent. Launch intents and later ones from
 * onNewIntent are resolved to a command URL in checkIntent and passed to the manager. Lifecycle
 * events go first to the module callbacks and then to the manager, which is null after exitApp.
 * Helpers open browsers, other apps, maps and calls, with one pending permission callback shared
 * by checkPermission and onRequestPermissionsResult.
 */
package com.cybetec;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.cybetec.module.activity.ActivityCallbacks;
import com.cybetec.module.activity.ActivityModule;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.BackgroundService;
import com.cybetec.ui.Environment;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.PermissionsChecker;

import java.util.Locale;
import java.util.Map;

public class MagazineActivity extends AppCompatActivity {
    public static final String EXTRA_COMMAND = "notification_command";

    private static final int REQUEST_PERMISSION = 1;

    /**
     * True from creation or a new intent until the next onStart, which passes it to the manager
     * and then clears it.
     */
    private boolean mFromHome;
    private FrameLayout mRootView;
    private NewManager mManager;
    private ActivityCallbacks mCallbacks;
    /**
     * Only one request is tracked; a second request before the result arrives replaces the first
     * callback.
     */
    private PermissionCallback mPermissionCallback;

    /**
     * Set by init. Until then onNewIntent stores the intent but leaves command handling to init.
     */
    private boolean mIsInit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before the content is set, because a window feature cannot be requested after
        // that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        getSupportActionBar().hide();

        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        DeviceUtils.setWindowStatusBar(getWindow(), Preferences.getInstance().getStatusBar());

        mRootView = new FrameLayout(this);
        mRootView.setBackgroundColor(Color.BLACK);
        setContentView(mRootView);

        ActivityModule module = new ActivityModule(this);
        GaiaApp.module().attachActivity(module);
        module.onCreate(savedInstanceState);
        // The same module object, kept to forward lifecycle and result events.
        mCallbacks = module;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Tablets scale by density: 160 dpi gives 1.0 and 320 dpi gives 2.0. Phones scale by the
        // short screen side against 320 pixels, so a 1080x1920 screen gets 3.375. The font scale
        // is fixed for each device class.
        if (DeviceUtils.sIsTabletDevice) {
            Utils.sDimensionScale = metrics.densityDpi / 160.0f;
            Utils.sFontScale = 1.5f;
        } else {
            Utils.sDimensionScale = Math.min(metrics.widthPixels, metrics.heightPixels) / 320.0f;
            Utils.sFontScale = 1.4f;
        }

        Preferences.getInstance().onLaunch();

        mManager = NewManager.getInstance();
        mManager.init(this, mRootView);

        // Needs mManager, so it has to follow the manager's creation.
        updateScreenSize();
        mFromHome = true;

        // Only app-open attribution data is used, and only to log it; the other callbacks are
        // empty.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
            }

            @Override
            public void onInstallConversionFailure(String s) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                LogSystem.d(map.toString());
            }

            @Override
            public void onAttributionFailure(String s) {
            }
        });
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCallbacks.onDestroy();
        GaiaApp.module().detachActivity();
    }

    private void init() {
        mIsInit = true;
        checkIntent(getIntent());
        mManager.firstLaunch();
    }

    /**
     * Resolves a command in priority order: the app module's own reading of the intent; then the
     * data URI, or its af_dp query value when present, mapped from the app scheme to a command;
     * then the notification command extra. Only a non-null result reaches the manager.
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {
            String actionURI = GaiaApp.module().checkIntent(intent);
            if (actionURI == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // A link with an af_dp parameter is redirected to that value. If parsing
                    // throws, the original URI is kept.
                    String redirectUrl = new UrlQuerySanitizer(uri.toString()).getValue("af_dp");
                    if (redirectUrl != null) {
                        try {
                            uri = Uri.parse(redirectUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionURI = Utils.replaceAppScheme2Cmd(this, uri.toString());
                }
            }
            if (actionURI == null) {
                actionURI = intent.getStringExtra(EXTRA_COMMAND);
            }

            if (actionURI != null) {
                mManager.handleCommandUrl(actionURI);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogSystem.d("onNewIntent " + intent + ", extras: " + intent.getExtras());
        mFromHome = true;
        // Stored so that later getIntent calls see this intent.
        setIntent(intent);

        if (!mIsInit) return;

        checkIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return mManager.onMenuPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setOrientation(int orientation) {
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only an orientation change triggers a resize. Environment keeps the last orientation,
        // which updateScreenSize refreshes.
        if (Environment.getInstance().orientation != config.orientation) {
            LogSystem.d("onConfigurationChanged: resize");
            updateScreenSize();
            mManager.resize();
        }
    }

    @Override
    public void onBackPressed() {
        // The module gets the first say, and if it consumes the press nothing else runs. While a
        // manager exists, the manager alone decides what back does.
        if (mCallbacks.onBackPressed()) return;
        if (mManager != null) {
            mManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCallbacks.onPause();
        GaiaApp.module().onPause();
        // mManager is null after exitApp, hence this check and the ones that follow.
        if (mManager != null) {
            mManager.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallbacks.onResume();
        GaiaApp.module().onResume();
        if (mManager != null) {
            mManager.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCallbacks.onStop();
        if (mManager != null) {
            mManager.onAppBackground();
        }
        BackgroundService.update();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCallbacks.onStart();
        if (mManager != null) {
            mManager.onAppForeground(mFromHome);
        }
        BackgroundService.update();
        // Cleared after use, so a return from the background without a new intent reports false.
        mFromHome = false;
    }

    public void exitApp() {
        LogSystem.d("exitApp");
        if (mManager != null) {
            mManager.destroy();
            // Dropped before finish, so later lifecycle callbacks skip the manager.
            mManager = null;
        }
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCallbacks.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mCallbacks.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // The manager is told of every result, whether or not the module consumed it.
        mManager.onActivityResult(requestCode, resultCode, data);
    }

    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize;
    }

    private void updateScreenSize() {
        // Environment keeps the orientation and width; the manager gets both dimensions.
        Environment.getInstance().orientation = getResources().getConfiguration().orientation;
        Point screenSize = getScreenSize();
        Environment.getInstance().width = screenSize.x;
        mManager.setScreenSize(screenSize.x, screenSize.y);
    }

    public void setBrightness(float percentage) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Passed straight through; the window uses 0 to 1, and a negative value means the system
        // default.
        lp.screenBrightness = percentage;
        getWindow().setAttributes(lp);
    }

    /**
     * Returns false only when no app can handle the URL.
     */
    public boolean openBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * False when the package has no launch intent or its activity cannot be started.
     */
    public boolean openAppByPackage(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public void openNavigator(double latitude, double longitude, String format, String address) {
        if (format == null) {
            // A custom format must take two %f values in latitude, longitude order. Locale.US
            // keeps a dot as the decimal mark, giving 32.1,34.8 rather than 32,1,34,8.
            format = "geo:0,0?q=%f,%f";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, format, latitude, longitude)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no maps app present, the address is opened as a URL in the browser instead.
            if (address != null) {
                openBrowser(address);
            } else {
                e.printStackTrace();
            }
        }
    }

    public void checkPermission(PermissionCallback callback, String... permissions) {
        // If already granted, the callback runs at once with true. Otherwise it is stored and runs
        // from onRequestPermissionsResult.
        if (!PermissionsChecker.isGranted(this, permissions)) {
            mPermissionCallback = callback;
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        } else {
            if (callback != null) {
                callback.onFinished(true);
            }
        }
    }

    public void call(String number) {
        checkPermission(new PermissionCallback() {
            @Override
            public void onFinished(boolean isGranted) {
                if (isGranted) {
                    callAfterPermissionCheck(number);
                }
            }
        }, PermissionsChecker.CALL);
    }

    private void callAfterPermissionCheck(String number) {
        // The permission is checked again before calling; number is used directly as the intent's
        // data URI.
        if (PermissionsChecker.isGranted(this, PermissionsChecker.CALL)) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(number));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            // An empty result array counts as denied. Otherwise every single permission must be
            // granted.
            boolean isGranted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }

            if (mPermissionCallback != null) {
                mPermissionCallback.onFinished(isGranted);
            }
        }

        // Cleared for every request code, so a stale callback never fires on a later request.
        mPermissionCallback = null;
    }

    public interface PermissionCallback {
        void onFinished(boolean isGranted);
    }
}
