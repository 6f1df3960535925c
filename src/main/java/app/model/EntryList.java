/*
 * Holds named entries with integer positions, in a list that starts empty.
 */
package app.model;

import java.util.ArrayList;

public class EntryList {
    public ArrayList<Entry> entries;

    public static class Entry {
        public String name;
        public int position;
    }

    public EntryList() {
        this.entries = new ArrayList();
    }
}
