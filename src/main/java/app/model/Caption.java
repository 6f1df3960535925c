package app.model;

/**
 * Identified only by id; subtitle and title start out null.
 */
public class Caption extends Item {
    public String subtitle;
    public String title;

    public Caption(int id) {
        super(id);
    }
}
