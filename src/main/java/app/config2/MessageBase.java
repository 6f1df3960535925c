package app.config2;

import java.io.Serializable;

/**
 * What a screen was opened on: one content scope (Message2) or a list of slides (MessageList).
 * group is the group id of the content request.
 */
public abstract class MessageBase implements Serializable {
    public int group;

    public abstract boolean isMultiple();

    public abstract Message2 getMessage(int index);

    public abstract int getType();
}
