// Stands in for the device framework's class com.amazon.ebook.util.net.URIUtility.
package com.amazon.ebook.util.net;

import java.net.URI;
import java.net.URISyntaxException;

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
}
