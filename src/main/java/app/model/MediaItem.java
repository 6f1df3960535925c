/*
 * Describes one media child by type, URI and range. New instances are UNKNOWN, have no URI, and
 * have a range of two Fraction(0L, 0) values.
 */
package app.model;

import rational.Fraction;
import rational.FractionPair;
import java.net.URI;

public class MediaItem {
    public FractionPair range;
    public MediaType type;
    public URI uri;

    public enum MediaType {
        IMAGE,
        VIDEO,
        AUDIO,
        UNKNOWN
    }

    public MediaItem() {
        this.type = MediaType.UNKNOWN;
        this.range = new FractionPair(new Fraction(0L, 0), new Fraction(0L, 0));
    }
}
