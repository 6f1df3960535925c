/*
 * Supplies default answers for calls that a web page makes through WebAppBridge. Methods answer by
 * storing a value in the JsCallback's result and running it, which posts that value back to the
 * page. Every method here that returns a CallResult returns the shared
 * NativeCallbacks.emptyResult. Login checks go through SessionManager, and logins go through a
 * LoadTask on RequestQueue; both need a GroupInfo session. Group lists are read from
 * AppUtils.getGroups. Several calls are left empty, and because the class is abstract, changeGroup
 * must come from a subclass.
 */
package app.webview;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.session.LoginCallback;
import app.session.SessionManager;
import app.util.AppUtils;

public abstract class BaseWebAppBridge implements WebAppBridge {

	public Context context;
	/**
	 * Null when built with the context-only constructor; isLogin and login then answer "invalid"
	 * at once without sending any request.
	 */
	public GroupInfo session;

	public BaseWebAppBridge(Context context, GroupInfo session) {
		this.context = context;
		this.session = session;
	}

	public BaseWebAppBridge(Context context) {
		this.context = context;
		this.session = null;
	}

	@Override
	public void alert(NativeCallbacks.JsCallback cb, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Left empty here; since the class is abstract, a subclass can override it.
	 */
	@Override
	public void closeWindow(NativeCallbacks.JsCallback cb) {
	}

	@Override
	public void getReachabilityStatus(NativeCallbacks.JsCallback cb) {
		// Stores the network type on cb.result but does not run cb in this method.
		cb.result = AppUtils.getNetworkType(context);
	}

	@Override
	public void openURLExtern(NativeCallbacks.JsCallback cb, String url) {
	}

	@Override
	public void openWindowURL(NativeCallbacks.JsCallback cb, String url) {
	}

	@Override
	public void showNavigationBar(NativeCallbacks.JsCallback cb, Boolean show) {
	}

	@Override
	public void splitWindow(NativeCallbacks.JsCallback cb, Long height) {
	}

	@Override
	public NativeCallbacks.CallResult asyncTimeout(NativeCallbacks.JsCallback cb, Long ms) {
		// The Handler binds to the calling thread's Looper, so cb runs on that thread after ms
		// milliseconds with whatever result it already holds; a thread without a Looper makes this
		// constructor throw.
		Handler handler = new Handler();
		handler.postDelayed(cb, ms.longValue());
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult downloadFile(NativeCallbacks.JsCallback cb, String url) {
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult inAppPurchase(NativeCallbacks.JsCallback cb, String s, String s2, String s3) {
		// Every purchase is answered as cancelled; because the result is an array, JsCallback.run
		// sends it unwrapped as ["cancel","Cancel"].
		cb.result = new String[]{"cancel", "Cancel"};
		cb.run();
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult isLogin(final NativeCallbacks.JsCallback cb) {
		if (this.session == null) {
			cb.result = "invalid";
			cb.run();
		} else {
			final GroupInfo groupInfo = this.session;
			// The LoginCallback maps true to "success", false to "invalid" and onError to
			// "network", so the page sees exactly one of these three strings.
			SessionManager.getInstance().checkLogin(this.context, groupInfo, new LoginCallback(){

				@Override
				public void onLoginResult(boolean isLogin) {
					cb.result = isLogin ? "success" : "invalid";
					cb.run();
				}

				@Override
				public void onError(int what) {
					cb.result = "network";
					cb.run();
				}

			});
		}
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult login(
			final NativeCallbacks.JsCallback cb, String email, String password) {
		if (this.session == null) {
			cb.result = "invalid";
			cb.run();
		} else {
			SessionManager sessionManager = SessionManager.getInstance();
			Context context = this.context;
			GroupInfo session = this.session;
			LoginCallback callback = new LoginCallback(){

				@Override
				public void onLoginResult(boolean isLogin) {
					cb.result = isLogin ? "success" : "invalid";
					cb.run();
				}

				@Override
				public void onError(int what) {
					cb.result = "network";
					cb.run();
				}

			};
			// Spaces around the email are trimmed before it is stored and sent, while the password
			// is used exactly as given.
			String username = email.trim();
			String loginUrl = UrlBuilder.appendParams(session.baseUrl, "login=1");
			// The credentials are set on the SessionManager singleton before the task is queued,
			// so they are in place before any of the task's work can start.
			sessionManager.username = username;
			sessionManager.password = password;
			LoadTask task = new LoadTask(context, session, UrlBuilder.create(loginUrl, context), sessionManager.loginHandler);
			task.callback = callback;
			task.useCache = false;
			task.addParam("u_username", username);
			task.addParam("u_pwd", password);
			RequestQueue.getInstance().enqueue(task);
		}
		return NativeCallbacks.emptyResult;
	}

	@Override
	public void openModulePoster(NativeCallbacks.JsCallback cb, Long eventId, Long confType, Long moduleId, Long moduleType) {
	}

	@Override
	public void openModuleVideo(NativeCallbacks.JsCallback cb, Long eventId, Long confType, Long moduleId, Long moduleType) {
	}

	@Override
	public void openSlidesVideo(NativeCallbacks.JsCallback cb, Long moduleId, ArrayList<HashMap<String, Object>> items) {
	}

	@Override
	public NativeCallbacks.CallResult requestLogin(NativeCallbacks.JsCallback cb) {
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult scanQRCode(NativeCallbacks.JsCallback cb) {
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult getActiveGroups(NativeCallbacks.JsCallback cb) {
		ArrayList<Object> result = new ArrayList<>(1);
		// The id list is added as the only element of a List, and run sends lists as they are, so
		// ids 3 and 7 are sent as the JSON [[3,7]].
		result.add(getActiveGroups(context));
		cb.result = result;
		cb.run();
		return NativeCallbacks.emptyResult;
	}

	@Override
	public NativeCallbacks.CallResult getLoggedGroups(NativeCallbacks.JsCallback cb) {
		ArrayList<Object> result = new ArrayList<>(1);
		// Uses the same wrapping as getActiveGroups, so the page receives the id list as one
		// nested array.
		result.add(getLoggedGroups(context));
		cb.result = result;
		cb.run();
		return NativeCallbacks.emptyResult;
	}

	/**
	 * Collects distinct positive config.groupid values in first-seen order. A missing id counts as
	 * 0 and is skipped, a non-numeric id throws NumberFormatException, and null groups give an
	 * empty list. For example, ids "5", "5", "0" and none give [5].
	 */
	private ArrayList<Integer> getActiveGroups(Context context) {
		ArrayList<Integer> groupsList = new ArrayList<>();
		ArrayList<Map<String, String>> groups = AppUtils.getGroups(context);
		if (groups != null) {
			Iterator groupItr = groups.iterator();
			while (groupItr.hasNext()) {
				Map<String, String> groupData = (Map) groupItr.next();
				int groupId = 0;
				String groupIdString = (String) groupData.get("config.groupid");
				if (groupIdString != null) {
					groupId = Integer.valueOf(groupIdString).intValue();
				}
				if (groupId <= 0) {
					continue;
				}
				String groupCode = (String) groupData.get("config.groupcode");
				String groupDomain = (String) groupData.get("config.domain");

				if (groupId > 0 && !groupsList.contains(Integer.valueOf(groupId))) {
					groupsList.add(Integer.valueOf(groupId));
				}
			}
		}
		return groupsList;
	}

	/**
	 * Works like getActiveGroups but also needs config.isauth to be present and to parse above 0.
	 * For example, entries (4,"1"), (4,"1"), (6,"0") and (8 with no isauth) give [4].
	 */
	private List<Integer> getLoggedGroups(Context context) {
		ArrayList<Integer> groupsList = new ArrayList<>();
		ArrayList<Map<String, String>> groups = AppUtils.getGroups(context);
		if (groups != null) {
			Iterator groupItr = groups.iterator();
			while (groupItr.hasNext()) {
				Map<String, String> groupData = (Map) groupItr.next();
				int groupId = 0;
				boolean isLogged = false;
				String groupIdString = (String) groupData.get("config.groupid");
				if (groupIdString != null) {
					groupId = Integer.valueOf(groupIdString).intValue();
				}
				if (groupId <= 0) {
					continue;
				}
				String groupCode = (String) groupData.get("config.groupcode");
				String groupDomain = (String) groupData.get("config.domain");
				if (groupId <= 0 || !groupData.containsKey("config.isauth")) {
					continue;
				}
				int isAuthI = Integer.valueOf((String) groupData.get("config.isauth")).intValue();
				if (isAuthI > 0) {
					isLogged = true;
				}
				if (groupsList.contains(Integer.valueOf(groupId))) continue;
				if (!isLogged) continue;
				groupsList.add(Integer.valueOf(groupId));
			}
		}
		return groupsList;
	}

	@Override
	public String echo(NativeCallbacks.JsCallback cb, String message) {
		// Returns the message to the caller directly and never runs cb.
		return message;
	}

	@Override
	public void vibrate(NativeCallbacks.JsCallback cb, ArrayList<Long> sequence) {
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// In silent ringer mode the call returns without vibrating; vibrate and normal modes fall
		// through.
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				return;
		}
		Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator.hasVibrator()) {
			// Entries are copied in order, and a null entry stays 0. Under Android's pattern
			// rules, values alternate off and on durations in milliseconds, starting with the
			// delay, and -1 plays the pattern once without repeating.
			long[] pattern = new long[sequence.size()];
			for (int i = 0; i < sequence.size(); i++) {
				if (sequence.get(i) == null) continue;
				pattern[i] = sequence.get(i);
			}
			vibrator.vibrate(pattern, -1);
		}
	}
}
