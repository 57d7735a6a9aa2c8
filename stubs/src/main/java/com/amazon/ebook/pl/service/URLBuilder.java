// Stands in for the device framework's class com.amazon.ebook.pl.service.URLBuilder.
package com.amazon.ebook.pl.service;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the URLs of the device's web service commands from their names. This device sends no global parameters
 * and no headers of its own with them.
 */
public class URLBuilder {
    private static final Map<String, String> COMMANDS = new HashMap<>();

    static {
        COMMANDS.put("cmd.get.content", "https://content-delivery.example/FionaCDEServiceEngine/FSDownloadContent");
    }

    /**
     * @return the URL of the named command with the parameters that have a value, or null for an unknown name
     */
    public URL getUrl(String name, Map<String, String> params) {
        String base = COMMANDS.get(name);
        if (base == null) {
            return null;
        }
        StringBuilder url = new StringBuilder(base);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            return new URL(appendGlobalParamsToUrl(url.toString()));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the URL with the device's global parameters added (none on this device)
     */
    public String appendGlobalParamsToUrl(String url) {
        return url;
    }

    /**
     * @return a new map of the headers that the device sends with its requests (none on this device)
     */
    public Map<String, String> getAllAmazonHeaders() {
        return new HashMap<>();
    }
}
