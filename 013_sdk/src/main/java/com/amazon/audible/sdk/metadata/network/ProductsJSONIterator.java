package com.amazon.audible.sdk.metadata.network;

import com.amazon.audible.sdk.metadata.model.Product;
import com.amazon.audible.sdk.metadata.model.ProductImpl;
import com.amazon.ebook.pl.util.StringUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * JSONIterator specific to iterating over products JSON network response.
 */
public class ProductsJSONIterator implements Iterator {
  /**
   * index starts at -1, so this first advance examines element 0 and prefetches the first usable
   * product.
   */
  public ProductsJSONIterator(final JSONArray products) {
    this.products = products;
    this.advance();
  }

  /**
   *
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    // Relies on advance leaving index equal to size once no further product with an ASIN remains.
    return this.index < this.products.size();
  }

  /**
   * Return the next product.
   *
   * @return Next product in the iteration.
   * @throws NoSuchElementException If the iteration has no more elements.
   */
  public Product takeNextProduct() {
    if (!this.hasNext()) {
      throw new NoSuchElementException();
    }

    // Hands out the prefetched product, then prefetches the one after it.
    final Product temp = this.nextProduct;
    this.advance();

    return temp;
  }

  /**
   * Move forward to the next product with an asin, skipping null entries.
   */
  private void advance() {
    // We are going to jump index all over the place.
    this.index += 1;
    // Example: for [null, {asin ""}, {asin "B1"}] the loop skips 0 and 1 and stops with index 2
    // holding B1. With no match, i runs to size.
    int i = this.index;

    for (; i < this.products.size(); ++i) {
      this.index = i;
      final JSONObject nextJsonProduct = (JSONObject) products.get(i);
      if (nextJsonProduct == null) {
        continue;
      }

      final Product product = new ProductImpl(nextJsonProduct);
      // Entries whose ASIN is blank are skipped just like null entries.
      if (!StringUtils.isBlank(product.getAsin())) {
        this.nextProduct = product;
        break;
      }
    }
    // i is either the matching position or size, which ends iteration.
    this.index = i;
  }

  /**
   * @see java.util.Iterator#next()
   */
  @Override
  public Object next() {
    return this.takeNextProduct();
  }

  /**
   * Cached items from the JSON.
   */
  private final JSONArray products;
  /**
   * Iteration state.
   */
  private int index = -1;
  /**
   * Not cleared when iteration ends; hasNext guards every read.
   */
  private Product nextProduct;
}
