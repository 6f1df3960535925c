package com.dallania.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.util.AppUtils;
import app.webview.FinishClickListener2;
import app.webview.OutlinedShapeDrawable;

import c.c.a.d_2;
import c.c.a.f;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.norvivel.esaacademy.R;

public class ZxingCaptureActivity extends Activity {

    public com.journeyapps.barcodescanner.DecoratedBarcodeView barcodeScannerView;
    public f captureManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // some default values for zxing
        Intent userIntend = getIntent();
        userIntend.putExtra("SCAN_MODE", "QR_CODE_MODE");
        userIntend.setAction("com.google.zxing.client.android.SCAN");
        userIntend.putExtra("SCAN_MODE", "QR_CODE_MODE");
        userIntend.putExtra("BEEP_ENABLED", false);
        userIntend.putExtra("SCAN_ORIENTATION_LOCKED", false);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        setContentView(R.layout.zxing_capture);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // A camera failure finishes the scanner instead of leaving a blank preview. Only
        // b(Exception) acts; the other callbacks do nothing.
        barcodeScannerView.getBarcodeView().k.add(new d_2.e() {

            @Override
            public void b(Exception e) {
                Intent intent = new Intent(
                        "com.google.zxing.client.android.SCAN");
                intent.putExtra("MWC_ERROR", "camera Error");
                // Failures come back as RESULT_OK, not RESULT_CANCELED. The caller has to check
                // the MWC_ERROR extra to tell a failure from a scan.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void a() {
            }
            @Override
            public void c() {
            }

            @Override
            public void d() {
            }
        });

        captureManager = new f(this, barcodeScannerView);
        captureManager.b(getIntent(), savedInstanceState);
        // start single-shot decoding, results go to the capture manager's callback
        DecoratedBarcodeView managerView = captureManager.b_4;
        BarcodeView barcodeView = managerView.b;
        DecoratedBarcodeView.b_2 wrappedCallback = managerView.new b_2(captureManager.i);
        // Mode and callback are both assigned before barcodeView.k(), so that call starts with the
        // single-shot mode and the wrapped callback already in place.
        barcodeView.C = BarcodeView.b_2.SINGLE;
        barcodeView.D = wrappedCallback;
        barcodeView.k();
        FrameLayout frameLayout = barcodeScannerView;
        Button buttonCancel = new Button(this);
        buttonCancel.setText(R.string.qrcode_cancel);
        buttonCancel.setTextSize(15);
        buttonCancel.setX(AppUtils.dpToPxByDensity(this, 30));
        buttonCancel.setY(AppUtils.dpToPxByDensity(this, 30));
        // A zero minimum height and zero vertical padding leave the 39dp layout height as the only
        // size rule for the button.
        int minPadding = 0;
        buttonCancel.setMinHeight(minPadding);

        int paddingLeft = AppUtils.dpToPxByDensity(this, 5);
        int radius = AppUtils.dpToPxByDensity(this, 7);
        int buttonHeight = AppUtils.dpToPxByDensity(this, 39);

        buttonCancel.setGravity(17);
        int padding = AppUtils.dpToPxByDensity(this, 7);
        buttonCancel.setPadding(padding, minPadding, padding, minPadding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
        layoutParams.setMargins(paddingLeft, 0, 0, 0);

        // Eight values give an x and y radius for each of the four corners, so every corner is
        // rounded by 7dp.
        float[] outerRadii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        // With no inset and no inner radii, the shape is a solid rounded rectangle with no hole.
        RectF inset = null;
        float[] innerRadii = null;
        RoundRectShape rr = new RoundRectShape(outerRadii, inset, innerRadii);
        OutlinedShapeDrawable shapeDrawable = new OutlinedShapeDrawable(this, rr);

        buttonCancel.setLayoutParams(layoutParams);

        buttonCancel.setBackground(shapeDrawable);
        buttonCancel.setOnClickListener(new FinishClickListener2(this));
        // The button is laid over the scanner view and placed 30dp in from the top-left corner.
        frameLayout.addView(buttonCancel);
        barcodeScannerView.setStatusText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.e_3 = true;
        captureManager.f_2.a();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.b_4.b.d();
        captureManager.f_2.a();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final String TAG = f.l;
        // Other request codes are ignored. An empty grantResults, as from an interrupted request,
        // matches neither branch and the scanner stays open.
        if (requestCode == 250) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeScannerView.b.f();

            } else if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Intent intent = new Intent(
                        "com.google.zxing.client.android.SCAN");
                // A denied permission is reported through the same RESULT_OK plus MWC_ERROR path
                // as a camera error, with "permission" as the value.
                intent.putExtra("MWC_ERROR", "permission");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(
                "SAVED_ORIENTATION_LOCK",
                captureManager.c_4);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key event first. The activity's default handling runs only
        // when the scanner view returns false.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        captureManager.c();
    }
}
