/*
 * Re-sorts all values by ascending zIndex after each add; ties keep insertion order.
 */
package app.model;

import java.util.Collections;

public class SortedStore extends AttributeList {
    @Override
    public void addValue(Object value) {
        ZItem zItem = (ZItem) value;
        this.values.add(zItem);
        Collections.sort(this.values, new LayerComparator(this));
    }
}
