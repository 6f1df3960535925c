package app.model;

import java.util.Comparator;

/**
 * Orders entries by ascending position; the constructor argument is ignored.
 */
public class EntryComparator implements Comparator {
    public EntryComparator(EntryList entryList) {
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        EntryList.Entry pair1 = (EntryList.Entry) obj1;
        EntryList.Entry pair2 = (EntryList.Entry) obj2;
        return pair1.position - pair2.position;
    }
}
