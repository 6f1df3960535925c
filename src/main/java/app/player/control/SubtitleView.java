/*
 * A caption overlay that polls the playback position every 200 ms on its own Handler.
 * setViewerPlayer stores the position source and sends the first poll. Each poll looks up the
 * subtitle entries of the current segment's container, swaps the list if it has changed, and shows
 * the cue for the current position. The text only changes when the chosen cue changes.
 */
package app.player.control;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.model.Container;
import app.model.EntryList;

public class SubtitleView extends FrameLayout implements Handler.Callback {

    public EntryList.Entry currentCue;
    public PositionSource source;
    public final Handler handler = new Handler(this);
    public EntryList subtitles = null;
    public TextView textView;

    /**
     * Takes the last entry whose position is at or before pos, and stops at the first later entry,
     * so the entries must be sorted by position. For example, with entries at 0, 5000 and 9000 and
     * a pos of 6000, the entry at 5000 is chosen. No list or no match hides the text.
     */
    public void onPositionChanged(long pos) {
        EntryList subtitles = this.subtitles;
        EntryList.Entry foundCue = null;
        if (subtitles != null) {
            for (EntryList.Entry entry : subtitles.entries) {
                if (entry.position <= pos) {
                    foundCue = entry;
                    continue;
                }
                break;
            }
        }
        // The view is redrawn only when the cue changes, including a change to or from no cue.
        if ((currentCue != null && !currentCue.equals(foundCue)) || (currentCue == null && foundCue != null)) {
            showCue(foundCue);
        }
        currentCue = foundCue;
    }

    public final void showCue(EntryList.Entry cue) {
        int vis;
        if (cue == null) {
            textView.setText("");
            vis = View.INVISIBLE;
        } else {
            textView.setText(cue.name);
            vis = View.VISIBLE;
        }
        this.textView.setVisibility(vis);
    }

    public SubtitleView(Context context) {
        super(context);
        textView = new TextView(context);
        // A half-transparent black background, with alpha 0x7f, behind white text.
        textView.setBackgroundColor(0x7f000000);
        textView.setTextSize(20);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(this.textView);
    }

    @Override
    public boolean handleMessage(Message message) {
        if(message.what == 1) {
            // The source is cast to SlideViewer.PositionProvider, so setViewerPlayer must be given
            // one. Each poll finds the entries through the current segment's child index.
            SlideViewer.PositionProvider provider = (SlideViewer.PositionProvider) source;
            Segment segment = provider.slideViewer.playerController.getCurrentSegment();
            EntryList subtitles = ((Container) provider.attributes.getValue(segment.index)).entries;
            if (subtitles != null && !subtitles.equals(this.subtitles)) {
                long pos = ((SlideViewer.PositionProvider) source).getPosition();
                this.subtitles = subtitles;
                onPositionChanged(pos);
            } else if (subtitles == null && this.subtitles != null) {
                long pos = ((SlideViewer.PositionProvider) source).getPosition();
                this.subtitles = null;
                onPositionChanged(pos);
            } else {
                onPositionChanged(((SlideViewer.PositionProvider) source).getPosition());
            }

            // Posts the next poll. Polling keeps going every 200 ms for as long as the handler's
            // looper runs.
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, 200);
        }
        return true;
    }

    public void setViewerPlayer(PositionSource controller) {
        this.source = controller;
        handler.sendEmptyMessage(1);
    }

    public interface PositionSource {
        long getPosition();
    }
}
