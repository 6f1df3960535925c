/*
 * Item with a date, which DateSortedList uses to sort newest first.
 */
package app.model;

import java.util.Date;

public class DatedItem extends Item {
    public Date date;

    public DatedItem(int id) {
        super(id);
    }
}
