/*
 * Builds the activity's session state on creation and keeps it across restarts by writing it into
 * the saved-instance bundle. It also starts new instances of the same runtime class with that
 * session packed into the intent extras. Saved state is tried first; if it yields no session or
 * group id 0, the intent extras are used.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.image2.CookieBridge;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity
{
	public AppConfig config;
	public GroupInfo session;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();
		config = AppConfig.getInstance(this);
		if(savedInstanceState != null) session = new GroupInfo(savedInstanceState);
		// With no saved state, session is still null here. A group id of 0 counts as no usable
		// session, so the extras take over.
		if(session == null || session.groupConfig.groupId == 0) session = new GroupInfo(extras);
		CookieBridge.get(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		session.saveToBundle(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	public void startActivityWithSession(Activity activity, GroupInfo groupInfo, int requestCode, Bundle options, Uri data)
	{
		// getClass() is the class of this object, not of the activity argument, so subclasses
		// launch copies of themselves.
		Intent intent = new Intent(activity, getClass());
		Bundle bundle = new Bundle();
		groupInfo.saveToBundle(bundle);
		// putAll is applied after the session is written, so any option key with the same name
		// replaces the session value.
		if(options != null) bundle.putAll(options);
		if(data != null) intent.setData(data);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	public void startSessionActivity(BaseActivity activity, int requestCode, Bundle options)
	{
		startActivityWithSession(activity, activity.session, requestCode, options, null);
	}
}
