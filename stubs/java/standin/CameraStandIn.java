// Stand-in for the camera, which a run does not have: a Robolectric shadow of zxing's BarcodeView
// that keeps the callback the scanner's CaptureManager hands to decodeSingle, so a run can deliver
// a decoded text through the library's own result path. It opens no camera and decodes nothing.
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(BarcodeView.class)
public class CameraStandIn extends ShadowViewGroup {
    public static BarcodeCallback callback;

    @Implementation
    protected void decodeSingle(BarcodeCallback callback) {
        CameraStandIn.callback = callback;
    }

    /** The camera "sees" a QR code holding text. */
    public static void deliver(String text) {
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }
}
