package app.media.mp4;

public interface SampleSource {
    /**
     * Told when a source has finished loading, or failed (see the source's status).
     */
    interface Callback {
        void onLoadComplete();
    }
}
