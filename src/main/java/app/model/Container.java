/*
 * Holds media children plus a layout size. findItem returns the first child whose type matches, or
 * null if none does. entries starts null, and width and height default to 0.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Container {
    public List<MediaItem> children;
    public EntryList entries;
    public int width;
    public int height;

    public Container() {
        this.children = new ArrayList();
    }

    public MediaItem findItem(MediaItem.MediaType type) {
        for (MediaItem child : this.children) {
            if (child.type == type) {
                return child;
            }
        }
        return null;
    }
}
