/*
 * Click listener that calls showBrowser(false) on the given multinav activity on every click.
 */
package app.webview;

import android.view.View;

import com.dallania.ui.MultinavActivity;

public class NavClickListener implements View.OnClickListener {

    public NavClickListener(MultinavActivity activity) {
        this.activity = activity;
    }

    public final MultinavActivity activity;

    @Override
    public void onClick(View view) {
        activity.showBrowser(false);
    }
}
