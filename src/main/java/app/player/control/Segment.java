/*
 * A segment of playback, holding its media source, its child index, a source-local range
 * (startRange), a range on the combined timeline (endRange), and a selected flag used to gate
 * access to the next segment. compareTo orders segments by index.
 */
package app.player.control;

import app.model.MediaItem;
import rational.Fraction;
import rational.FractionPair;

public class Segment implements Comparable {
    public PageLoadState source;
    public boolean selected;
    public int index, endIndex, bitrate;
    public FractionPair startRange, endRange;
    public MediaItem image;

    public Segment(PageLoadState source, int index) {
        this.source = source;
        this.index = index;
        selected = false;
        // Both ranges start as fractions of 0 over 0 until the controller assigns real ones.
        startRange = new FractionPair(new Fraction(0, 0), new Fraction(0, 0));
        endRange = new FractionPair(new Fraction(0, 0), new Fraction(0, 0));
    }

    @Override
    public int compareTo(Object other) {
        // The two added 1s cancel each other, so this is simply the difference between the
        // indexes.
        return ((this.index + 1) - (((Segment) other).index + 1));
    }
}
