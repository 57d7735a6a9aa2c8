/*
 * Describes one pfm config: its code, readable name, allowed flag and endpoints, plus the XML
 * names that PfmParser reads them from.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm;

import java.util.Collection;

/**
 * Describes what end points the device type has
 * 
 */
public interface IPfmConfig extends IMarketplaceEndpoints
{
	String CONFIG_TAG = "pfm_config";
	String PFM_TAG = "pfm";
	String PFM_READABLE_TAG = "pfm_readable";
	String HUSHPUPPY_ALLOWED_TAG = "hushpuppy_allowed";
	
	String getPfm();
	String getPfmReadable();
	boolean isHushpuppyAllowed();
	Collection<IPfmEndPoint> getEndPoints();
}
