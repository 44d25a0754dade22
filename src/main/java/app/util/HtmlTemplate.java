package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills the placeholders ${name} of a text with the values put under those names.
 */
public final class HtmlTemplate {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String name, String value) {
        values.put(name, value);
    }

    public String apply(String text) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text = text.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }
}
