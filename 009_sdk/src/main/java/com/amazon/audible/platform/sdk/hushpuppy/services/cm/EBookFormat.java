package com.amazon.audible.platform.sdk.hushpuppy.services.cm;

/**
 * UNKNOWN covers any companion outside the four listed formats.
 */
public enum EBookFormat {
	/* companion is mobi 7. */
	MOBI7, 
	/* companion is mobi 8. */
	MOBI8, 
	/* companion is mobi using internal yj binary format. */
	YJBINARY, 
	/* companion is topaz. */
	TOPAZ,
	/* companion is unknown format. */
	UNKNOWN
}
