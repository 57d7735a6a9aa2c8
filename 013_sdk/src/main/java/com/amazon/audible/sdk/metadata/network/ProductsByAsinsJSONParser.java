package com.amazon.audible.sdk.metadata.network;

import com.amazon.audible.sdk.metadata.model.Product;

import java.util.Iterator;

/**
 * API to process the products JSON payload returned from the products by asins network call.
 * The payload is a JSON object holding the products in a "products" array.
 */
public interface ProductsByAsinsJSONParser {

  /**
   * Return an Iterator for Products from the network response payload.
   *
   * @return Iterator over the Products.
   */
  Iterator<Product> productIterator();
}
