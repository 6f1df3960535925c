package app.common;

import app.config2.Message2;

/**
 * The scope of a slide chosen in the slide info, handed back to the web page.
 */
public class ScopeInfo extends Message2 {
    public ScopeInfo(int group, int eventType, int type, int confType, int moduleType) {
        super(group, eventType, type, confType, moduleType);
    }
}
