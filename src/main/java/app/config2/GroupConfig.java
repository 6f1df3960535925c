package app.config2;

import java.util.HashMap;
import java.util.Map;

/**
 * The identity of a group: its id and code, and the domain and web host of its site. toMap gives
 * the entry stored in the "config" preferences.
 */
public class GroupConfig {
    public int groupId;
    public String groupCode;
    public String domain;
    public String host;

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("config.groupid", String.valueOf(groupId));
        map.put("config.groupcode", groupCode);
        map.put("config.domain", domain);
        return map;
    }
}
