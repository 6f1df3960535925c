/*
 * Item subtype with no fields of its own; the id goes straight to Item.
 */
package app.model;

public class Badge extends Item {
    public Badge(int id) {
        super(id);
    }
}
