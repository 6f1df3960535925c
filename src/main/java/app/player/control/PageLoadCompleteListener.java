/*
 * Completion callback for one media item's sample source. On failure it marks the item finished.
 * On success it copies the parsed cue times into the item's state and fills in missing time ranges
 * on each segment that draws from this state. Both paths count the load, have the controller start
 * the next load, then detach the owner.
 */
package app.player.control;

import app.media.mp4.SampleOutput;
import app.media.mp4.SampleSource;
import app.player.control.PlaybackController.PlaybackOwnerImpl;
import rational.Fraction;
import rational.FractionPair;
import app.subtitle.SubtitleSource;

import com.dallania.media.format.mp4.Mp4ExtractorJni;

import java.util.List;

public class PageLoadCompleteListener implements SampleSource.Callback {
    public final PageLoadState state;

    public void onLoadComplete() {
        PlaybackController controller;
        PageLoadState state = this.state;
        SampleSource dataSource = state.dataSource;
        // With a non-zero status, segments are left as they are. This and a source address that is
        // no URL (PlaybackController.startLoading) are the paths that set finished.
        if (((SubtitleSource) dataSource).status != 0) {
            state.loading = false;
            state.finished = true;
            controller = ((PlaybackOwnerImpl) state.owner).controller;
            ++controller.loadedCount;
            controller.startLoading();
            state.owner = null;
            return;
        }
        state.loading = false;
        if (dataSource instanceof SubtitleSource) {
            SubtitleSource subtitleSource = (SubtitleSource) dataSource;
            state.pages = subtitleSource.cues;
            // An intro shifts every segment's page index below by one.
            state.offset = subtitleSource.introFound ? 1 : 0;
        }
        controller = ((PlaybackOwnerImpl) state.owner).controller;
        ++controller.loadedCount;
        List<Fraction> list = state.pages;
        for (Segment segment : controller.segments) {
            if (segment.source != state) continue;
            // A zero denominator marks an unknown start. The page index is endIndex plus offset:
            // cues [0, 10, 25], offset 1 and endIndex 1 give index 2 and start 25, with the source
            // duration, say 40, as end, so the range is (25, 15).
            if ((segment.startRange.first.denominator == 0) && (state.pages.size() > 0)) {
                int pageIndex = segment.endIndex + segment.source.offset;
                Fraction pageStart = list.get(pageIndex);
                Fraction pageEnd = list.size() > (pageIndex + 1) ? list.get(pageIndex + 1) : null;
                if (pageEnd == null) {
                    pageEnd = ((SubtitleSource) state.dataSource).durationInfo;
                }
                // A null cue time or duration leaves that segment's range as it was.
                if ((pageStart == null) || (pageEnd == null)) continue;
                Fraction pageLength = pageEnd.subtract(pageStart);
                segment.startRange = new FractionPair(pageStart, pageLength);
                continue;
            }
            // Only segments missing a start or a length reach the extractor, including an unknown
            // start when there are no cues.
            if ((segment.startRange.first.denominator != 0) && (segment.startRange.second.numerator != 0L)) continue;
            SampleOutput extractor = state.createExtractor();
            Fraction length = segment.startRange.second;
            if (length.numerator == 0L) {
                // A zero length falls back to the first track's duration, and a missing start
                // becomes zero in that same time base.
                length = ((Mp4ExtractorJni) extractor).jni.getTrack(0).duration;
            }
            Fraction start = segment.startRange.first.denominator == 0 ? new Fraction(0L, length.denominator) : segment.startRange.first;
            segment.startRange = new FractionPair(start, length);
            ((Mp4ExtractorJni) extractor).release();
        }
        controller.startLoading();
        state.owner = null;
    }

    public PageLoadCompleteListener(PageLoadState state) {
        this.state = state;
    }
}
