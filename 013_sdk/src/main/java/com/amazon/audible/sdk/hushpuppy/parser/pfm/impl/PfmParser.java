/*
 * Reads the feature XML by walking nested elements with a pull parser: the hushpuppy_features root
 * holds device_type elements, each device_type holds pfm_config elements, and each pfm_config
 * holds end_point elements. Each level has its own method. It reads the element's attributes,
 * loops over the children until its own end tag, descends into the expected child tag, and skips
 * any other element whole. Children go into HashMaps keyed by type or pfm code, so a repeated key
 * keeps the last element.
 */
package com.amazon.audible.sdk.hushpuppy.parser.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmConfig;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmDeviceType;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmEndPoint;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmParser;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Class for parsing Pfm XML files into POJO
 * 
 */
public class PfmParser implements IPfmParser
{
	private static final Log log = Log.getLogger(PfmParser.class.getName());
	private static final String UTF8_ENCODING = "UTF-8";
	private static final String ROOT_TAG = "hushpuppy_features";
	private static final LogMessage PARSE_ERROR_LOG = new LogMessage("Unable to parse pfm file", new String[] {"error"});

	/**
	 * Closes the stream it was given whether parsing succeeds or fails. IOException and
	 * XmlPullParserException are logged with a metrics event and produce a null result. A
	 * MalformedURLException from a bad end_point url is an IOException, so one bad URL discards
	 * the whole result. Other runtime exceptions still propagate.
	 */
	@Override
	public Collection<IPfmDeviceType> parse (InputStream pfmContent)
	{
		try
		{
			XmlPullParser pullParser = new KXmlParser();
			pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			pullParser.setInput(pfmContent, UTF8_ENCODING);
			// Moves to the first start tag, skipping leading whitespace; parseFeatures then
			// requires that tag to be the root.
			pullParser.nextTag();
			return parseFeatures(pullParser);
		}
		catch (IOException e)
		{
			MetricsUtils.getInstance().logEvent("WhisperSyncForVoice", "PfmUnableToParseResponseIOException");
			log.logError(PARSE_ERROR_LOG, new String[]{e.getMessage()}, null);
		} catch (XmlPullParserException e) {
			MetricsUtils.getInstance().logEvent("WhisperSyncForVoice", "PfmUnableToParseResponseXmlPullParserException");
			log.logError(PARSE_ERROR_LOG, new String[]{e.getMessage()}, null);
		}
		finally
		{
			if (pfmContent != null)
			{
				try
				{
					pfmContent.close();
				}
				catch (IOException e)
				{
					log.logError(PARSE_ERROR_LOG, new String[]{e.getMessage()}, null);
				}
			}
		}
		return null;
	}

	private Collection<IPfmDeviceType> parseFeatures(XmlPullParser pullParser) throws XmlPullParserException, IOException
	{
		final Map<String, IPfmDeviceType> deviceTypes = new HashMap<String, IPfmDeviceType>();
		
		pullParser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
		// The loop ends at the root's end tag because every child is fully consumed below, which
		// leaves the cursor on that child's own end tag.
		while (pullParser.next() != XmlPullParser.END_TAG)
		{
			if (pullParser.getEventType() != XmlPullParser.START_TAG)
			{
				// move cursor to next available tag
				continue;
			}
			String name = pullParser.getName();
			if (name.equals(IPfmDeviceType.DEVICE_TYPE_TAG))	// Expected device types
			{
				final IPfmDeviceType deviceType = parseDeviceType(pullParser);
				deviceTypes.put(deviceType.getType(), deviceType);
			}
			else
			{
				skipElement(pullParser);
			}
		}
		return deviceTypes.values();
	}

	private IPfmDeviceType parseDeviceType(XmlPullParser pullParser) throws XmlPullParserException, IOException
	{
		final Map<String, IPfmConfig> pfmConfigs = new HashMap<String, IPfmConfig>();
		
		pullParser.require(XmlPullParser.START_TAG, null, IPfmDeviceType.DEVICE_TYPE_TAG);

		// Attributes of this node
		final String type = pullParser.getAttributeValue(null, IPfmDeviceType.TYPE_ATTR);
		final String nextDownloadPeriod = pullParser.getAttributeValue(null, IPfmDeviceType.NEXT_DOWNLOAD_PERIOD_ATTR);
		final String nextDownloadUnit = pullParser.getAttributeValue(null, IPfmDeviceType.NEXT_DOWNLOAD_UNIT_ATTR);

		// pfm configs
		while (pullParser.next() != XmlPullParser.END_TAG)
		{
			if (pullParser.getEventType() != XmlPullParser.START_TAG)
			{
				// move cursor to next available tag
				continue;
			}
			String name = pullParser.getName();
			if (name.equals(IPfmConfig.CONFIG_TAG))	// A pfm config
			{
				final IPfmConfig pfmConfig = parsePfmConfig(pullParser);
				pfmConfigs.put(pfmConfig.getPfm(), pfmConfig);
			}
			else
			{
				skipElement(pullParser);
			}
		}
		return new DeviceType (type,nextDownloadPeriod, nextDownloadUnit, pfmConfigs);
	}

	private IPfmConfig parsePfmConfig(XmlPullParser pullParser) throws XmlPullParserException, IOException
	{
		final Map<String, IPfmEndPoint> endPoints = new HashMap<String, IPfmEndPoint>();
		
		pullParser.require(XmlPullParser.START_TAG, null, IPfmConfig.CONFIG_TAG);

		// Attributes of this node
		final String pfm = pullParser.getAttributeValue(null, IPfmConfig.PFM_TAG);
		final String pfmReadable = pullParser.getAttributeValue(null, IPfmConfig.PFM_READABLE_TAG);
		// Boolean.valueOf gives true only for "true" in any letter case; a missing or different
		// value gives false.
		final boolean hushpuppyAllowed = Boolean.valueOf(pullParser.getAttributeValue (null, IPfmConfig.HUSHPUPPY_ALLOWED_TAG));

		while (pullParser.next() != XmlPullParser.END_TAG)
		{
			if (pullParser.getEventType() != XmlPullParser.START_TAG)
			{
				// move cursor to next available tag
				continue;
			}
			final String name = pullParser.getName();
			if (name.equals(IPfmEndPoint.END_POINT_TAG))	// End points for this config
			{
				final IPfmEndPoint endPoint = parseEndPoint(pullParser);
				endPoints.put(endPoint.getType(), endPoint);
			}
			else
			{
				skipElement(pullParser);
			}
		}
		return new PfmConfig (pfm, pfmReadable, hushpuppyAllowed, endPoints);
	}

	private IPfmEndPoint parseEndPoint(XmlPullParser pullParser) throws XmlPullParserException, IOException
	{
		pullParser.require(XmlPullParser.START_TAG, null, IPfmEndPoint.END_POINT_TAG);

		// Attributes of this node
		final String type = pullParser.getAttributeValue(null, IPfmEndPoint.TYPE_ATTR);
		final String urlStr = pullParser.getAttributeValue(null, IPfmEndPoint.URL_ATTR);
		// For an empty end_point, this lands on its end tag, so the caller's next call moves on to
		// the following sibling. Non-whitespace text inside end_point makes nextTag throw.
		pullParser.nextTag();

		IPfmEndPoint endPoint = new PfmEndPointImpl(type, new URL(urlStr));
		return endPoint;
	}

	/**
	 * Requires the cursor to be on a start tag, otherwise it throws IllegalStateException. Depth
	 * example: on <a> depth is 1, <b> makes 2, </b> makes 1, and </a> makes 0. So it stops on the
	 * skipped element's own end tag however deep the nesting goes. Text and other events leave the
	 * depth unchanged.
	 */
	private void skipElement(final XmlPullParser pullParser) throws XmlPullParserException, IOException
	{
        if (pullParser.getEventType() != XmlPullParser.START_TAG)
		{
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0)
		{
            switch (pullParser.next())
			{
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
