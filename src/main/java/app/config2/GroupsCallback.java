package app.config2;

/**
 * Receives the result of a group details request.
 */
public interface GroupsCallback {
    void onGroupsLoaded(GroupInfo info);

    void onGroupsFailed();
}
