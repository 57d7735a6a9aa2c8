/*
 * Checked exception thrown when a marketplace lookup finds no match; it carries only a message.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm.impl;

public class WSMarketPlaceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSMarketPlaceNotFoundException(String error) {
        super(error);
    }

}
