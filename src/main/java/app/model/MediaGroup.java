package app.model;

/**
 * TypedList of Containers; group starts out null until it is assigned.
 */
public class MediaGroup extends TypedList<Container> {
    public MediaItem group;
}
