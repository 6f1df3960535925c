/*
 * Stores Regions plus a URL string, stamping each Region with its position as index. clearValues
 * also empties the url. buildUrl returns null for an empty or unparsable url and prints the parse
 * error's stack trace.
 */
package app.model;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlGroup extends TypedList {
    public String url = "";

    @Override
    public void addValue(Object value) {
        Region region = (Region) value;
        region.index = this.values.size();
        this.values.add(region);
    }

    @Override
    public void clearValues() {
        this.values.clear();
        this.url = "";
    }

    public URI buildUrl() {
        if (!this.url.isEmpty()) {
            try {
                return new URI(this.url);
            } catch (URISyntaxException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
