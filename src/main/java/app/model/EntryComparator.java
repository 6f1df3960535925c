/*
 * Orders entries by ascending position, computed as the difference of the two positions. The
 * constructor's EntryList argument is not kept.
 */
package app.model;

import java.util.Comparator;

public class EntryComparator implements Comparator {
    public EntryComparator(EntryList entryList) {
    }

    @Override
    public int compare(Object first, Object second) {
        EntryList.Entry entry1 = (EntryList.Entry) first;
        EntryList.Entry entry2 = (EntryList.Entry) second;
        return entry1.position - entry2.position;
    }
}
