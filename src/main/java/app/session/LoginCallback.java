package app.session;

/**
 * Told whether a login or a session check succeeded, or that the server could not be reached.
 */
public interface LoginCallback {
    void onLoginResult(boolean ok);

    void onError(int error);
}
