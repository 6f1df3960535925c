/*
 * Holds a group's identity in a GroupConfig plus its name, site addresses and image sets, filled
 * from the server's JSON reply or from a Bundle. saveToBundle and the Bundle constructor share the
 * same "group.*" keys, so one screen can write a GroupInfo and the next can rebuild it. buildUrl
 * adds query parameters to mobileUrl for the group's requests.
 */
package app.config2;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A group's details from the server: its identity, its site's pages and the address of its
 * content and API requests (mobileUrl). Screens hand it on to each other in a Bundle.
 */
public class GroupInfo {
    public GroupConfig groupConfig = new GroupConfig();
    public String name;
    public String baseUrl;
    public String mobileUrl;
    public String homeUrl;
    public String panelUrl;
    public String aboutUrl;
    public String url;
    /** Images by name, each by density: "1x", "2x", "3x". */
    public Map<String, Map<String, String>> images;

    /** Reads what saveToBundle wrote; a null or empty bundle gives group id 0. */
    @SuppressWarnings("unchecked")
    public GroupInfo(Bundle bundle) {
        // Every string and images also stay null then, while groupConfig is still a fresh object
        // rather than null.
        if (bundle == null) return;
        groupConfig.groupId = bundle.getInt("group.id");
        groupConfig.groupCode = bundle.getString("group.code");
        groupConfig.domain = bundle.getString("group.domain");
        groupConfig.host = bundle.getString("group.host");
        name = bundle.getString("group.name");
        baseUrl = bundle.getString("group.baseUrl");
        mobileUrl = bundle.getString("group.mobileUrl");
        homeUrl = bundle.getString("group.homeUrl");
        panelUrl = bundle.getString("group.panelUrl");
        aboutUrl = bundle.getString("group.aboutUrl");
        url = bundle.getString("group.url");
        // Cast back from the Serializable that saveToBundle stored. The key is absent when images
        // was null there, which gives null here again.
        images = (Map<String, Map<String, String>>) bundle.getSerializable("group.images");
    }

    /** Reads the group details reply. */
    public GroupInfo(JSONObject json) throws JSONException {
        // groupId, host, baseUrl and mobileUrl are required and throw JSONException when missing.
        // Each optString field falls back to null rather than an empty string.
        groupConfig.groupId = json.getInt("groupId");
        groupConfig.groupCode = json.optString("groupCode", null);
        groupConfig.domain = json.optString("domain", null);
        groupConfig.host = json.getString("host");
        name = json.optString("name", null);
        baseUrl = json.getString("baseUrl");
        mobileUrl = json.getString("mobileUrl");
        homeUrl = json.optString("homeUrl", null);
        panelUrl = json.optString("panelUrl", null);
        aboutUrl = json.optString("aboutUrl", null);
        // The reply's loginUrl is kept as url, which saveToBundle stores under "group.url".
        url = json.optString("loginUrl", null);
        // images is created only when the reply has an images object. Each name then maps to its
        // density keys: {"logo":{"1x":"a.png","2x":"b.png"}} gives images.get("logo").get("2x") =
        // "b.png". A name whose value is not an object throws JSONException.
        JSONObject imageList = json.optJSONObject("images");
        if (imageList != null) {
            images = new HashMap<String, Map<String, String>>();
            for (Iterator<String> names = imageList.keys(); names.hasNext(); ) {
                String imageName = names.next();
                JSONObject variants = imageList.getJSONObject(imageName);
                HashMap<String, String> image = new HashMap<String, String>();
                for (Iterator<String> keys = variants.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    image.put(key, variants.getString(key));
                }
                images.put(imageName, image);
            }
        }
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putInt("group.id", groupConfig.groupId);
        bundle.putString("group.code", groupConfig.groupCode);
        bundle.putString("group.domain", groupConfig.domain);
        bundle.putString("group.host", groupConfig.host);
        bundle.putString("group.name", name);
        bundle.putString("group.baseUrl", baseUrl);
        bundle.putString("group.mobileUrl", mobileUrl);
        bundle.putString("group.homeUrl", homeUrl);
        bundle.putString("group.panelUrl", panelUrl);
        bundle.putString("group.aboutUrl", aboutUrl);
        bundle.putString("group.url", url);
        // Skipped when null, so a bundle read back also gives null images. The cast relies on the
        // maps being serializable, as the HashMaps the JSON constructor builds are.
        if (images != null) bundle.putSerializable("group.images", (Serializable) images);
    }

    /** The group's API address (mobileUrl) with the given "key=value" parameters. */
    public String buildUrl(Context context, String... params) {
        return UrlBuilder.appendParams(mobileUrl, params);
    }
}
