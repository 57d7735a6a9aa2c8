package com.amazon.audible.sdk.hushpuppy.parser.pfm;

import java.io.InputStream;
import java.util.Collection;

/**
 * Interface for a class that knows how to parse PFM information from stream.
 * 
 */
public interface IPfmParser
{
	/**
	 * PfmParser returns null on a read or XML failure and always closes the stream.
	 */
	Collection<IPfmDeviceType> parse(InputStream pfmContent);
}
