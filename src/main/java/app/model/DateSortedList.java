/*
 * Sorts items by date, newest first, before rebuilding the id index, so every lookup on a dirty
 * list reorders it. The comparator compares second against first to get descending order. Items
 * must be DatedItems, and a null date throws NullPointerException.
 */
package app.model;

import java.util.Collections;
import java.util.Comparator;

public class DateSortedList extends ItemList {

    public class DateComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            DatedItem firstItem = (DatedItem) first;
            return ((DatedItem) second).date.compareTo(firstItem.date);
        }
    }

    @Override
    public synchronized void rebuildIndex() {
        Collections.sort(this.items, new DateComparator());
        super.rebuildIndex();
    }
}
