package app.webview;

/**
 * RetryWebFragment casts getActivity() to this type to open and close windows.
 */
public interface WindowHost {
    public void openWindowUrl(String url);
    public void closeWindow();
}
