package com.amazon.audible.sdk.translations;

/**
 * Translations specific to United Kingdom.
 *
 */
public class BusinessTranslationsUk extends BusinessTranslations {
    @Override
    public String getDomainSuffix() {
        return "co.uk";
    }
}
