package app.model;

import java.lang.ref.WeakReference;

/**
 * imageRef is weak, so get() may return null once the Caption is collected.
 */
public class Thumbnail extends Item {
    public int depth;
    public WeakReference<Caption> imageRef;
    public String path;
    public int width;
    public int height;

    public Thumbnail(int id) {
        super(id);
    }
}
