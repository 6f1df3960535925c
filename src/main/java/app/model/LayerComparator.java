package app.model;

import java.util.Comparator;

public class LayerComparator implements Comparator {
    public LayerComparator(SortedStore sortedStore) {
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        ZItem zItem1 = (ZItem) obj1;
        int i1 = zItem1.zIndex;
        int i2 = ((ZItem) obj2).zIndex;
        // Compares rather than subtracts, so extreme zIndex values cannot overflow; lower values
        // come first.
        return i1 > i2 ? 1 : i1 == i2 ? 0 : -1;
    }
}
