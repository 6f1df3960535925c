package app.config2;

import android.content.Intent;

import app.webview.NativeCallbacks;

import java.util.HashMap;

/**
 * Answers the page's scanQRCode call with the scanner's result (request 3): {"SCAN_RESULT": text}
 * or {"MWC_ERROR": "camera Error"|"permission"}; a cancel (no intent) answers null.
 */
public class ScanResultHandler {
    public NativeCallbacks.JsCallback listener;

    public boolean handleResult(int requestCode, Intent data) {
        if (requestCode != 3) {
            return false;
        }
        if (data != null) {
            HashMap<String, Object> result = new HashMap<>();
            String key = data.hasExtra("MWC_ERROR") ? "MWC_ERROR" : "SCAN_RESULT";
            result.put(key, data.getStringExtra(key));
            listener.result = result;
        }
        listener.run();
        return true;
    }
}
