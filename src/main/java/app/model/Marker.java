/*
 * Item subtype with no fields of its own; the id goes straight to Item.
 */
package app.model;

public class Marker extends Item {
    public Marker(int id) {
        super(id);
    }
}
