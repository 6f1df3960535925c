/*
 * Item subtype with no fields of its own; SortedPlaylist's comparator casts to it.
 */
package app.model;

public class Bookmark extends Item {
    public Bookmark(int id) {
        super(id);
    }
}
