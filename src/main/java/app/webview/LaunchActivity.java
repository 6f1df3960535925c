/*
 * Launch screen that shows a splash, fetches the group config, checks or performs login, and then
 * shows a web fragment or downloads a header image and starts MultinavActivity. fetchConfig
 * reports to ConfigCallback, which stores launchConfig and calls applyConfig. applyConfig chains
 * FallbackLoginCallback and LoginCallback, which end in showWebFragment or showHeaderThenNavigate.
 * Network failures go through showNetworkError with a Runnable that repeats the failed step.
 * Request codes 1, 3 and 8 link openWindowUrl, onScanRequested and MultinavLauncher to the
 * branches of onActivityResult.
 */
package app.webview;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvivel.esaacademy.R;
import com.norvivel.esaacademy.ui.MainActivity;
import com.dallania.ui.MWCWebSubLogin;
import com.dallania.ui.ZxingCaptureActivity;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.config2.ScanResultHandler;
import app.core.CacheManager;
import app.image2.CookieBridge;
import app.push.PushPreferences;
import app.session.SessionManager;
import app.util.AppUtils;

import java.util.Map;

public abstract class LaunchActivity extends androidx.fragment.app.FragmentActivity implements PosterCallbacks, WindowHost {

    /**
     * Current group config. It is set by ConfigCallback, onSession or a restored state, and
     * cleared when result 262144 drops the group.
     */
    public GroupInfo launchConfig;

    /**
     * Class last started by MultinavLauncher, which uses it to avoid starting MultinavActivity
     * twice.
     */
    public Class lastActivityClass;

    /**
     * Splash view built in onCreate. onSession and the retry button show it again through
     * showOverlay.
     */
    public RelativeLayout splashContainer;

    public LinearLayout rootLayout;

    public AppConfig appSettings;

    /**
     * Pending scan handler. It is non-null from onScanRequested until a result it reports as
     * handled.
     */
    public ScanResultHandler scanRequest;

    @Override
    public void onSession(final GroupInfo config) {
        showOverlay(splashContainer);
        PushPreferences.clearTokenState(getApplicationContext());
        launchConfig = config;
        applyConfig(config);
    }

    @Override
    public void closeWindow() {
        showHeaderThenNavigate();
    }

    @Override
    public void onScanRequested(NativeCallbacks.JsCallback cb) {
        // Starts the capture activity with request code 3. The JS callback is attached right after
        // the start, since the result only arrives later in onActivityResult.
        scanRequest = new ScanResultHandler();
        startActivityForResult(new Intent(this, ZxingCaptureActivity.class), 3);
        scanRequest.listener = cb;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity clears this record, so MultinavLauncher may start its activity
        // again.
        lastActivityClass = null;
        boolean handledScan = scanRequest != null && scanRequest.handleResult(requestCode, data);
        if (handledScan) {
            scanRequest = null;
        }

        // These result codes are multiples of 65536: 131072, 196608, 262144 and 327680 are two to
        // five times it.
        if (AppUtils.isMaskedEqual(resultCode, 65536)) {
            Bundle extras = data.getExtras();
            // Request code 1 matches openWindowUrl. The returned url is passed to the web view's
            // onCloseWindow as a one-element array of parameter maps.
            if (requestCode == 1) {
                String url = (String) extras.get("url");
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer);
                // Only a RetryWebFragment has the webView to dispatch to. With any other fragment,
                // or none, the result is dropped.
                if (fragment != null && fragment instanceof RetryWebFragment) {
                    RetryWebFragment webFragment = (RetryWebFragment) fragment;
                    java.util.HashMap<String, Object> params = new java.util.HashMap<>();
                    params.put("url", url);
                    webFragment.webView.dispatch("onCloseWindow", new java.util.HashMap[]{params});
                }
            }
        }

        // request code 8 is used when launching MultinavActivity
        if (requestCode == 8) {
            // Back from the main screen (65536) and exit (131072) leave the app.
            if (resultCode == 65536 || AppUtils.isMaskedEqual(resultCode, 131072)) {
                finish();
            }

            if (AppUtils.isMaskedEqual(resultCode, 196608)) {
                showWebFragment();
            }

            // Drops the saved group and the current config and shows the loading fragment without
            // a config.
            if (AppUtils.isMaskedEqual(resultCode, 262144)) {
                AppUtils.clearCurrentGroup(this);
                launchConfig = null;
                showLoadingFragment();
            }

            // Replaces the group with the one bundled under newconfig. Going through onSession
            // shows the splash and runs login again.
            if (AppUtils.isMaskedEqual(resultCode, 327680)) {
                AppUtils.clearCurrentGroup(this);
                GroupInfo config = new GroupInfo(data.getExtras().getBundle("newconfig"));
                onSession(config);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = AppConfig.getInstance(this);

        // The cast requires this activity to be a MainActivity at runtime, or it throws
        // ClassCastException. The settings are also set on that class's own field.
        MainActivity activity = (MainActivity) this;
        activity.appSettings = AppConfig.getInstance(activity.getApplicationContext());

        rootLayout = new LinearLayout(this);
        rootLayout.setId(R.id.groupActivityContainer);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp);
        setContentView(rootLayout);

        // The splash is the drawable icon_splash, looked up by name in the app package and
        // centered, with a spinner and loading text stacked at the bottom.
        splashContainer = new RelativeLayout(this);
        splashContainer.setBackgroundColor(appSettings.backgroundColor);
        splashContainer.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(this);
        ImageView image = new ImageView(this);
        String packageName = getApplicationContext().getPackageName();
        image.setImageResource(getResources().getIdentifier("icon_splash", "drawable", packageName));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER);
        splashContainer.addView(image);

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams2);
        splashContainer.addView(layout);

        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progress.setLayoutParams(wrapParams);
        layout.addView(progress);

        wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView loadingMsg = new TextView(LaunchActivity.this);
        loadingMsg.setText(R.string.loadingtext);
        wrapParams.bottomMargin = 100;
        loadingMsg.setTextColor(appSettings.errorColor);
        loadingMsg.setLayoutParams(wrapParams);
        layout.addView(loadingMsg);

        // After a recreation, a restored fragment may already fill the container, so the splash is
        // added only when none is there.
        if (getSupportFragmentManager().findFragmentById(R.id.groupActivityContainer) == null) {
            rootLayout.addView(splashContainer);
        }

        if (savedInstanceState != null) {
            GroupInfo config = new GroupInfo(savedInstanceState);
            // A saved config is kept only when its group id is positive, matching the check in
            // applyConfig.
            if (config.groupConfig.groupId > 0) {
                launchConfig = config;
            }
        }

        // The config is fetched every time, with mode 255, even after a restore.
        fetchConfig(255);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null config is written. onCreate rebuilds it from the same bundle.
        if (launchConfig != null) {
            launchConfig.saveToBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void fetchConfig(int mode) {
        AppUtils.requestGroupDetails(getApplicationContext(), mode, new ConfigCallback(this, mode));
    }

    public void applyConfig(GroupInfo config) {
        // The cache is cleared even when the config is null or its group id is not positive; in
        // that case no login starts.
        CacheManager.getInstance().clearAll();
        if (config != null && config.groupConfig.groupId > 0) {
            CookieBridge.get(this);
            SessionManager session = SessionManager.getInstance();
            // The session check reports to fallback. If that check fails, fallback starts a login
            // that reports to primary.
            LoginCallback primary = new LoginCallback(this, session, config);
            FallbackLoginCallback fallback = new FallbackLoginCallback(this, primary, session, config);
            session.checkLogin(this, config, fallback);
        }
    }

    public void showLoadingFragment() {
        CacheManager.getInstance().clearAll();
        showFragment(new WebViewFragment());
    }

    public void showWebFragment() {
        // The fragment receives launchConfig as its argument, so the config must be set before
        // this is called.
        RetryWebFragment fragment = (RetryWebFragment) ArgsFragment.newInstance(RetryWebFragment.class, launchConfig, null);
        showFragment(fragment);
    }

    public void showHeaderThenNavigate() {
        PushPreferences.setNotificationEnabled(this, true);
        AppUtils.saveGroup(this, launchConfig.groupConfig);
        MultinavLauncher action = new MultinavLauncher(this);
        String headerFilename = "app-header";
        // The old header is deleted first, so app-header exists afterwards only if this run saves
        // a new one.
        deleteFile(headerFilename);

        String header = null;
        // Picks the header URL by screen density. From 160 dpi the 2x entry replaces the pick, and
        // from 240 dpi the 3x entry does, each falling back to the previous pick when absent. At
        // 320 dpi with only 1x and 2x present, 2x wins; at 120 dpi only 1x is used.
        if (launchConfig.images != null) {
            int density = getResources().getDisplayMetrics().densityDpi;
            Map<String, String> image = launchConfig.images.get(headerFilename);
            if (image != null) {
                String loc, picked;
                picked = loc = image.get("1x");
                if (density >= 160) {
                    loc = image.get("2x");
                    if (loc == null) {
                        loc = picked;
                    }
                    picked = loc;
                }

                if (density >= 240) {
                    String key = "3x";
                    loc = image.get(key);
                    if (loc == null) {
                        loc = picked;
                    }
                    picked = loc;
                }
                header = picked;
            }
        }

        // With no URL, navigation runs at once. Otherwise it runs from the save or error listener
        // once the download, capped at 1000 by 1000 pixels, ends.
        if (header == null) {
            action.run();
        } else {
            AppConfig appSettings = AppConfig.getInstance(this);
            String userAgent = appSettings.getAgent(this);
            HeaderImageRequest imgRequest = new HeaderImageRequest(this, header, new HeaderSaveListener(this, action), 1000, 1000, ImageView.ScaleType.FIT_START, Bitmap.Config.ARGB_8888, new HeaderErrorListener(this, action), userAgent);
            // A new Volley request queue is created for this single request.
            com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext()).add(imgRequest);
        }
    }

    public void showFragment(androidx.fragment.app.Fragment fragment) {
        // The old first child, such as the splash or the retry view, is captured before the
        // transaction and removed after the commit is scheduled.
        View oldView = rootLayout.getChildAt(0);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.groupActivityContainer, fragment, "groupselect");
        transaction.commit();
        rootLayout.removeView(oldView);
    }

    public void showOverlay(View view) {
        // Adding a view that already has a parent would throw IllegalStateException, so showing
        // the splash again while it is shown does nothing.
        if (view.getParent() != null) {
            return;
        }
        // The previous child is captured before the new view is added, so the right one is removed
        // below.
        View current = rootLayout.getChildAt(0);
        rootLayout.addView(view);
        androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        androidx.fragment.app.Fragment fragment = manager.findFragmentById(R.id.groupActivityContainer);
        // With a fragment present, it is removed in a committed transaction; without
        // one the previous child view is removed.
        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        } else {
            rootLayout.removeView(current);
        }
    }

    public void showNetworkError(Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_network_msg).setCancelable(false).setPositiveButton(android.R.string.ok, new DismissListener2(this));
        // The dialog is skipped when the activity is finishing, but the retry screen below is
        // still shown.
        if (!isFinishing()) {
            builder.create().show();
        }
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.networkretry, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lp);
        showOverlay(v);
        // Looked up in the inflated view, not the activity, where a fragment's retry button may
        // still be attached.
        Button retryBtn = (Button) v.findViewById(R.id.retryButton);
        retryBtn.setOnClickListener(new RetryClickListener(this, action));
    }

    @Override
    public void openWindowUrl(String url) {
        // Opens the URL in a session window with request code 1. Its result comes back through
        // onActivityResult's request-code-1 branch.
        Uri uri = Uri.parse(url);
        Bundle extras = new Bundle();
        extras.putString("url", uri.toString());
        MWCWebSubLogin windowActivity = new MWCWebSubLogin();
        windowActivity.startActivityWithSession(this, launchConfig, 1, extras, null);
    }

}
