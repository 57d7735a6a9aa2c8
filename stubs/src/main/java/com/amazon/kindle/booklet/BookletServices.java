// Stands in for the device framework's class com.amazon.kindle.booklet.BookletServices.
package com.amazon.kindle.booklet;

import java.net.URI;

/**
 * The device's booklet (app) launcher. The screen is not drawn.
 */
public class BookletServices {

    /**
     * Launches the booklet that a URI names ("app://NAME/path?query"), handing it the URI.
     *
     * @param caller the booklet that asks, or null
     * @param uri the booklet's URI
     * @param options launch options, or null; this launcher takes none
     * @throws BookletException if the URI names no booklet
     */
    public void launchBooklet(Object caller, URI uri, Object options) throws BookletException {
        if (uri == null || uri.getAuthority() == null || uri.getAuthority().isEmpty()) {
            throw new BookletException("no booklet for " + uri);
        }
    }
}
