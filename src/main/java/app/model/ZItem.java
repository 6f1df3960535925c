/*
 * Group with a zIndex that LayerComparator uses to order layers.
 */
package app.model;

public class ZItem extends Group {
    public int zIndex;
}
