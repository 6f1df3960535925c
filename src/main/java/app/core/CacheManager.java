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

/**
 * Process-wide holder for the shared model collections, plus a key/value store that it delegates
 * to.
 */
public class CacheManager
    implements ValueStore
{
    public SortedStore pending;
    public Stack memory;
    public DateSortedList results;
    public SortedPlaylist bitmaps;
    public Bin urls;
    public Playlist files;
    public PendingList images;
    public Shelf strings;
    public MapStorage mapStorage;
    public Row listeners;

    public CacheManager()
    {
        memory = new Stack();
        results = new DateSortedList();
        bitmaps = new SortedPlaylist();
        urls = new Bin();
        files = new Playlist();
        images = new PendingList();
        strings = new Shelf();
        listeners = new Row();
        mapStorage = new MapStorage();
    }

    /**
     * Memory and mapStorage are left untouched here; only clearAll also empties memory. Values
     * stored through put survive both methods.
     */
    public void clearCaches()
    {
        results.clear();
        bitmaps.clear();
        urls.clear();
        files.clear();
        images.clear();
        strings.clear();
        listeners.clear();
    }

    /**
     * Created on first call. The null check and the creation both run under the class lock, so
     * concurrent first calls share one object.
     */
    public static synchronized CacheManager getInstance()
    {
        if(instance == null)
        {
            instance = new CacheManager();
        }
        return instance;
    }

    public void put(String s, Object obj)
    {
        mapStorage.put(s, obj);
    }

    /**
     * Empties memory first and then every collection that clearCaches handles.
     */
    public void clearAll()
    {
        memory.clear();
        clearCaches();
    }

    public static CacheManager instance = null;

}
