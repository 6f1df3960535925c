package app.model;

/**
 * Identified only by id; firstName and lastName start out null.
 */
public class Caption extends Item {
    public String lastName;
    public String firstName;

    public Caption(int id) {
        super(id);
    }
}
