package com.amazon.audible.sdk.hushpuppy.parser.pfm;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Represents information provided by the feature switches API for what the device can do in various
 * marketplaces.
 * 
 */
public interface IPfmDeviceType
{
	String DEVICE_TYPE_TAG = "device_type";
	String TYPE_ATTR = "type";
	/**
	 * Period and unit arrive as strings, and DeviceType turns them into milliseconds.
	 */
	String NEXT_DOWNLOAD_PERIOD_ATTR = "next_time_to_download_period";
	String NEXT_DOWNLOAD_UNIT_ATTR = "next_time_to_download_unit";
	/**
	 * Used when the unit or period cannot be read. Two days is 172,800,000 ms.
	 */
	long DEFAULT_CACHE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(2);
	String DEFAULT_TYPE = "default";

	String getType();
	String getNextDownloadPeriod();
	String getNextDownloadUnit();
	long getNextDownloadMillis();
	Collection<IPfmConfig> getConfigs();
	int getConfigCount();
}
