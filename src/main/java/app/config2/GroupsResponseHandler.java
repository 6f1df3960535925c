package app.config2;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Turns the group details reply into a GroupInfo; a reply that does not parse counts as failed.
 */
public class GroupsResponseHandler implements Response.Listener<JSONObject> {
    public GroupsCallback callback;

    public GroupsResponseHandler(GroupsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        GroupInfo info;
        try {
            info = new GroupInfo(response);
        } catch (Exception e) {
            callback.onGroupsFailed();
            return;
        }
        callback.onGroupsLoaded(info);
    }
}
