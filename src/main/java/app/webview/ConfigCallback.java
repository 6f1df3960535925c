/*
 * Handles the group-details result requested by LaunchActivity.fetchConfig. On success it stores,
 * saves and applies the config on the activity. On failure it shows the network error with a retry
 * that fetches again.
 */
package app.webview;

import app.config2.GroupInfo;
import app.util.AppUtils;

public class ConfigCallback implements app.config2.GroupsCallback {
    final LaunchActivity activity;
    /**
     * Kept so that RetryTask can refetch with the same mode value that started this request.
     */
    final int mode;

    public ConfigCallback(LaunchActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onGroupsLoaded(GroupInfo config) {
        // launchConfig is set before applyConfig because FallbackLoginCallback reads
        // activity.launchConfig when it falls back to login.
        activity.launchConfig = config;
        AppUtils.saveGroup(activity, config.groupConfig);
        activity.applyConfig(config);
    }

    @Override
    public void onGroupsFailed() {
        activity.showNetworkError(new RetryTask(this));
    }
}
