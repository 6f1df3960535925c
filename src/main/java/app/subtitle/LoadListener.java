/*
 * Links an Mp4Download back to the SubtitleSource it reports to.
 */
package app.subtitle;

public class LoadListener implements Mp4Download.Listener {
    public LoadListener(SubtitleSource subtitleSource) {
        owner = subtitleSource;
    }

    public final SubtitleSource owner;
}
