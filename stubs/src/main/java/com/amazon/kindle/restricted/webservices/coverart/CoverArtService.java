// Stands in for the device framework's class com.amazon.kindle.restricted.webservices.coverart.CoverArtService.
package com.amazon.kindle.restricted.webservices.coverart;

/**
 * The device's cover art service. The library's covers are not drawn here: the service takes the requests and
 * fetches nothing.
 */
public class CoverArtService {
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
    }
}
