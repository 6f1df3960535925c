/*
 * Click listener that finishes the login activity after setting result code 65536, passing the
 * activity's own intent as the result data.
 */
package app.webview;

import android.view.View;

import com.dallania.ui.MWCWebSubLogin;

public class LoginCloseListener implements View.OnClickListener {

    public final MWCWebSubLogin login;

    public LoginCloseListener(MWCWebSubLogin login) {
        this.login = login;
    }

    @Override
    public void onClick(View view) {
        login.setResult(65536, login.getIntent());
        login.finish();
    }
}
