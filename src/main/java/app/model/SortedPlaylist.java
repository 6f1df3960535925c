/*
 * Sorts items with a comparator before rebuilding the index. The comparator casts both items to
 * Bookmark and returns 0, so the stable sort keeps the current order. Non-Bookmark items throw
 * ClassCastException.
 */
package app.model;

import java.util.Collections;
import java.util.Comparator;

public class SortedPlaylist extends ItemList {

    public class PlaylistComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            Bookmark bookmark1 = (Bookmark) first;
            Bookmark bookmark2 = (Bookmark) second;
            bookmark1.getClass();
            bookmark2.getClass();
            return 0;
        }
    }

    @Override
    public synchronized void rebuildIndex() {
        Collections.sort(this.items, new PlaylistComparator());
        super.rebuildIndex();
    }
}
