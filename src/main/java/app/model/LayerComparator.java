/*
 * Orders ZItems by ascending zIndex using explicit comparisons. The SortedStore passed to the
 * constructor is not kept.
 */
package app.model;

import java.util.Comparator;

public class LayerComparator implements Comparator {
    public LayerComparator(SortedStore sortedStore) {
    }

    @Override
    public int compare(Object first, Object second) {
        int firstZ = ((ZItem) first).zIndex;
        int secondZ = ((ZItem) second).zIndex;
        return firstZ > secondZ ? 1 : firstZ == secondZ ? 0 : -1;
    }
}
