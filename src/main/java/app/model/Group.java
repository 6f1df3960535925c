package app.model;

/**
 * Start and end default to 0; no ordering between them is enforced here.
 */
public class Group extends Container {
    public int end;
    public int start;
}
