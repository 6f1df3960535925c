/*
 * Thrown when the read position or a request reaches the known stream end.
 */
package app.download;

public class MuxerIoException extends Exception {

}
