package app.config;

import app.config2.NamedItem;

/**
 * A named item that starts empty.
 */
public class EncodedPayload extends NamedItem {
    public EncodedPayload() {
    }
}
