package app.webview;

/**
 * RetryWebFragment casts g() to this type to open and close windows.
 */
public interface WindowHost {
    public void openWindowUrl(String url);
    public void closeWindow();
}
