/*
 * Empty marker type; SlideView2.decodeImage casts its host to StillCompositionHolder.
 */
package app.webview;

public interface SlideHost {
}
