/*
 * Hosts a QR-code scanner screen built on the journeyapps CaptureManager and DecoratedBarcodeView.
 * onCreate writes scan options into the launching intent before the manager reads them, inflates
 * the layout, attaches a camera-error listener, starts decoding and lays a rounded cancel button
 * over the scanner frame. The lifecycle, save-state and permission callbacks forward to
 * captureManager or the barcode view, both set up in onCreate. A camera error and a denied
 * permission each finish with RESULT_OK plus an "MWC_ERROR" extra rather than a cancel code, so
 * callers must check that extra to tell failure from a scan.
 */
package com.dallania.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.util.AppUtils;
import app.webview.FinishClickListener2;
import app.webview.OutlinedShapeDrawable;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureManager;
import com.norvivel.esaacademy.R;

public class ZxingCaptureActivity extends Activity {

    public com.journeyapps.barcodescanner.DecoratedBarcodeView barcodeScannerView;
    public CaptureManager captureManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // some default values for zxing
        Intent intent = getIntent();
        // The extras go into the activity's own intent so that initializeFromIntent reads them
        // later in this method; putting them after that call would have no effect on the scan.
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("BEEP_ENABLED", false);
        intent.putExtra("SCAN_ORIENTATION_LOCKED", false);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        setContentView(R.layout.zxing_capture);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // A camera failure finishes the scanner instead of leaving a blank preview. Only
        // cameraError acts; the other callbacks do nothing.
        barcodeScannerView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {

            @Override
            public void cameraError(Exception e) {
                // The result code stays RESULT_OK, so the caller learns of the failure only from
                // the "MWC_ERROR" extra, here set to "camera Error".
                Intent intent = new Intent(
                        "com.google.zxing.client.android.SCAN");
                intent.putExtra("MWC_ERROR", "camera Error");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void previewSized() {
            }
            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraClosed() {
            }
        });

        // The manager needs the inflated view, and it takes the scan options from the intent and
        // any saved state from savedInstanceState.
        captureManager = new CaptureManager(this, barcodeScannerView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // start single-shot decoding, results go to the capture manager's callback
        captureManager.decode();
        // DecoratedBarcodeView is a FrameLayout, so the cancel button is stacked over the preview
        // and placed by absolute X and Y offsets of 30 dp each.
        FrameLayout frameLayout = barcodeScannerView;
        Button buttonCancel = new Button(this);
        buttonCancel.setText(R.string.qrcode_cancel);
        buttonCancel.setTextSize(15);
        buttonCancel.setX(AppUtils.dpToPxByDensity(this, 30));
        buttonCancel.setY(AppUtils.dpToPxByDensity(this, 30));
        // A minimum height of zero and zero vertical padding let the fixed 39 dp height in the
        // layout params hold instead of the button's default minimum.
        int minPadding = 0;
        buttonCancel.setMinHeight(minPadding);

        int marginLeft = AppUtils.dpToPxByDensity(this, 5);
        int radius = AppUtils.dpToPxByDensity(this, 7);
        int buttonHeight = AppUtils.dpToPxByDensity(this, 39);

        buttonCancel.setGravity(Gravity.CENTER);
        int padding = AppUtils.dpToPxByDensity(this, 7);
        buttonCancel.setPadding(padding, minPadding, padding, minPadding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
        layoutParams.setMargins(marginLeft, 0, 0, 0);

        // Eight values give an x and y radius for each of the four corners, so every corner is
        // rounded by 7 dp; a null inset and null inner radii make a filled shape with no hole.
        float[] outerRadii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        RectF inset = null;
        float[] innerRadii = null;
        RoundRectShape shape = new RoundRectShape(outerRadii, inset, innerRadii);
        OutlinedShapeDrawable shapeDrawable = new OutlinedShapeDrawable(this, shape);

        buttonCancel.setLayoutParams(layoutParams);

        buttonCancel.setBackground(shapeDrawable);
        buttonCancel.setOnClickListener(new FinishClickListener2(this));
        frameLayout.addView(buttonCancel);
        // An empty string clears the status line that the scanner view would otherwise draw over
        // the preview.
        barcodeScannerView.setStatusText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // captureManager is created in onCreate, so these forwards assume onCreate has run.
        captureManager.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 250 is handled. A grant resumes the barcode view so the preview
        // starts. A denial finishes with "MWC_ERROR" set to "permission". An empty grantResults
        // array matches neither branch and leaves the scanner as it is.
        if (requestCode == 250) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeScannerView.getBarcodeView().resume();

            } else if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Intent intent = new Intent(
                        "com.google.zxing.client.android.SCAN");
                intent.putExtra("MWC_ERROR", "permission");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores the manager's state in outState, and on recreation initializeFromIntent
        // receives it back through savedInstanceState.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the scanner view consumes stop here, and all others, such as Back, reach the
        // default Activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        captureManager.onResume();
    }
}
