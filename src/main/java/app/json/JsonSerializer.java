package app.json;

import com.google.gson.Gson;

/**
 * Writes values as JSON for the web page.
 */
public class JsonSerializer {
    public String toJson(Object value) {
        return new Gson().toJson(value);
    }
}
