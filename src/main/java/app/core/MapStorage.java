/*
 * Keeps string-keyed values in a HashMap that starts null and is only created by the first put.
 */
package app.core;

import java.util.HashMap;

public class MapStorage
    implements ValueStore
{
    public HashMap map;

    public MapStorage()
    {
        map = null;
    }

    public void put(String key, Object value)
    {
        if(map == null)
        {
            map = new HashMap();
        }
        map.put(key, value);
    }
}
