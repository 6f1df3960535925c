package app.session;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;
import app.image2.LoadHandler;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.util.AppUtils;

/**
 * Signs the user in to a group's site. The credentials are kept with the group in the "config"
 * preferences; the server's session cookie is shared with the web views.
 */
public class SessionManager {
    public static SessionManager instance;

    public String username = "";
    public String password = "";
    /** Handles the answers of login requests: it tells the task's callback. */
    public LoadHandler loginHandler = new LoadHandler(new SessionListener(this, null));

    public static synchronized SessionManager getInstance() {
        if (instance == null) instance = new SessionManager();
        return instance;
    }

    /** Asks the server whether the session is still signed in. */
    public void checkLogin(Context context, GroupInfo groupInfo, LoginCallback callback) {
        enqueue(context, groupInfo, callback, null, null);
    }

    /**
     * Signs in again with the credentials stored for the group. False when none are stored, so
     * nothing was tried.
     */
    public boolean login(Context context, GroupInfo groupInfo, LoginCallback callback) {
        if (context == null || groupInfo == null) return false;
        Map<String, String> group = findGroup(AppUtils.getGroups(context), groupInfo.groupConfig.groupId);
        if (group == null) return false;
        String user = group.get("config.username");
        String pwd = group.get("config.password");
        if (user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) return false;
        username = user;
        password = pwd;
        enqueue(context, groupInfo, callback, user, pwd);
        return true;
    }

    void enqueue(Context context, GroupInfo groupInfo, LoginCallback callback, String user, String pwd) {
        String url = UrlBuilder.appendParams(groupInfo.baseUrl, "login=1");
        LoadTask task = new LoadTask(context, groupInfo, UrlBuilder.create(url, context), loginHandler);
        task.callback = callback;
        task.useCache = false;
        if (user != null) {
            task.addParam("u_username", user);
            task.addParam("u_pwd", pwd);
        }
        RequestQueue.getInstance().enqueue(task);
    }

    /** Stores the credentials with the group's entry, adding the entry when the group has none. */
    public void saveCredentials(Context context, GroupInfo groupInfo, String user, String pwd) {
        ArrayList<Map<String, String>> groups = AppUtils.getGroups(context);
        if (groups == null) groups = new ArrayList<Map<String, String>>();
        Map<String, String> group = findGroup(groups, groupInfo.groupConfig.groupId);
        if (group == null) {
            group = groupInfo.groupConfig.toMap();
            groups.add(group);
        }
        group.put("config.username", user);
        group.put("config.password", pwd);
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("groups", new Gson().toJson(groups)).apply();
    }

    static Map<String, String> findGroup(ArrayList<Map<String, String>> groups, int groupId) {
        if (groups == null) return null;
        for (Map<String, String> group : groups) {
            if (String.valueOf(groupId).equals(group.get("config.groupid"))) return group;
        }
        return null;
    }

    /** Forgets the signed-in user of this run. */
    public void clearSession(Context context) {
        username = "";
        password = "";
    }
}
