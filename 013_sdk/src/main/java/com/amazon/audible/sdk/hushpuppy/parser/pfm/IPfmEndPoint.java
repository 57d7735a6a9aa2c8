package com.amazon.audible.sdk.hushpuppy.parser.pfm;

import java.net.URL;

/**
 * An end point maps on to a URL for a web service endpoint. Within a marketplace, a device can have
 * multiple associated endpoints, for buy, price or companion mapping.
 * 
 */
public interface IPfmEndPoint
{
	String END_POINT_TAG = "end_point";
	String TYPE_ATTR = "type";
	String URL_ATTR = "url";
	/**
	 * These are values of an end point's type attribute, not attribute names. PfmConfig looks up
	 * URLs by them.
	 */
	String BUY_URL_ATTR = "buy_url";
	String PRICE_URL_ATTR = "price_url";
	String FULL_COMPANION_MAPPING_URL_ATTR = "companion_mapping_full_url";
	String PARTIAL_COMPANION_MAPPING_URL_ATTR = "companion_mapping_partial_url";
	
	String getType();
	URL getUrl();
}
