package app.config2;

/**
 * A named value.
 */
public class NamedItem {
    public String name;
    public String data;
}
