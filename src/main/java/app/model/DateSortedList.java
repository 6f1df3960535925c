package app.model;

import java.util.Collections;
import java.util.Comparator;

public class DateSortedList extends ItemList {

    public class DateComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            DatedItem dateHandler1 = (DatedItem) ((Item) obj1);
            // Later dates sort first: an item dated before the other goes after it; a null date
            // throws.
            return ((DatedItem) ((Item) obj2)).date.compareTo(dateHandler1.date);
        }
    }

    /**
     * Sorts by date before rebuilding, so index positions match the sorted order.
     */
    @Override
    public synchronized void rebuildIndex() {
        Collections.sort(this.items, new DateComparator());
        super.rebuildIndex();
    }
}
