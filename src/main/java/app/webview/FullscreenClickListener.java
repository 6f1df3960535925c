package app.webview;

import android.view.View;

import com.dallania.ui.MultinavFullscreenWebViewActivity;

/**
 * Keeps a reference to a multinav fullscreen web view activity, but its click handler does
 * nothing, so clicks have no effect.
 */
public class FullscreenClickListener implements View.OnClickListener
{
	public final MultinavFullscreenWebViewActivity activity;

	public FullscreenClickListener(MultinavFullscreenWebViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		// no action
	}
}
