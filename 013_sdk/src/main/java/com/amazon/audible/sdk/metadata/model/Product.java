package com.amazon.audible.sdk.metadata.model;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The product is a value object which holds the meta data associated with a product.
 */
public interface Product extends PersistentProduct
{
    /**
     * @return the map of copyright data
     */
    Map<String, String> getCopyright();

    /**
     * @return the title of the product
     */
    String getTitle();

    /**
     * @return the SKU of the product
     */
    String getSku();

    /**
     * @return the list of author names associated with the product
     */
    List<String> getAuthors();

    /**
     * @return the list of narrator names associated with the product
     */
    List<String> getNarrators();

    /**
     * @return the name of the product publisher
     */
    String getPublisherName();

    /**
     * @return the summary as provided by the publisher
     */
    String getPublisherSummary();

    /**
     * @return the summary as provided by an Audible Editor
     */
    String getAudibleEditorsSummary();

    /**
     * @return a list of editorial reviews for the product
     */
    List<String> getEditorialReviews();

    /**
     * @return the type of contents associated with the product
     */
    String getContentType();

    /**
     * @return the type of delivery
     */
    String getContentDeliveryType();

    /**
     * @return the date of product release
     */
    Date getReleaseDate();

    /**
     * @return the uri to retrieve the sample for the product
     */
    URI getSampleUrl();

    /**
     * @return the length of the product contents, in minutes
     */
    Long getRuntimeLengthMin();

    /**
     * @return the type of the format of contents
     */
    String getFormatType();

    /**
     * @return the flag for adult product
     */
    boolean isAdultProduct();
}
