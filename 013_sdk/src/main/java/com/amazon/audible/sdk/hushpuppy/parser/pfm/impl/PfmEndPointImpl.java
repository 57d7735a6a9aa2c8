/*
 * Holds an end point's type string and URL, both fixed at construction, and gives value semantics
 * over the pair. Equality and the hash code compare both fields, treating null as a value, and
 * toString renders them as end_point={type=... url=...}.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmEndPoint;

import java.net.URL;

/**
 * Immutable PFM end point made of a type and a URL.
 */
final class PfmEndPointImpl implements IPfmEndPoint {
    private final String type;
    private final URL url;

    public PfmEndPointImpl(final String type, final URL url) {

        this.type = type;
        this.url = url;
    }

    @Override
    public String getType() {

        return type;
    }

    @Override
    public URL getUrl() {

        return url;
    }

    @Override
    public String toString() {

        // Null fields print as the text null, because StringBuilder.append writes that for a null
        // reference.
        return new StringBuilder("end_point").append("=")
                                             .append("{")
                                             .append("type")
                                             .append("=")
                                             .append(this.type)
                                             .append(" ")
                                             .append("url")
                                             .append("=")
                                             .append(this.url)
                                             .append("}")
                                             .toString();
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // Each null field adds 0, so with both fields null the result is 31*(31*1+0)+0 = 961.
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        // java.net.URL computes hashCode and equals from the resolved host address, so these calls
        // can block on a name lookup.
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The instanceof test also rejects null, and because this class is final only its own
        // instances match, which keeps equality symmetric.
        if (!(obj instanceof PfmEndPointImpl)) {
            return false;
        }
        final PfmEndPointImpl other = (PfmEndPointImpl) obj;
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        }
        else if (!type.equals(other.type)) {
            return false;
        }
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        }
        else if (!url.equals(other.url)) {
            return false;
        }
        return true;
    }
}
