package com.amazon.audible.sdk.metadata.model;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An implementation of the product.
 */
public class ProductImpl implements Product
{
    private static final Log LOG = Log.getLogger(ProductImpl.class.getName());

    // constants
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final String asin;
    private final String title;
    private final String sku;
    private final List<String> authors;
    private final List<String> narrators;
    private final String publisherName;
    private final String publisherSummary;
    private final String audibleEditorsSummary;
    private final List<String> editorialReviews;
    private final String contentType;
    private final String contentDeliveryType;
    private final String formatType;
    private final Date releaseDate;
    private final URI sampleUrl;
    private final Long runtimeLengthMin;
    private final Set<String> availableCodecs;
    private final Map<String, String> copyright;
    private final boolean adultProduct;

    /**
     * Constructor which parses the json content to fields of the product.
     *
     * @param json
     *            the json content
     */
    public ProductImpl(final JSONObject json)
    {
        this.asin = getString(json, "asin");
        // The "title" key is never read, so products parsed from JSON always have an empty title,
        // and that empty title takes part in equals and hashCode.
        this.title = "";
        this.sku = getString(json, "sku");
        this.contentType = getString(json, "content_type");
        this.contentDeliveryType = getString(json, "content_delivery_type");
        this.formatType = getString(json, "format_type");
        // json-simple parses whole numbers as Long, so the cast holds for integer values. A
        // missing or JSON-null key becomes -1, whereas products from the builder leave it null
        // unless set.
        this.runtimeLengthMin = (Long) (json.get("runtime_length_min") == null ? -1L : json
                .get("runtime_length_min"));
        this.audibleEditorsSummary = getString(json, "audible_editors_summary");
        this.publisherSummary = getString(json, "publisher_summary");
        this.publisherName = getString(json, "publisher_name");
        this.releaseDate = parseReleaseDate(getString(json, "release_date"));
        this.sampleUrl = parseSampleUrl(getString(json, "sample_url"));
        this.authors = parseNames((JSONArray) json.get("authors"));
        this.narrators = parseNames((JSONArray) json.get("narrators"));
        this.editorialReviews = parseStringList((JSONArray) json.get("editorial_reviews"));
        this.availableCodecs = parseAvailableCodecs((JSONArray) json.get("available_codecs"));
        this.copyright = parseCopyright(json);
        // Unboxes a Boolean; a missing or JSON-null key means false.
        this.adultProduct = (boolean) (json.get("is_adult_product") == null ? false : json
                .get("is_adult_product"));
    }

    /**
     * Constructor serves as the simple builder of the product.
     *
     * @param builder
     *            the builder to construct the product
     */
    protected ProductImpl(final Builder builder)
    {
        // The product keeps the builder's collections rather than copies, so anything added to the
        // builder after build() also shows up in products already built from it.
        this.asin = builder.asin;
        // A null title and a null sample URL become "" and an empty URI, matching what the JSON
        // constructor yields when those keys are absent. The other fields may stay null.
        this.title = builder.title == null ? "" : builder.title;
        this.sku = builder.sku;
        this.authors = builder.authors;
        this.narrators = builder.narrators;
        this.publisherName = builder.publisherName;
        this.publisherSummary = builder.publisherSummary;
        this.audibleEditorsSummary = builder.audibleEditorsSummary;
        this.editorialReviews = builder.editorialReviews;
        this.contentType = builder.contentType;
        this.contentDeliveryType = builder.contentDeliveryType;
        this.formatType = builder.formatType;
        this.releaseDate = builder.releaseDate;
        this.sampleUrl = builder.sampleUrl == null ? URI.create("") : builder.sampleUrl;
        this.runtimeLengthMin = builder.runtimeLengthMin;
        this.availableCodecs = builder.availableCodecs;
        this.copyright = builder.copyright;
        this.adultProduct = builder.adultProduct;
    }

    /**
     * Simple builder that handles setting the various fields of the product.
     */
    public static class Builder
    {
        private String asin;
        private String title;
        private String sku;
        private final List<String> authors;
        private final List<String> narrators;
        private String publisherName;
        private String publisherSummary;
        private String audibleEditorsSummary;
        private final List<String> editorialReviews;
        private String contentType;
        private String contentDeliveryType;
        private String formatType;
        private Date releaseDate;
        private URI sampleUrl;
        private Long runtimeLengthMin;
        private final Set<String> availableCodecs;
        private final Map<String, String> copyright;
        private boolean adultProduct;

        /**
         * Constructor for the builder.
         */
        public Builder()
        {
            // Each builder starts with its own empty collections. The add and put methods append,
            // so calling addAuthors twice accumulates both lists rather than replacing the first.
            this.authors = new ArrayList<String>();
            this.narrators = new ArrayList<String>();
            this.editorialReviews = new ArrayList<String>();
            this.availableCodecs = new HashSet<String>();
            this.copyright = new HashMap<String, String>();
        }

        /**
         * Sets the asin for the product.
         *
         * @param asin
         *            the asin
         * @return the builder
         */
        public final Builder setAsin(final String asin)
        {
            this.asin = asin;
            return this;
        }

        /**
         * Sets the title of the product.
         *
         * @param title
         *            the title
         * @return the builder
         */
        public final Builder setTitle(final String title)
        {
            this.title = title;
            return this;
        }

        /**
         * Sets the SKU of the product.
         *
         * @param sku
         *            the sku
         * @return the builder
         */
        public final Builder setSku(final String sku)
        {
            this.sku = sku;
            return this;
        }

        /**
         * Sets the list of author names for the product.
         *
         * @param authors
         *            the author names
         * @return the builder
         */
        public final Builder addAuthors(final List<String> authors)
        {
            if (authors != null)
            {
                this.authors.addAll(authors);
            }
            return this;
        }

        /**
         * Sets the list of narrator names for the product.
         *
         * @param narrators
         *            the narrator names
         * @return the builder
         */
        public final Builder addNarrators(final List<String> narrators)
        {
            if (narrators != null)
            {
                this.narrators.addAll(narrators);
            }
            return this;
        }

        /**
         * Sets the name of the publisher for the product.
         *
         * @param publisherName
         *            the publisher name
         * @return the builder
         */
        public final Builder setPublisherName(final String publisherName)
        {
            this.publisherName = publisherName;
            return this;
        }

        /**
         * Sets the summary of the publisher for the product.
         *
         * @param publisherSummary
         *            the publisher's summary
         * @return the builder
         */
        public final Builder setPublisherSummary(final String publisherSummary)
        {
            this.publisherSummary = publisherSummary;
            return this;
        }

        /**
         * Sets the Audible editor's summary of the product.
         *
         * @param audibleEditorsSummary
         *            the audible editor's summary
         * @return the builder
         */
        public final Builder setAudibleEditorsSummary(final String audibleEditorsSummary)
        {
            this.audibleEditorsSummary = audibleEditorsSummary;
            return this;
        }

        /**
         * Sets the list of editorial reviews for the product.
         *
         * @param editorialReviews
         *            the list of reviews
         * @return the builder
         */
        public final Builder addEditorialReviews(final List<String> editorialReviews)
        {
            if (editorialReviews != null)
            {
                this.editorialReviews.addAll(editorialReviews);
            }
            return this;
        }

        /**
         * Sets the product's content type.
         *
         * @param contentType
         *            the type of the content
         * @return the builder
         */
        public final Builder setContentType(final String contentType)
        {
            this.contentType = contentType;
            return this;
        }

        /**
         * Sets the product's content delivery type.
         *
         * @param contentDeliveryType
         *            the type of the content delivery
         * @return the builder
         */
        public final Builder setContentDeliveryType(final String contentDeliveryType)
        {
            this.contentDeliveryType = contentDeliveryType;
            return this;
        }

        /**
         * Sets the format to the product's contents.
         *
         * @param formatType
         *            the type of the format
         * @return the builder
         */
        public final Builder setFormatType(final String formatType)
        {
            this.formatType = formatType;
            return this;
        }

        /**
         * Sets the release date for the product.
         *
         * @param releaseDate
         *            the date of the release
         * @return the builder
         */
        public final Builder setReleaseDate(final Date releaseDate)
        {
            this.releaseDate = releaseDate;
            return this;
        }

        /**
         * Sets the url for the sample clip associated with the product.
         *
         * @param sampleUrl
         *            the url of a sample
         * @return the builder
         */
        public final Builder setSampleUrl(final URI sampleUrl)
        {
            this.sampleUrl = sampleUrl;
            return this;
        }

        /**
         * Sets the length of the products contents.
         *
         * @param runtimeLengthMin
         *            the length of the contents in minutes
         * @return the builder
         */
        public final Builder setRuntimeLengthMin(final Long runtimeLengthMin)
        {
            this.runtimeLengthMin = runtimeLengthMin;
            return this;
        }

        /**
         * Sets the codecs available for the product.
         *
         * @param availableCodecs
         *            the available codecs for the product
         * @return the builder
         */
        public final Builder addAvailableCodecs(final Set<String> availableCodecs)
        {
            if (availableCodecs != null)
            {
                // Set semantics drop codecs that repeat across calls.
                this.availableCodecs.addAll(availableCodecs);
            }
            return this;
        }

        /**
         * Sets the copyright data for the product.
         *
         * @param copyright
         *            The copyright entries for the product
         * @return the builder
         */
        public final Builder putCopyright(final Map<String, String> copyright)
        {
            if (copyright != null)
            {
                // Later maps overwrite earlier entries with the same key.
                this.copyright.putAll(copyright);
            }
            return this;
        }

        /**
         * Sets the adult product flag for the product.
         *
         * @param adultProduct
         *            The adult product flag for the product
         * @return the builder
         */
        public final Builder setAdultProduct(final boolean adultProduct)
        {
            this.adultProduct = adultProduct;
            return this;
        }

        /**
         * Builds the product based on the data set within the builder properties.
         *
         * @return the new instance of the product
         */
        public Product build()
        {
            // Each call makes a new product, but all products from one builder share its
            // collections.
            return new ProductImpl(this);
        }
    }

    // =============================================================
    // Getters
    // =============================================================

    @Override
    public final String getAsin()
    {
        return this.asin;
    }

    @Override
    public Map<String, String> getCopyright()
    {
        // Returned as the stored map, not wrapped, unlike the list and set getters. Changes made
        // through it change this product and its equals and hashCode.
        return this.copyright;
    }

    @Override
    public final String getTitle()
    {
        return this.title;
    }

    @Override
    public final String getSku()
    {
        return this.sku;
    }

    @Override
    public final List<String> getAuthors()
    {
        // A read-only view over the stored list. It still reflects later additions made through
        // the builder that built this product.
        return Collections.unmodifiableList(this.authors);
    }

    @Override
    public final List<String> getNarrators()
    {
        return Collections.unmodifiableList(this.narrators);
    }

    @Override
    public final String getPublisherName()
    {
        return this.publisherName;
    }

    @Override
    public final String getPublisherSummary()
    {
        return this.publisherSummary;
    }

    @Override
    public final String getAudibleEditorsSummary()
    {
        return this.audibleEditorsSummary;
    }

    @Override
    public final List<String> getEditorialReviews()
    {
        return Collections.unmodifiableList(this.editorialReviews);
    }

    @Override
    public final String getContentType()
    {
        return this.contentType;
    }

    @Override
    public final String getContentDeliveryType()
    {
        return this.contentDeliveryType;
    }

    @Override
    public final Date getReleaseDate()
    {
        return this.releaseDate;
    }

    @Override
    public final URI getSampleUrl()
    {
        return this.sampleUrl;
    }

    @Override
    public final Long getRuntimeLengthMin()
    {
        return this.runtimeLengthMin;
    }

    @Override
    public final String getFormatType()
    {
        return this.formatType;
    }

    @Override
    public final Set<String> getAvailableCodecs()
    {
        return Collections.unmodifiableSet(this.availableCodecs);
    }

    @Override
    public final boolean isAdultProduct()
    {
        return this.adultProduct;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Exact class comparison, so a subclass instance never equals a ProductImpl even when all
        // fields match.
        if (o == null || this.getClass() != o.getClass())
        {
            return false;
        }

        final ProductImpl product = (ProductImpl) o;

        // Every field takes part. List comparison is order-sensitive, so the same authors in
        // another order make two products unequal.
        if (this.adultProduct != product.adultProduct)
        {
            return false;
        }
        if (this.asin != null ? !this.asin.equals(product.asin) : product.asin != null)
        {
            return false;
        }
        if (this.title != null ? !this.title.equals(product.title) : product.title != null)
        {
            return false;
        }
        if (this.sku != null ? !this.sku.equals(product.sku) : product.sku != null)
        {
            return false;
        }
        if (this.authors != null ? !this.authors.equals(product.authors) : product.authors != null)
        {
            return false;
        }
        if (this.narrators != null ? !this.narrators.equals(product.narrators) : product.narrators != null)
        {
            return false;
        }
        if (this.publisherName != null ? !this.publisherName.equals(product.publisherName) : product.publisherName != null)
        {
            return false;
        }
        if (this.publisherSummary != null ? !this.publisherSummary.equals(product.publisherSummary) : product.publisherSummary != null)
        {
            return false;
        }
        if (this.audibleEditorsSummary != null ? !this.audibleEditorsSummary.equals(product.audibleEditorsSummary)
                : product.audibleEditorsSummary != null)
        {
            return false;
        }
        if (this.editorialReviews != null ? !this.editorialReviews.equals(product.editorialReviews) : product.editorialReviews != null)
        {
            return false;
        }
        if (this.contentType != null ? !this.contentType.equals(product.contentType) : product.contentType != null)
        {
            return false;
        }
        if (this.contentDeliveryType != null ? !this.contentDeliveryType.equals(product.contentDeliveryType)
                : product.contentDeliveryType != null)
        {
            return false;
        }
        if (this.formatType != null ? !this.formatType.equals(product.formatType) : product.formatType != null)
        {
            return false;
        }
        if (this.releaseDate != null ? !this.releaseDate.equals(product.releaseDate) : product.releaseDate != null)
        {
            return false;
        }
        if (this.sampleUrl != null ? !this.sampleUrl.equals(product.sampleUrl) : product.sampleUrl != null)
        {
            return false;
        }
        if (this.runtimeLengthMin != null ? !this.runtimeLengthMin.equals(product.runtimeLengthMin) : product.runtimeLengthMin != null)
        {
            return false;
        }
        if (this.availableCodecs != null ? !this.availableCodecs.equals(product.availableCodecs) : product.availableCodecs != null)
        {
            return false;
        }
        return this.copyright != null ? this.copyright.equals(product.copyright) : product.copyright == null;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal products hash alike. Any field added to equals
        // must be added here too.
        int result = this.asin != null ? this.asin.hashCode() : 0;
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.sku != null ? this.sku.hashCode() : 0);
        result = 31 * result + (this.authors != null ? this.authors.hashCode() : 0);
        result = 31 * result + (this.narrators != null ? this.narrators.hashCode() : 0);
        result = 31 * result + (this.publisherName != null ? this.publisherName.hashCode() : 0);
        result = 31 * result + (this.publisherSummary != null ? this.publisherSummary.hashCode() : 0);
        result = 31 * result + (this.audibleEditorsSummary != null ? this.audibleEditorsSummary.hashCode() : 0);
        result = 31 * result + (this.editorialReviews != null ? this.editorialReviews.hashCode() : 0);
        result = 31 * result + (this.contentType != null ? this.contentType.hashCode() : 0);
        result = 31 * result + (this.contentDeliveryType != null ? this.contentDeliveryType.hashCode() : 0);
        result = 31 * result + (this.formatType != null ? this.formatType.hashCode() : 0);
        result = 31 * result + (this.releaseDate != null ? this.releaseDate.hashCode() : 0);
        result = 31 * result + (this.sampleUrl != null ? this.sampleUrl.hashCode() : 0);
        result = 31 * result + (this.runtimeLengthMin != null ? this.runtimeLengthMin.hashCode() : 0);
        result = 31 * result + (this.availableCodecs != null ? this.availableCodecs.hashCode() : 0);
        result = 31 * result + (this.copyright != null ? this.copyright.hashCode() : 0);
        result = 31 * result + (this.adultProduct ? 1 : 0);
        return result;
    }

    // --------------------------------
    // Private parsing
    // --------------------------------

    /**
     * Gets the available codecs, translated from the codec names in the json.
     *
     * @param availableCodecs
     *            the available codecs json array
     * @return the available codecs
     */
    private Set<String> parseAvailableCodecs(final JSONArray availableCodecs)
    {
        if (availableCodecs == null)
        {
            // Immutable empty set; the getter wraps it regardless.
            return Collections.emptySet();
        }

        final Set<String> codecNamesSet = new HashSet<String>(availableCodecs.size());
        for (int i = 0; i < availableCodecs.size(); i++)
        {
            final JSONObject jsonObject = (JSONObject) availableCodecs.get(i);
            if (jsonObject != null)
            {
                final String codecName = getString(jsonObject, "name");
                if (!StringUtils.isNullOrEmpty(codecName))
                {
                    String translatedCodec = null;

                    // Names match case-insensitively and in both spellings, with or without the
                    // underscore after "aax". Several names map to one value, so "aax22" and
                    // "AAX_22_64" together give a single entry. Unrecognised names are dropped.
                    if (codecName.equalsIgnoreCase("aax22_32")
                            || (codecName.equalsIgnoreCase("aax_22_32")))
                    {
                        translatedCodec = "LC_32_22050_mono";
                    }
                    else if (codecName.equalsIgnoreCase("aax22")
                            || (codecName.equalsIgnoreCase("aax_22"))
                            || (codecName.equalsIgnoreCase("aax_22_64")))
                    {
                        translatedCodec = "LC_64_22050_stereo";
                    }
                    else if (codecName.equalsIgnoreCase("aax44_64")
                            || (codecName.equalsIgnoreCase("aax_44_64")))
                    {
                        translatedCodec = "LC_64_44100_stereo";
                    }
                    else if ((codecName.equalsIgnoreCase("aax44"))
                            || (codecName.equalsIgnoreCase("aax_44"))
                            || (codecName.equalsIgnoreCase("aax_44_128")))
                    {
                        translatedCodec = "LC_128_44100_stereo";
                    }

                    if (!StringUtils.isNullOrEmpty(translatedCodec))
                    {
                        codecNamesSet.add(translatedCodec);
                    }
                }
            }
        }
        return codecNamesSet;
    }

    /**
     * Gets a string list.
     *
     * @param stringArray
     *            The json array to extract a list of strings
     * @return The string list
     */
    private List<String> parseStringList(final JSONArray stringArray)
    {
        if (stringArray == null)
        {
            // Immutable empty list; parseNames instead always returns a new ArrayList. The getter
            // wraps both, so callers see the same read-only view either way.
            return Collections.emptyList();
        }

        final List<String> nameList = new ArrayList<String>(stringArray.size());
        for (int i = 0; i < stringArray.size(); i++)
        {
            // JSON nulls and empty strings are both skipped, so the list holds only non-empty
            // entries. Non-string elements fail the cast.
            final String name = stringArray.get(i) == null ? "" : (String) stringArray.get(i);
            if (!StringUtils.isNullOrEmpty(name))
            {
                nameList.add(name);
            }
        }
        return nameList;
    }

    /**
     * Gets a list of author or narrator names.
     *
     * @param nameArray
     *            The json array to extract a list of names
     * @return The name list
     */
    private List<String> parseNames(final JSONArray nameArray)
    {
        final List<String> nameList = new ArrayList<String>();
        if (nameArray != null)
        {
            for (int i = 0; i < nameArray.size(); i++)
            {
                // Each element must be an object whose "name" holds the name. Null elements and
                // blank names are dropped.
                final JSONObject jsonObject = (JSONObject) nameArray.get(i);
                if (jsonObject != null)
                {
                    final String name = getString(jsonObject, "name");
                    if (!StringUtils.isNullOrEmpty(name))
                    {
                        nameList.add(name);
                    }
                }
            }
        }
        return nameList;
    }

    /**
     * Gets the release date of a product.
     *
     * @param releaseDateAsString
     *            The release date as a string.
     * @return The date
     */
    private Date parseReleaseDate(final String releaseDateAsString)
    {
        // A missing or unparseable date falls back to the epoch, so products built from JSON never
        // hold a null release date; products from the builder may.
        Date date = new Date(0);
        if (!StringUtils.isNullOrEmpty(releaseDateAsString))
        {
            // A fresh formatter per call, since SimpleDateFormat holds parse state and must not be
            // shared across threads; Locale.US keeps the pattern independent of the device locale.
            final DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            try
            {
                // parse(String) reads only a leading match and is lenient by default, so
                // "2015-03-10T08:00" yields March 10 at local midnight and "2015-13-01" rolls over
                // to January 1, 2016.
                date = formatter.parse(releaseDateAsString);
            }
            catch (final ParseException e)
            {
                date = new Date(0);
            }
        }
        return date;
    }

    /**
     * Gets the URL for the sample clip.
     *
     * @param sampleUrlAsString
     *            The sample url
     * @return The URI of the sample
     */
    private URI parseSampleUrl(final String sampleUrlAsString)
    {
        // An empty string yields an empty relative URI rather than null. URI.create throws
        // IllegalArgumentException on malformed text, and nothing here catches it, so the
        // constructor fails for such input.
        return StringUtils.isNullOrEmpty(sampleUrlAsString) ? URI.create("") : URI.create(sampleUrlAsString);
    }

    /**
     * Gets the copyright data.
     *
     * @param json
     *            The json containing the copyright data
     * @return The copyright map
     */
    private Map<String, String> parseCopyright(final JSONObject json)
    {
        final Map<String, String> copyrightMap = new HashMap<String, String>();
        try
        {
            if (json.get("copyright") == null)
            {
                return copyrightMap;
            }

            final JSONObject copyrightData = ((JSONObject) json.get("copyright"));

            if (copyrightData != null)
            {
                for (final String key : (Set<String>) copyrightData.keySet())
                {
                    // Keys with null values are left out, so the map holds no null values.
                    if (copyrightData.get(key) != null)
                    {
                        copyrightMap.put(key, (String) copyrightData.get(key));
                    }
                }
            }
        }
        catch (final Exception e)
        {
            LOG.error("Error parsing copyright", e);
        }

        return copyrightMap;
    }

    /**
     * Gets a safe string value from a json object.
     *
     * @param json
     *            The json object
     * @param uri
     *            The key of the property
     * @return The string, or an empty string if the property is missing
     */
    private String getString(final JSONObject json, final String uri)
    {
        // Missing keys and JSON nulls both read as "", so string fields from the JSON constructor
        // are never null. A non-string value throws ClassCastException.
        return json.get(uri) == null ? "" : (String) json.get(uri);
    }
}
