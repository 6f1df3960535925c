package app.session;

import java.util.Set;
import java.util.TreeSet;

import app.model.Item;

/**
 * The signed-in user from the content's user-info: its id and the presentation ids marked as
 * favourites. current is the one the app is using.
 */
public class GroupSet extends Item {
    public static GroupSet current;

    public int userId;
    public Set<Integer> favoriteIds = new TreeSet<Integer>();

    public GroupSet(int userId) {
        super(userId);
    }
}
