/*
 * Base for model items; an ItemList never stores an item whose id is 0.
 */
package app.model;

public class Item {
    public int id = 0;

    public Item(int id) {
        this.id = id;
    }
}
