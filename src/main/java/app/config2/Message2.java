package app.config2;

/**
 * One content scope: group, event, content type, conference (presentation) and module ids, as
 * the content request chains them. extra is a slide id when it is part of a MessageList.
 */
public class Message2 extends MessageBase {
    public int eventType;
    public int type;
    public int confType;
    public int moduleType;
    public int extra;

    public Message2(int group, int eventType, int type, int confType, int moduleType) {
        this.group = group;
        this.eventType = eventType;
        this.type = type;
        this.confType = confType;
        this.moduleType = moduleType;
    }

    @Override
    public boolean isMultiple() {
        return false;
    }

    @Override
    public Message2 getMessage(int index) {
        return this;
    }

    @Override
    public int getType() {
        return type;
    }
}
