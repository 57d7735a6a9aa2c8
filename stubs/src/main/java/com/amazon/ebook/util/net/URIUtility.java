// Stands in for the device framework's class com.amazon.ebook.util.net.URIUtility.
package com.amazon.ebook.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URI helpers of the framework.
 */
public final class URIUtility {
    private URIUtility() {
    }

    /**
     * Makes the file URI of a path.
     *
     * @throws URISyntaxException if the path is not absolute
     */
    public static URI vA(String path) throws URISyntaxException {
        return new URI("file", null, path, null);
    }

    /**
     * @return the parameters of the URI's query by name, decoded; a name without "=" has an empty value
     */
    public static Map<String, String> getQueryParameters(URI uri) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        try {
            for (String part : query.split("&")) {
                int equals = part.indexOf('=');
                String name = equals < 0 ? part : part.substring(0, equals);
                String value = equals < 0 ? "" : part.substring(equals + 1);
                parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return parameters;
    }
}
