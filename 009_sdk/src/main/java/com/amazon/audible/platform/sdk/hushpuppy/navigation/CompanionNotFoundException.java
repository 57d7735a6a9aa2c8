/*
 * Checked exception with only a message, declared by NavigationManager's companion lookup and
 * audiobook navigation methods.
 */
package com.amazon.audible.platform.sdk.hushpuppy.navigation;

public class CompanionNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompanionNotFoundException(String message) {
        super(message);
    }
}
