package app.model;

/**
 * slideNumber and moduleId default to 0.
 */
public class Group extends Container {
    public int slideNumber;
    public int moduleId;
}
