/*
 * Hosts a web login fragment under a transparent, overlaid action bar, with menu items to exit or
 * send a contact email. As a WindowHost it opens URLs in the sub-login activity and closes itself
 * with its own result code. Exit returns 131072 and closeWindow returns 65537, so the caller can
 * tell them apart. The back key does nothing here.
 */
package com.dallania.ui;

import androidx.appcompat.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config2.AppConfig;
import app.webview.ArgsFragment;
import app.webview.MenuBaseActivity;
import app.webview.RetryWebFragment;
import app.webview.WindowHost;

import com.norvivel.esaacademy.R;

public class MWCWebLogin extends MenuBaseActivity implements WindowHost {

    public LinearLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Let the action bar overlay the content
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayShowHomeEnabled(false);
        // An all-zero ARGB colour makes the overlaid bar fully transparent over the content.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        container = new LinearLayout(this);
        // The container gets a fixed id so the fragment manager can look up the fragment it holds.
        container.setId(R.id.loginActivityContainer);
        this.setContentView(container);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier fragment into this id, so
        // this check keeps a second one from being added.
        if (fragmentManager.findFragmentById(R.id.loginActivityContainer) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            RetryWebFragment fragment = (RetryWebFragment) ArgsFragment.newInstance(RetryWebFragment.class, session, null);
            transaction.add(R.id.loginActivityContainer, fragment, null);
            transaction.commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.exit) {
            // This result code differs from the one closeWindow sets, so the caller can tell an
            // exit from a finished login.
            this.setResult(131072, this.getIntent());
            this.finish();
            return true;
        }
        else if (id == R.id.contact) {
            String pkgName = this.getPackageName();
            PackageManager manager = this.getPackageManager();
            PackageInfo info;
            // If the package lookup fails, the email reports an empty app version.
            String versionName = "";
            try {
                info = manager.getPackageInfo(pkgName, 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Send contact email
            Intent i = new Intent(Intent.ACTION_SEND);
            // The recipient is read from the config's userAgent field and the subject from its
            // baseUrl with " Android" appended.
            String email = AppConfig.getInstance(getApplicationContext()).userAgent;
            String subject = AppConfig.getInstance(getApplicationContext()).baseUrl;
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
            i.putExtra(Intent.EXTRA_SUBJECT, subject + " Android");
            String model = Build.MODEL;
            int sdk = Build.VERSION.SDK_INT;
            String release = Build.VERSION.RELEASE;
            i.setType("plain/text");
            // The body is a "--" separator line followed by the device model, SDK level, release
            // and app version, one per line.
            i.putExtra(Intent.EXTRA_TEXT, "\n" + "--" + "\nModel:" + model
                    + "\n" + "SDK:" + sdk + "\n" + "Release:" + release + "\n"
                    + "App Version:" + versionName + "\n" + "Android");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // Without an app that handles ACTION_SEND, a short toast is shown instead and the
                // item still counts as handled.
                Toast.makeText(this, "There is no application to send an email", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void openWindowUrl(String url) {
        // Open the URL in the sub-login activity
        Uri uri = Uri.parse(url);
        Bundle extras = new Bundle();
        extras.putString("url", uri.toString());
        // Starts the sub-login activity with request code 1, passing the URL, reparsed as a Uri,
        // under the "url" extra.
        new MWCWebSubLogin().startSessionActivity(this, 1, extras);
    }

    @Override
    public void closeWindow() {
        this.setResult(65537, this.getIntent());
        this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * super is never called, so the back key cannot finish this screen; only the exit item or
     * closeWindow leave it.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored on the login screen
    }
}
