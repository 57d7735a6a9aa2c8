/*
 * Supplies the de domain suffix that the base class's URL builders insert.
 */
package com.amazon.audible.sdk.translations;

/**
 * Translations specific to Germany.
 *
 */
public class BusinessTranslationsDe extends BusinessTranslations {
    @Override
    public String getDomainSuffix() {
        return "de";
    }
}
