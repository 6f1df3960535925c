package app.image2;

/**
 * The task a LoaderThread is running; setting aborted stops its download.
 */
public class LoadJob {
    public LoadTask request;
    public boolean aborted = false;
}
