/*
 * A single keyed put, implemented by CacheManager and MapStorage.
 */
package app.core;

public interface ValueStore
{
    public abstract void put(String key, Object value);
}
