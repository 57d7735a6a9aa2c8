// Stands in for the device framework's class com.amazon.kindle.restricted.webservices.coverart.CoverArtService.
package com.amazon.kindle.restricted.webservices.coverart;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The device's cover art service. The library's covers are not drawn here: the service keeps the contents whose
 * cover it was asked to fetch again.
 */
public class CoverArtService {
    private final Set<String> refreshed = new CopyOnWriteArraySet<>();

    /**
     * Asks for the cover of a content, fetched again when refresh is true.
     *
     * @param cdeKey the content's key
     * @param cdeType the content's type
     * @param url where to fetch the cover, or null for the content's own cover
     * @param refresh true to fetch it again even if the device has one
     * @param thumbnailOnly true for the thumbnail only
     */
    public void a(String cdeKey, String cdeType, String url, boolean refresh, boolean thumbnailOnly) {
        if (refresh) {
            refreshed.add(cdeKey + "_" + cdeType);
        }
    }
}
