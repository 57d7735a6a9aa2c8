// Stands in for the device framework's class com.amazon.kindle.booklet.BookletServices.
package com.amazon.kindle.booklet;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's booklet (app) launcher. The screen is not drawn and no app is run: it keeps the URIs of the
 * booklets it was asked to launch.
 */
public class BookletServices {
    private final List<URI> launched = new ArrayList<>();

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
        synchronized (launched) {
            launched.add(uri);
        }
    }

    /**
     * @return the URIs of the booklets launched so far, the first first
     */
    public List<URI> getLaunched() {
        synchronized (launched) {
            return new ArrayList<>(launched);
        }
    }
}
