// Stands in for the device framework's class com.amazon.kindle.content.catalog.Predicate.
package com.amazon.kindle.content.catalog;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A condition on catalog entries, made by {@link PredicateFactory}: a test of one field ("Equals", "In",
 * "IsTrue", "HasValue") or a combination of conditions ("And", "Not").
 */
public final class Predicate {
    private final String op;
    private final String field;
    private final String[] values;
    private final Predicate[] parts;

    Predicate(String op, String field, String[] values, Predicate[] parts) {
        this.op = op;
        this.field = field;
        this.values = values;
        this.parts = parts;
    }

    boolean matches(CatalogEntry entry) {
        Object value = entry.field(field);
        String text = value == null ? null : value.toString();
        switch (op) {
            case "Equals":
                return values[0] == null ? text == null : values[0].equals(text);
            case "In":
                return Arrays.asList(values).contains(text);
            case "IsTrue":
                return Boolean.TRUE.equals(value);
            case "HasValue":
                return text != null && !text.isEmpty();
            case "Not":
                return !parts[0].matches(entry);
            default:
                for (Predicate part : parts) {
                    if (!part.matches(entry)) {
                        return false;
                    }
                }
                return true;
        }
    }

    /**
     * @return the condition in the catalog's JSON query form, e.g. {"And":[{"Equals":{"path":"cdeKey","value":"B0"}},
     *         {"Not":{"IsTrue":{"path":"isArchived"}}}]}
     */
    @SuppressWarnings("unchecked")
    public JSONObject bBv() {
        JSONObject json = new JSONObject();
        if (parts != null) {
            JSONArray array = new JSONArray();
            for (Predicate part : parts) {
                array.add(part.bBv());
            }
            json.put(op, "Not".equals(op) ? array.get(0) : array);
            return json;
        }
        JSONObject test = new JSONObject();
        test.put("path", field);
        if ("Equals".equals(op)) {
            test.put("value", values[0]);
        } else if ("In".equals(op)) {
            JSONArray array = new JSONArray();
            array.addAll(Arrays.asList(values));
            test.put("value", array);
        }
        json.put(op, test);
        return json;
    }
}
