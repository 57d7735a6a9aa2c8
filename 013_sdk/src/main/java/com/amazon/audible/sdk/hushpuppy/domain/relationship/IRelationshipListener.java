package com.amazon.audible.sdk.hushpuppy.domain.relationship;

/**
 * Listen for relationship changes do a get asin on the model to check if this listener is listening
 * to the model.
 *
 */
public interface IRelationshipListener {
    /**
     * Called when the relationship for the registered asin has changed.
     */
    void onRelationshipChanged();

    /**
     * Gets the asin, the model manager will tell you if the relationship has
     * changed for the relationship the asin was registered to.
     *
     * @return The relationship asin
     */
    String getAsin();
}
