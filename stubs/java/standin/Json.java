// Stand-in for the app's web server: a small JSON reader for its data files (users.json).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads JSON text into Map, List, String, Long, Double, Boolean and null. */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json j = new Json(text);
        Object value = j.value();
        j.space();
        if (j.i != text.length()) throw j.error("trailing text");
        return value;
    }

    private Object value() {
        space();
        if (i >= s.length()) throw error("unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            i++;
            if (skip('}')) return map;
            do {
                space();
                String key = string();
                if (!skip(':')) throw error("':' expected");
                map.put(key, value());
            } while (skip(','));
            if (!skip('}')) throw error("'}' expected");
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            i++;
            if (skip(']')) return list;
            do {
                list.add(value());
            } while (skip(','));
            if (!skip(']')) throw error("']' expected");
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
        String number = s.substring(start, i);
        if (number.isEmpty()) throw error("value expected");
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
        if (i >= s.length() || s.charAt(i) != '"') throw error("string expected");
        StringBuilder out = new StringBuilder();
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                i++;
                return out.toString();
            }
            if (c == '\\') {
                char e = s.charAt(++i);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
                }
            } else {
                out.append(c);
            }
        }
        throw error("unterminated string");
    }

    private boolean skip(char c) {
        space();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }
}
