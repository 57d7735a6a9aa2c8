/*
 * Holds one parsed pfm_config element: its pfm code, readable name, allowed flag, and endpoints
 * keyed by their type attribute. Each URL getter looks up the endpoint whose type equals the
 * matching IPfmEndPoint constant and returns its URL, or null. Equality and hashing cover all four
 * fields.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmConfig;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmEndPoint;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class PfmConfig implements IPfmConfig
{
	private final String pfm;
	private final String pfmReadable;
	private final Boolean hushpuppyAllowed;
	/**
	 * Keys are endpoint type strings, as PfmParser puts them, for example buy_url or price_url. If
	 * a type appears twice in the XML, the parser keeps only the later endpoint.
	 */
	private final Map<String, IPfmEndPoint> endPoints;
	
	public PfmConfig(final String pfm,
                     final String pfmReadable,
                     final Boolean hushpuppyAllowed,
                     final Map<String, IPfmEndPoint> endPoints)
    {
		this.pfm = pfm;
		this.pfmReadable = pfmReadable;
		this.hushpuppyAllowed = hushpuppyAllowed;
		// A null map becomes an empty one, so the URL getters and getEndPoints work without null
		// checks; otherwise the map is kept by reference.
		this.endPoints = (null == endPoints ? new HashMap<String, IPfmEndPoint>() : endPoints);
		assert this.endPoints != null;
	}

    @Override
	public String getPfm()
	{
		return pfm;
	}
	
	@Override
	public String getPfmReadable()
	{
		return pfmReadable;
	}

	@Override
	public boolean isHushpuppyAllowed()
	{
		return hushpuppyAllowed;
	}
	
	@Override
	public Collection<IPfmEndPoint> getEndPoints()
	{
		return endPoints.values();
	}

	@Override
	public URL getBuyUrl()
	{
		// Example: an endpoint parsed with type "buy_url" has its URL returned here. A config
		// whose only endpoint is "price_url" returns null here.
		return findEndPointUrl(IPfmEndPoint.BUY_URL_ATTR);
	}

	@Override
	public URL getPriceUrl()
	{
		return findEndPointUrl(IPfmEndPoint.PRICE_URL_ATTR);
	}

	@Override
	public URL getFullCompanionMappingUrl()
	{
		return findEndPointUrl(IPfmEndPoint.FULL_COMPANION_MAPPING_URL_ATTR);
	}
	
	@Override
	public URL getPartialCompanionMappingUrl()
	{
		return findEndPointUrl(IPfmEndPoint.PARTIAL_COMPANION_MAPPING_URL_ATTR);
	}
	
	/**
	 * Leaves out the allowed flag.
	 */
	@Override
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder();
		buffer.append(IPfmConfig.CONFIG_TAG).append("={")
			  .append(IPfmConfig.PFM_TAG).append("=").append(this.pfm).append(" ")
			  .append(IPfmConfig.PFM_READABLE_TAG).append("=").append(this.pfmReadable).append(" ")
			  .append(this.endPoints).append("}");
		return buffer.toString();
	}

	/**
	 * Returns null both when no endpoint has this type and when the stored endpoint's getUrl
	 * returns null.
	 */
	private URL findEndPointUrl(String urlAttr)
	{
		assert urlAttr != null;
		final IPfmEndPoint ep = endPoints.get(urlAttr);
		return (null == ep ? null : ep.getUrl());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((hushpuppyAllowed == null) ? 0 : hushpuppyAllowed.hashCode());
		result = prime * result + ((pfm == null) ? 0 : pfm.hashCode());
		result = prime * result
				+ ((endPoints == null) ? 0 : endPoints.hashCode());
		result = prime * result
				+ ((pfmReadable == null) ? 0 : pfmReadable.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
	    if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PfmConfig))
			return false;
		PfmConfig other = (PfmConfig)obj;
		if (hushpuppyAllowed == null) {
			if (other.hushpuppyAllowed != null)
				return false;
		} else if (!hushpuppyAllowed.equals(other.hushpuppyAllowed))
			return false;
		if (pfm == null) {
			if (other.pfm != null)
				return false;
		} else if (!pfm.equals(other.pfm))
			return false;
		if (endPoints == null) {
			if (other.endPoints != null)
				return false;
		} else if (!endPoints.equals(other.endPoints))
			return false;
		
		if (pfmReadable == null) {
			if (other.pfmReadable != null)
				return false;
		} else if (!pfmReadable.equals(other.pfmReadable))
			return false;
		return true;
	}
}
