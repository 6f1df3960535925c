/*
 * Keeps Items in a linked list that holds at most one item per nonzero id, with a parallel int
 * array of ids used for lookup. Each successful insert and each remove call sets dirty. findById
 * then rebuilds the index from the list before scanning. Subclasses override rebuildIndex to sort
 * items first, so a lookup may reorder the list.
 */
package app.model;

import app.billing.security.BillingSecurityException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ItemList implements List {
    /**
     * Set when items has changed since index was built; only rebuildIndex and clear reset it.
     */
    public boolean dirty = false;
    /**
     * index[i] holds the id of items.get(i) as of the last rebuild.
     */
    public int[] index = new int[0];
    public List<Item> items = new LinkedList();

    @Override
    public void add(int position, Object obj) {
        Item item = (Item) obj;
        synchronized (this) {
            // After the cast, this test fails only for null.
            if (item instanceof Item) {
                insertAt(item, position);
            }
        }
    }

    /**
     * Inserts only when the id is nonzero and not already present. findById reports absence by
     * throwing, so the insert happens in the catch block. Duplicates and null are dropped without
     * notice.
     */
    public synchronized void insertAt(Item item, int position) {
        if (item != null) {
            int id = item.id;
            if (id != 0) {
                try {
                    findById(id);
                } catch (BillingSecurityException e) {
                    this.items.add(position, item);
                    this.dirty = true;
                }
            }
        }
    }

    /**
     * Returns the stored item with the same id, or else appends item and returns it; returns null
     * for null or id 0. Example: with ids [5, 7], passing an id-7 item returns the stored one. An
     * id-9 item is appended, and a later findById(9) rebuilds index to [5, 7, 9] and returns
     * items.get(2).
     */
    public synchronized Item putItem(Item item) {
        if (item != null) {
            int id = item.id;
            if (id != 0) {
                try {
                    return findById(id);
                } catch (BillingSecurityException e) {
                    this.items.add(item);
                    this.dirty = true;
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Copies ids in the current list order; subclasses sort items before calling this so index
     * matches the new order.
     */
    public synchronized void rebuildIndex() {
        int[] indexTemp = new int[this.items.size()];
        int position = 0;
        for (Item item : this.items) {
            indexTemp[position] = item.id;
            position++;
        }
        this.dirty = false;
        this.index = indexTemp;
    }

    @Override
    public Object get(int position) {
        return this.items.get(position);
    }

    /**
     * True for any non-null item with a nonzero id, including a duplicate that was not added.
     */
    public boolean add(Item item) {
        return putItem(item) != null;
    }

    @Override
    public boolean add(Object object) {
        return add((Item) object);
    }

    @Override
    public boolean addAll(int position, Collection collection) {
        Collection<Item> c = collection;
        // Each item goes after those of the batch already inserted, so [a, b] at 0 yields a, b.
        int before = this.items.size();
        for (Item item : c) {
            insertAt(item, position + this.items.size() - before);
        }
        return this.items.size() != before;
    }

    @Override
    public boolean addAll(Collection collection) {
        Collection<Item> c = collection;
        for (Item item : c) {
            add(item);
        }
        // Returns true even when every item was rejected.
        return true;
    }

    @Override
    public void clear() {
        this.items.clear();
        // The index is emptied along with the list, so no rebuild is needed.
        this.index = new int[0];
        this.dirty = false;
    }

    @Override
    public boolean contains(Object object) {
        return this.items.contains(object);
    }

    @Override
    public boolean containsAll(Collection collection) {

        return this.items.containsAll(collection);
    }

    /**
     * Scans index linearly; a match at i is fetched from the linked list, which walks to position
     * i. Throws BillingSecurityException when no id matches.
     */
    public synchronized Item findById(int id) throws BillingSecurityException {
        if (this.dirty) {
            rebuildIndex();
        }
        int size = this.index.length;
        for (int i = 0; i < size; i++) {
            if (this.index[i] == id) {
                return this.items.get(i);
            }
        }
        throw new BillingSecurityException();
    }

    @Override
    public int indexOf(Object object) {
        return this.items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public Iterator<Item> iterator() {
        return this.items.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return this.items.lastIndexOf(object);
    }

    @Override
    public ListIterator<Item> listIterator() {
        return this.items.listIterator();
    }

    @Override
    public ListIterator<Item> listIterator(int position) {
        return this.items.listIterator(position);
    }

    @Override
    public Object remove(int position) {
        return null;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = this.items.remove(object);
        // Marked dirty whether or not anything was removed, so the next lookup rebuilds.
        this.dirty = true;
        return result;
    }

    @Override
    public boolean removeAll(Collection collection) {

        boolean result = this.items.removeAll(collection);
        this.dirty = true;
        return result;
    }

    @Override
    public boolean retainAll(Collection collection) {
        boolean result = this.items.retainAll(collection);
        this.dirty = true;
        return result;
    }

    @Override
    public Object set(int position, Object object) {
        Item item = (Item) object;
        return null;
    }

    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        return null;
    }

    @Override
    public Object[] toArray() {
        return this.items.toArray();
    }

    @Override
    public Object[] toArray(Object[] array) {

        return this.items.toArray(array);
    }
}
