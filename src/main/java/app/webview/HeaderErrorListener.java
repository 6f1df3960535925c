package app.webview;

/**
 * Any download error still continues the launch.
 */
public class HeaderErrorListener implements c.a.b.q.a_2 {
    private final Runnable errorCallback;

    public HeaderErrorListener(LaunchActivity activity, Runnable callback) {
        errorCallback = callback;
    }

    @Override
    public void a(c.a.b.u error) {
        errorCallback.run();
    }
}
