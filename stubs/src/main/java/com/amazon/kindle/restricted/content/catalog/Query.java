// Stands in for the device framework's class com.amazon.kindle.restricted.content.catalog.Query.
package com.amazon.kindle.restricted.content.catalog;

import com.amazon.ebook.util.lang.UUID;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Runs a query of the content catalog written in its JSON form.
 */
public final class Query {
    private Query() {
    }

    /**
     * Runs a JSON query and answers the ids of the matching entries.
     *
     * @param catalog the catalog to ask, or null for the one registered with the framework
     * @param query the query; its "filter" is a condition in the JSON form of {@link Predicate#bBv()}, and no
     *            filter matches every entry
     * @param field the field to answer: "uuid", the only one this catalog answers
     * @return the ids of the matching entries, or null if there is no catalog
     */
    public static UUID[] c(CatalogService catalog, JSONObject query, String field) {
        if (!"uuid".equals(field)) {
            throw new IllegalArgumentException("only the uuid field can be answered, not " + field);
        }
        CatalogService service = catalog != null ? catalog : Framework.getService(CatalogService.class);
        if (service == null) {
            return null;
        }
        Object filter = query.get("filter");
        CatalogEntry[] found = service.query(filter == null ? null : toPredicate((JSONObject) filter), null, null,
                -1, 0, CatalogService.QueryResultDepth.gXx);
        UUID[] uuids = new UUID[found.length];
        for (int i = 0; i < found.length; i++) {
            uuids[i] = found[i].getUUID();
        }
        return uuids;
    }

    private static Predicate toPredicate(JSONObject json) {
        Map.Entry<?, ?> only = (Map.Entry<?, ?>) json.entrySet().iterator().next();
        String op = (String) only.getKey();
        if ("And".equals(op)) {
            JSONArray parts = (JSONArray) only.getValue();
            Predicate[] predicates = new Predicate[parts.size()];
            for (int i = 0; i < predicates.length; i++) {
                predicates[i] = toPredicate((JSONObject) parts.get(i));
            }
            return PredicateFactory.and(predicates);
        }
        if ("Not".equals(op)) {
            return PredicateFactory.not(toPredicate((JSONObject) only.getValue()));
        }
        JSONObject test = (JSONObject) only.getValue();
        String path = (String) test.get("path");
        switch (op) {
            case "Equals":
                return PredicateFactory.equal(path, (String) test.get("value"));
            case "In":
                JSONArray values = (JSONArray) test.get("value");
                String[] texts = new String[values.size()];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = (String) values.get(i);
                }
                return PredicateFactory.f(path, texts);
            case "IsTrue":
                return PredicateFactory.isTrue(path);
            case "HasValue":
                return PredicateFactory.Bb(path);
            default:
                throw new IllegalArgumentException("unknown condition " + op);
        }
    }
}
