/*
 * Tests PurchaseDialogFragment against StoreService and StandInServer. setUp registers
 * StoreService as both the package-manager match and the bound service for the billing bind
 * intent, and StandInServer records the buy requests made to it. show opens the dialog for a
 * product with group 255 and request code 4, then waits until the fragment has its product. The
 * tests then check the loaded page, or press the positive button and check the store request, the
 * recorded server requests and the error handed to the listener. Each test gets its own activity
 * and server.
 */
package app.billing;

import static app.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.Host;
import app.billing.web.PurchaseDialogFragment;
import standin.StandInServer;
import standin.StoreService;

/** The purchase dialog against the store stand-in bound for the billing intent. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {
    ActivityController<FragmentActivity> host;
    FragmentActivity activity;
    StandInServer server;
    /**
     * The last failure the dialog reported through the listener; it stays null until onError runs,
     * and the buy tests poll on it.
     */
    BillingException error;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The resolve entry and the bind answer below are both keyed by this intent, with its
        // action and package together.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = StoreService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, store);
        // The binder from StoreService's onBind is what a bindService call with this intent
        // receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", store.serviceInfo.name),
                Robolectric.setupService(StoreService.class).onBind(bind));
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show the dialog.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = host.get();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
        // PRODUCTS is static and outlives a test, so the entry one test adds is taken out here;
        // removing an absent key changes nothing.
        StoreService.PRODUCTS.remove("course.unsold");
    }

    /**
     * Opens the dialog for a product and returns only after its product field is set, so a test
     * never sees it half loaded.
     */
    PurchaseDialogFragment show(String product) throws Exception {
        PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        Bundle args = new Bundle();
        args.putString("product", product);
        args.putInt("requestcode", 4);
        dialog.setArguments(args);
        // The group read from stubs/data/groups/255.json; its base URL is the one the first test
        // expects for the page.
        dialog.state = Host.group(255);
        dialog.listener = new PurchaseDialogFragment.PurchaseListener() {
            public void onSuccess() {
            }

            public void onError(BillingException e) {
                error = e;
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "BUY_DIALOG");
        // await idles the main looper up to 1500 times, 20 ms apart, and fails with "timed out" if
        // the product never arrives.
        await(() -> dialog.product != null);
        return dialog;
    }

    @Test
    public void showsTheStoreProductOnTheBundledPage() throws Exception {
        PurchaseDialogFragment dialog = show("course.full");
        ShadowWebView page = shadowOf(dialog.webView);
        // The dialog loads bundled HTML, containing window.Purchase, with the group's base URL.
        assertEquals("https://app.example/g/255/", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("window.Purchase"));
        // The last loaded URL is the javascript: call that hands the product's title, price and
        // description to the page.
        String pushed = page.getLastLoadedUrl();
        assertTrue(pushed, pushed.startsWith("javascript:") && pushed.contains("Purchase.onProduct")
                && pushed.contains("Full course") && pushed.contains("EUR 9.99") && pushed.contains("All modules of the course"));
    }

    @Test
    public void buyCancelledInTheStoreIsAbortedOnTheServer() throws Exception {
        PurchaseDialogFragment dialog = show("course.full");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The buy button ends in an intent sender request on the host activity, which carries the
        // request code used below.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // Android hands the store's answer to the host, which passes request 4 on to the dialog.
        dialog.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, StoreService.answerCode, StoreService.answer);
        await(() -> error != null);
        assertTrue(error instanceof ResponseException);
        assertEquals(1, error.code);
        // Requests are recorded in order: first init with the product, then abort with the token
        // the dialog keeps.
        List<Map<String, String>> buy = server.requests("buy");
        assertEquals("init course.full", buy.get(0).get("action") + " " + buy.get(0).get("product"));
        assertEquals("abort " + dialog.token, buy.get(1).get("action") + " " + buy.get(1).get("token"));
    }

    @Test
    public void refusedInitIsAnErrorAndTheStoreIsNotAsked() throws Exception {
        // Copies course.full's store entry under the new id, so the store side knows the product
        // and only the init step can refuse it.
        StoreService.PRODUCTS.put("course.unsold", StoreService.PRODUCTS.get("course.full").replace("course.full", "course.unsold"));
        PurchaseDialogFragment dialog = show("course.unsold");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> error != null);
        assertEquals(8001, error.code);
        // No intent sender request means the store's buy flow was never started.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
