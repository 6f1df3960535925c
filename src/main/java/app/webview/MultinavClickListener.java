/*
 * Toggles the drawer of the given multinav activity whenever the attached view is clicked.
 */
package app.webview;

import android.view.View;

import com.dallania.ui.MultinavActivity;

public class MultinavClickListener implements View.OnClickListener
{
	public final MultinavActivity activity;

	public MultinavClickListener(MultinavActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.toggleDrawer();
	}
}
