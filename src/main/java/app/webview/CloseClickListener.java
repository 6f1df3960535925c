/*
 * Finishes the given multinav fullscreen web view activity whenever the view it is attached to is
 * clicked.
 */
package app.webview;

import android.view.View;

import com.dallania.ui.MultinavFullscreenWebViewActivity;

public class CloseClickListener implements View.OnClickListener
{
	public final MultinavFullscreenWebViewActivity activity;

	public CloseClickListener(MultinavFullscreenWebViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.finish();
	}
}
