/*
 * Item owning a list of TypedList components. findComponent matches the exact runtime class, so a
 * subclass instance does not match its parent type. It returns the first match, or null if there
 * is none. getComponent throws IndexOutOfBoundsException for positions at or past componentCount.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Components are kept in insertion order; presentationId is separate from component positions.
 */
public class Widget extends Item {
    public int presentationId;
    public int level;
    public List<TypedList<?>> components = new ArrayList();

    public Widget(int id) {
        super(id);
    }

    public TypedList<?> findComponent(Class<? extends TypedList> type) {
        for (TypedList<?> component : this.components) {
            if (component.getClass().equals(type)) {
                return component;
            }
        }
        return null;
    }

    public TypedList<?> getComponent(int position) {
        return this.components.get(position);
    }

    public int componentCount() {
        return this.components.size();
    }
}
