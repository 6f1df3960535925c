/*
 * Pairs an ordered value list with a keyed attribute store. put goes through MapStorage, while
 * getAttribute reads that storage's map field directly and yields null when the map is unset.
 * Subclasses override addValue and clearValues to stamp or sort entries as they change.
 */
package app.model;

import app.core.MapStorage;
import app.core.ValueStore;
import java.util.ArrayList;
import java.util.List;

public class AttributeList<T> implements ValueStore {
    public MapStorage attributes;
    public List<T> values;

    public AttributeList() {
        this.values = new ArrayList();
        this.attributes = new MapStorage();
    }

    public Object getAttribute(String name) {
        return this.attributes.map == null ? null : this.attributes.map.get(name);
    }

    @Override
    public void put(String key, Object value) {
        this.attributes.put(key, value);
    }

    public void addValue(T value) {
        this.values.add(value);
    }

    public void clearValues() {
        this.values.clear();
    }

    public T getValue(int index) {
        return this.values.get(index);
    }

    public int valueCount() {
        return this.values.size();
    }
}
