/*
 * Holds one parsed device_type element: its type, its raw download period and unit strings, and
 * its configs keyed by pfm code. getNextDownloadMillis turns the two strings into a refresh
 * interval and falls back to the two-day default whenever either string cannot be used. Equality
 * and hashing cover all four fields.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmConfig;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmDeviceType;
import com.amazon.ebook.util.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class DeviceType implements IPfmDeviceType
{
	private static final Log log = Log.getLogger(DeviceType.class.getSimpleName());
	
	private final Map<String, IPfmConfig> configs;
	private final String type;
	private final String nextDownloadPeriod;
	private final String nextDownloadUnit;
	
	/**
	 * A null map becomes an empty one, so getConfigs and getConfigCount never need a null check. A
	 * non-null map is kept by reference rather than copied.
	 */
	protected DeviceType (final String type,
                          final String nextDownloadPeriod,
                          final String nextDownloadUnit,
                          final Map<String, IPfmConfig> configs)
    {
		this.type = type;
		this.nextDownloadPeriod = nextDownloadPeriod;
		this.nextDownloadUnit = nextDownloadUnit;
		this.configs = (null == configs ? new HashMap<String, IPfmConfig>() : configs);
		assert this.configs != null;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public String getNextDownloadPeriod()
	{
		return nextDownloadPeriod;
	}

	@Override
	public String getNextDownloadUnit()
	{
		return nextDownloadUnit;
	}

	/**
	 * The unit is checked before the period. Example: unit "hours" with period "12" gives
	 * HOURS.toMillis(12) = 43,200,000. A unit of "week", a missing unit, or a period that is
	 * missing, non-numeric or negative gives DEFAULT_CACHE_PERIOD_MILLIS. A period of "0" is
	 * accepted and returns 0.
	 */
	@Override
	public long getNextDownloadMillis()
	{
		final TimeUnit timeUnit = findTimeUnit();
		if (timeUnit == null)
		{
			log.warning("Next time to download unit is unknown! Use default cache period.");
			return DEFAULT_CACHE_PERIOD_MILLIS;
		}
		
		final long period = parseNextDownloadPeriod();
		if (period < 0)
		{
			log.warning("Next time to download period is not valid! Use default cache period.");
			return DEFAULT_CACHE_PERIOD_MILLIS;
		}
		
		return timeUnit.toMillis(period);
	}
	
	@Override
	public Collection<IPfmConfig> getConfigs()
	{
		// Returns a values view backed by the map, in HashMap order.
		return configs.values();
	}
	
	@Override
	public int getConfigCount()
	{
		return configs.size();
	}
	
	/**
	 * Leaves out the download period and unit.
	 */
	@Override
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder();
		buffer.append(IPfmDeviceType.DEVICE_TYPE_TAG).append("={")
			  .append(IPfmDeviceType.TYPE_ATTR).append("=").append(type).append(" ")
			  .append(configs).append("}");
		return buffer.toString();
	}

	/**
	 * Matches the enum constant names ignoring case, so "days" and "DAYS" both match DAYS, but the
	 * singular "day" does not. A null unit matches nothing.
	 */
	private TimeUnit findTimeUnit() {
	    for (final TimeUnit timeUnit : TimeUnit.values()) {
	        if (timeUnit.toString().equalsIgnoreCase(nextDownloadUnit))
	        {
	            return timeUnit;
	        }
        }
	    return null;
    }

    /**
     * Returns -1 for null or non-numeric text. A parsed negative number fails the same below-zero
     * check in the caller.
     */
    private long parseNextDownloadPeriod()
	{
		try
		{
			return Long.parseLong(nextDownloadPeriod);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((configs == null) ? 0 : configs.hashCode());
		result = prime * result
				+ ((nextDownloadPeriod == null) ? 0 : nextDownloadPeriod.hashCode());
		result = prime * result
				+ ((nextDownloadUnit == null) ? 0 : nextDownloadUnit.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DeviceType))
			return false;
		DeviceType other = (DeviceType)obj;
		if (configs == null) {
			if (other.configs != null)
				return false;
		} else if (!configs.equals(other.configs))
			return false;
		if (nextDownloadPeriod == null) {
			if (other.nextDownloadPeriod != null)
				return false;
		} else if (!nextDownloadPeriod.equals(other.nextDownloadPeriod))
			return false;
		if (nextDownloadUnit == null) {
			if (other.nextDownloadUnit != null)
				return false;
		} else if (!nextDownloadUnit.equals(other.nextDownloadUnit))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
