package com.amazon.audible.sdk.translations;

/**
 * Translations specific to United States.
 *
 */
public class BusinessTranslationsUs extends BusinessTranslations {

    @Override
    public String getDomainSuffix() {
        return "com";
    }
}
