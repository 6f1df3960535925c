package app.config2;

import java.util.ArrayList;
import java.util.List;

/**
 * Several slides of one group, each a Message2 whose extra is the slide id.
 */
public class MessageList extends MessageBase {
    public int type;
    public List<Message2> messages = new ArrayList<Message2>();

    public MessageList(int group) {
        this.group = group;
    }

    @Override
    public boolean isMultiple() {
        return true;
    }

    @Override
    public Message2 getMessage(int index) {
        return messages.get(index);
    }

    @Override
    public int getType() {
        return type;
    }
}
