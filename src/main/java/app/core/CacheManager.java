/*
 * Holds several model collections and a MapStorage, and is normally reached through the shared
 * object that getInstance creates on its first call. put passes keyed values to the MapStorage, so
 * they sit apart from the collections that clearCaches and clearAll empty.
 */
package app.core;

import app.model.Bin;
import app.model.DateSortedList;
import app.model.PendingList;
import app.model.Playlist;
import app.model.Row;
import app.model.Shelf;
import app.model.SortedPlaylist;
import app.model.SortedStore;
import app.model.Stack;

public class CacheManager
    implements ValueStore
{
    public SortedStore indexedSlides;
    public Stack groups;
    public DateSortedList events;
    public SortedPlaylist contentTypes;
    public Bin modules;
    public Playlist authors;
    public PendingList presentations;
    public Shelf sessions;
    public MapStorage mapStorage;
    public Row topics;

    /**
     * Builds every collection and the map store except indexedSlides, which is not assigned here
     * and so starts as null.
     */
    public CacheManager()
    {
        groups = new Stack();
        events = new DateSortedList();
        contentTypes = new SortedPlaylist();
        modules = new Bin();
        authors = new Playlist();
        presentations = new PendingList();
        sessions = new Shelf();
        topics = new Row();
        mapStorage = new MapStorage();
    }

    /**
     * Groups and mapStorage are left untouched here; only clearAll also empties groups. Values
     * stored through put survive both methods.
     */
    public void clearCaches()
    {
        events.clear();
        contentTypes.clear();
        modules.clear();
        authors.clear();
        presentations.clear();
        sessions.clear();
        topics.clear();
    }

    /**
     * Synchronized so that two threads calling at once on first use cannot each build a
     * CacheManager; while instance stays set, later calls return that same object.
     */
    public static synchronized CacheManager getInstance()
    {
        if(instance == null)
        {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Passes straight to mapStorage, whose HashMap is only created by the first put.
     */
    public void put(String key, Object value)
    {
        mapStorage.put(key, value);
    }

    /**
     * Empties groups first and then every collection that clearCaches handles.
     */
    public void clearAll()
    {
        groups.clear();
        clearCaches();
    }

    public static CacheManager instance = null;

}
