/*
 * Click listener that moves the login activity's web view back one page when it has history and
 * otherwise does nothing.
 */
package app.webview;

import android.view.View;

import com.dallania.ui.MWCWebSubLogin;

public class WebBackListener implements View.OnClickListener {

    public WebBackListener(MWCWebSubLogin login) {
        this.login = login;
    }

    public final MWCWebSubLogin login;

    @Override
    public void onClick(View view) {
        if (login.webView.canGoBack()) {
            login.webView.goBack();
        }
    }
}
