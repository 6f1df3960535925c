/*
 * Item subtype with no fields of its own; the id goes straight to Item.
 */
package app.model;

public class Tag extends Item {
    public Tag(int id) {
        super(id);
    }
}
