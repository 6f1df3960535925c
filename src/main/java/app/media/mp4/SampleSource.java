package app.media.mp4;

public interface SampleSource {
    /**
     * Declares no methods and serves only as a type.
     */
    interface Callback {}
}
