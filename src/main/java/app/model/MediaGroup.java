package app.model;

/**
 * TypedList of Containers; media starts out null until it is assigned.
 */
public class MediaGroup extends TypedList<Container> {
    public MediaItem media;
}
