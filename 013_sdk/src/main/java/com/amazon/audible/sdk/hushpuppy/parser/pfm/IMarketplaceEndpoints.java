package com.amazon.audible.sdk.hushpuppy.parser.pfm;

import java.net.URL;

/**
 * Provides access to the distinct endpoints of a marketplace, each of them as a URL.
 * 
 */
public interface IMarketplaceEndpoints
{
	/**
	 * @return The URL of the full companion mapping endpoint; returns null if there is no full
	 *         companion mapping endpoint for this marketplace.
	 */
	URL getFullCompanionMappingUrl();

	/**
	 * @return The URL of the partial companion mapping endpoint; returns null if there is no
	 *         partial companion mapping endpoint for this marketplace.
	 */
	URL getPartialCompanionMappingUrl();

	/**
	 * @return The URL of the price endpoint; returns null if there is no price endpoint for this
	 *         marketplace.
	 */
	URL getPriceUrl();

	/**
	 * @return The URL of the buy endpoint; returns null if there is no buy endpoint for this
	 *         marketplace.
	 */
	URL getBuyUrl();
}
