package app.player.control;

/**
 * Holds the PlaybackController it was built with and declares no methods of its own.
 */
public class ViewerCallbackAdapter implements c.b.a.b.t.d_2 {
    public final PlaybackController source;

    public ViewerCallbackAdapter(PlaybackController source) {
        this.source = source;
    }
}
