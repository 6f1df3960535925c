/*
 * Checks the first subtitle sample for the text Introduction, sets introFound on a match, then
 * finishes the SubtitleSource. A download error fails it instead.
 */
package app.subtitle;

import app.download.Chunk;
import app.download.Worker;
import app.download.MuxerStateException;

public class IntroCheckCallback implements Worker.Listener {
    public final SubtitleSource owner;

    public IntroCheckCallback(SubtitleSource subtitleSource) {
        owner = subtitleSource;
    }

    @Override
    public void onChunk(long generation, Chunk result) {
        if (result.length == 14) {
            // A 14-byte sample is a 2-byte length prefix plus 12 characters, the length of
            // Introduction.
            String text = new String(result.data, 2, 12);
            if (text.equals("Introduction")) {
                owner.introFound = true;
            }
        }

        owner.finish();
    }

    @Override
    public void onComplete(long generation) {
    }

    @Override
    public void onError(long generation, MuxerStateException error) {
        SubtitleSource.fail(owner);
    }
}
