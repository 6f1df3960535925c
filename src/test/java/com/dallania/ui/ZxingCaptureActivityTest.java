/*
 * Checks how each outcome of the scanner reaches a page callback. The scanner activity is built
 * with the CameraStandIn shadow when the test class is created, and each test ends it one way: a
 * delivered code, a refused camera or a cancel. pageAnswer then passes the scanner's result intent
 * through ScanResultHandler to a JsCallback on a fresh BridgeWebView and returns the last URL the
 * page loaded.
 */
package com.dallania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.config2.ScanResultHandler;
import app.webview.BridgeWebView;
import app.webview.NativeCallbacks;
import standin.CameraStandIn;

/** Job 18: the scanner's outcome reaches the page's scanQRCode callback through ScanResultHandler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class ZxingCaptureActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own freshly set-up scanner.
     */
    final ZxingCaptureActivity scanner = Robolectric.buildActivity(ZxingCaptureActivity.class).setup().get();

    /** The scanner's result handed on as the web activity's onActivityResult does; returns what the page was sent. */
    String pageAnswer() {
        assertTrue(scanner.isFinishing());
        BridgeWebView page = new BridgeWebView(scanner, "main");
        ScanResultHandler handler = new ScanResultHandler();
        // The callback name and id 7 reappear in every expected answer.
        handler.listener = new NativeCallbacks.JsCallback(page, "scanQRCode", 7);
        // The handler must accept request code 3 with the scanner's result intent.
        assertTrue(handler.handleResult(3, shadowOf(scanner).getResultIntent()));
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void scannedTextReachesTheCallback() {
        // The decoded text is delivered and the main looper idled so the scanner can finish with
        // it.
        CameraStandIn.deliver("ROOM 12");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageAnswer().contains("NativeApp.nc_cbf(\"scanQRCode\",\"7\",[{\"SCAN_RESULT\":\"ROOM 12\"}])"));
    }

    @Test
    public void refusedCameraAnswersPermissionError() {
        // Setup must already have asked for the camera with request code 250.
        assertEquals(250, shadowOf(scanner).getLastRequestedPermission().requestCode);
        scanner.onRequestPermissionsResult(250, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(pageAnswer().contains("[{\"MWC_ERROR\":\"permission\"}]"));
    }

    @Test
    public void cancelAnswersNull() {
        ViewGroup view = scanner.barcodeScannerView;
        // The last child of the scanner view is clicked as its cancel control.
        view.getChildAt(view.getChildCount() - 1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(pageAnswer().contains("NativeApp.nc_cbf(\"scanQRCode\",\"7\",null)"));
    }
}
