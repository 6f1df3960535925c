/*
 * Per-media-item load state shared by the playback controller and the completion listener: cue
 * start times, intro offset, loading and finished flags, and the owner to report back to while a
 * load runs.
 */
package app.player.control;

import android.content.Context;

import app.media.mp4.SampleOutput;
import app.media.mp4.SampleSource;
import app.model.MediaItem;
import rational.Fraction;
import app.subtitle.SubtitleSource;

import com.dallania.media.format.mp4.Mp4ExtractorJni;

import java.util.ArrayList;
import java.util.List;

public class PageLoadState {
    public MediaItem mediaItem;
    public List<Fraction> pages;
    public int offset;
    public boolean finished;
    public PlaybackOwner owner;
    public boolean loading;
    public SampleSource dataSource;

    public PageLoadState(MediaItem mediaItem, Context context) {
        this.mediaItem = mediaItem;
        pages = new ArrayList();
        loading = false;
        dataSource = new SubtitleSource();
        finished = false;
    }

    public SampleOutput createExtractor() {
        SubtitleSource subtitleSource = (SubtitleSource)dataSource;
        // Returns null when the source holds no buffer; the caller releases the extractor.
        return subtitleSource.buffer == null ? null : new Mp4ExtractorJni(subtitleSource.parser);
    }

    public interface PlaybackOwner {
    }
}
