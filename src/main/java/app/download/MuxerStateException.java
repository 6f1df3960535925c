/*
 * Carries a failed request's message from Worker to readers.
 */
package app.download;

public class MuxerStateException extends Exception {
    public MuxerStateException(String msg) {
        super(msg);
    }
}
