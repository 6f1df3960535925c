/*
 * Adds the options menu, result-code relaying and a ServiceTask lifecycle on top of BaseActivity.
 * The menu can close the activity, compose a support email with device details, log out, or return
 * to the group chooser. Log out and return to the chooser each finish with a result code.
 * onActivityResult passes these codes up the activity stack, and every non-root activity finishes
 * in turn. A ServiceTask is built in onStart when the messaging service is declared. It is started
 * and stopped around onStart and onStop only while isLoginRequired returns true, which subclasses
 * override.
 */
package app.webview;

import androidx.appcompat.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.config2.ServiceTask;
import app.config2.UrlBuilder;
import app.core.CacheManager;
import app.image2.CookieBridge;
import app.image2.LoadHandler;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.push.PushPreferences;
import app.session.GroupSet;
import app.session.SessionListener;
import app.session.SessionManager;
import app.util.AppUtils;

import com.norvivel.esaacademy.R;
import com.dallania.firebase.MWCFirebaseMessagingService;

public abstract class MenuBaseActivity extends BaseActivity
{
	/**
	 * Stays null until onStart creates it. It is reset to null after each stop, so the next
	 * onStart builds a fresh task.
	 */
	public ServiceTask activityCallbacks = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			finish();
			return true;
		}
		else if(itemId == R.id.contact)
		{
			// Stays empty if the package lookup fails, so the email is still composed without a
			// version.
			String version = "";
			try
			{
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The recipient array holds one entry, the userAgent value from AppConfig.
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConfig.getInstance(this.getApplicationContext()).userAgent });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getInstance(this.getApplicationContext()).baseUrl + " Android");
			sendIntent.setType("plain/text");
			String text = "\n--\nModel:" + Build.MODEL + "\nSDK:" + Build.VERSION.SDK_INT + "\nRelease:" + Build.VERSION.RELEASE + "\nApp Version:" + version + "\nAndroid";
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);

			try
			{
				// If no installed app handles ACTION_SEND, a toast is shown instead of letting the
				// exception escape.
				startActivity(sendIntent);
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(this, "There is no application to send an email", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		else if (itemId == R.id.login)
		{
			final SessionManager sessionManager = SessionManager.getInstance();
            // Captured before the session is cleared below, because the logout request and
            // SessionListener still need this group's data.
            final GroupInfo sessionData = this.session;
			String logoutUrl = null;

			AppUtils.clearLogin(this);
			// Saves the current username with an empty password before the in-memory fields are
			// blanked. Reversing these steps would store an empty username.
			sessionManager.saveCredentials(this, sessionData, sessionManager.username, "");
			sessionManager.username = "";
			sessionManager.password = "";
			PushPreferences.setNotificationEnabled(this, Boolean.FALSE);
			PushPreferences.clearTokenState(this);
			AppUtils.setGroupAuthorized(this, sessionData.groupConfig.groupId, false);
			// Pending requests are drained first, so the logout request goes into an emptied
			// queue.
			RequestQueue.getInstance().drainQueue();

			// logout request
            logoutUrl = UrlBuilder.appendParams(sessionData.mobileUrl, "logout=1");
			// The request runs without a progress indicator, and its response goes to a
			// SessionListener for this session.
			LoadTask task = new LoadTask(this, sessionData, UrlBuilder.create(logoutUrl, this), new LoadHandler(new SessionListener(sessionManager, sessionData)));
			task.showProgress = false;
			RequestQueue.getInstance().enqueue(task);
			GroupSet.current = null;
            CacheManager.getInstance().clearAll();
            sessionManager.clearSession(this);
			// Returns the logout result code to the parent, whose onActivityResult relays it
			// further up.
			setResult(196608, getIntent());
			finish();
			return true;
		}
		else if (itemId == R.id.changeGroup)
		{
			// 262144 brings back the group chooser, as handled in onActivityResult.
			setResult(262144, getIntent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// These codes propagate upward. The result is passed on, and a non-root activity finishes.
		// The root finishes only for result code 131072.
		if(AppUtils.isMaskedEqual(resultCode, 196608) || AppUtils.isMaskedEqual(resultCode, 262144) || AppUtils.isMaskedEqual(resultCode, 131072))
		{
			// Copies the incoming code into this activity's own result, so the parent receives it
			// when this activity finishes.
			setResult(resultCode, getIntent());

			// A root activity stays open for the logout and chooser codes, so the chain stops
			// there. Only 131072 closes the root as well.
			if(!this.isTaskRoot() || AppUtils.isMaskedEqual(resultCode, 131072))
				finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// At the task root, super is not called, so Back does not leave the app; it only hides the
		// up arrow.
		if(isTaskRoot())
		{
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
		}
		else
		{
			// 65536 is not one of the relayed codes, so the parent stays open after an ordinary
			// Back.
			setResult(65536, getIntent());
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CookieBridge.get(this);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_background));
		}
		// Default result for any finish that does not set another code, so parents receive 65536
		// unless a menu action or relay overrides it.
		setResult(65536, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Uses the same condition as the start in onStart, so only a task that was started gets
		// stopped.
		if(activityCallbacks != null && this.isLoginRequired())
		{
			activityCallbacks.stop(this);
			activityCallbacks = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		CookieBridge.get(this);

		// Built at most once per start/stop cycle. The anonymous task forwards to this activity's
		// overridable methods, so subclasses decide the behaviour.
		if(activityCallbacks == null && MWCFirebaseMessagingService.isServiceDeclared(this))
		{
			activityCallbacks = new ServiceTask()
			{
				@Override
				public boolean isLoginRequired()
				{
					return MenuBaseActivity.this.isLoginRequired();
				}

				@Override
				public void onSessionRestored(Bundle session)
				{
					MenuBaseActivity.this.onSessionRestored(session);
				}
			};
		}
		if(activityCallbacks != null && this.isLoginRequired())
		{
			activityCallbacks.start(this);
		}
	}

	/**
	 * With the default false, the ServiceTask is created but never started; subclasses return true
	 * to enable it.
	 */
	public boolean isLoginRequired()
	{
		return false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if(activityCallbacks != null && this.isLoginRequired())
		{
			activityCallbacks.stop(this);
			activityCallbacks = null;
		}
	}

	/**
	 * Called through the ServiceTask with the restored session bundle; empty by default.
	 */
	public void onSessionRestored(Bundle session)
	{
	}
}
