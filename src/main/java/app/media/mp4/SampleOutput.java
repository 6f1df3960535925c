package app.media.mp4;

/**
 * Has no methods, so implementers take on no obligations.
 */
public interface SampleOutput {}
