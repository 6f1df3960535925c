package app.model;

import java.lang.ref.WeakReference;

/**
 * author is weak, so get() may return null once the Caption is collected.
 */
public class Thumbnail extends Item {
    public int topicId;
    public WeakReference<Caption> author;
    public String title;
    public int eventId;
    public int authorId;

    public Thumbnail(int id) {
        super(id);
    }
}
