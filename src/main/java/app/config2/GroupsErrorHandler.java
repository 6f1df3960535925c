/*
 * Volley error listener for the group details request: any failure, whatever the VolleyError
 * holds, is passed on as onGroupsFailed with no details.
 */
package app.config2;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Reports a failed group details request.
 */
public class GroupsErrorHandler implements Response.ErrorListener {
    public GroupsCallback callback;

    public GroupsErrorHandler(GroupsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onGroupsFailed();
    }
}
