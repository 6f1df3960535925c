/*
 * AttributeList carrying an extra integer level that defaults to 0.
 */
package app.model;

public class TypedList<T> extends AttributeList<T> {
    public int level;
}
