package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.billing.web.PurchaseDialogFragment;
import app.config2.GroupInfo;
import standin.StoreService;

/** The purchase dialog against the store stand-in bound for the billing intent. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {
    FragmentActivity activity;
    BillingException error;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = StoreService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", store.serviceInfo.name),
                Robolectric.setupService(StoreService.class).onBind(bind));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    PurchaseDialogFragment show(String product) throws Exception {
        PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        Bundle args = new Bundle();
        args.putString("product", product);
        args.putInt("requestcode", 4);
        dialog.setArguments(args);
        dialog.state = new GroupInfo(new JSONObject("{groupId:255,domain:'app.example',host:'app.example',"
                + "baseUrl:'https://app.example/g/255/',mobileUrl:'https://app.example/g/255/mobile'}"));
        dialog.listener = new PurchaseDialogFragment.PurchaseListener() {
            public void onSuccess() {
            }

            public void onError(BillingException e) {
                error = e;
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "BUY_DIALOG");
        await(() -> dialog.product != null);
        return dialog;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void showsTheStoreProductOnTheBundledPage() throws Exception {
        PurchaseDialogFragment dialog = show("course.full");
        ShadowWebView page = shadowOf(dialog.webView);
        assertEquals("https://app.example/g/255/", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("window.Purchase"));
        String pushed = page.getLastLoadedUrl();
        assertTrue(pushed, pushed.startsWith("javascript:") && pushed.contains("Purchase.onProduct")
                && pushed.contains("Full course") && pushed.contains("EUR 9.99") && pushed.contains("All modules of the course"));
    }
}
