/*
 * Reads the JSON file at the given path with the json-simple parser this class extends, takes the
 * "products" array from its top-level object and wraps it in a ProductsJSONIterator. Each call to
 * productIterator reads and parses the whole file again. A missing file, a read or parse error, or
 * a missing "products" key is logged and gives null instead of an iterator. The parser is reset
 * after each call, so the same instance can be reused.
 */
package com.amazon.audible.sdk.metadata.network;

import com.amazon.audible.sdk.metadata.model.Product;
import com.amazon.ebook.util.log.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implementation for parsing the products by asins JSON network response payload.
 */
public class ProductsByAsinsJSONParserImpl extends JSONParser
                                            implements ProductsByAsinsJSONParser {

  /**
   * The path is only stored here; the file is opened later, on each productIterator call.
   */
  public ProductsByAsinsJSONParserImpl (final Path path) {
    this.path = path;
  }

  /**
   * @see ProductsByAsinsJSONParser#productIterator()
   */
  @Override
  public Iterator<Product> productIterator() {
    Iterator<Product> iter = null;
    Reader reader = null;

    try {
      reader = new FileReader(this.path.toString());

      final JSONObject jsonObject = (JSONObject) this.parse(reader);
      final JSONArray array = (JSONArray) jsonObject.get(RESPONSE_PRODUCT_KEY);
      if (array != null) {
        iter = new ProductsJSONIterator(array);
      } else {
        LOG.error(String.format("No %s found in file %s", RESPONSE_PRODUCT_KEY, path.toString()));
      }
    } catch (final FileNotFoundException fnfex) {
      LOG.error(String.format("Unable to find file %s", path.toString()), fnfex);
    } catch (final IOException | ParseException ex) {
      LOG.error(String.format("Unable to parse file %s", path.toString()), ex);
    } finally {
      // Clears the parser's internal state, whether parsing succeeded or failed, so that the next
      // parse starts fresh.
      this.reset();

      if (reader != null) {
        try {
          reader.close();
        } catch (final IOException ex) {
          LOG.error(String.format("Failed to close reader for %s", path.toString()), ex);
        }
      }
    }

    // Null unless the file parsed and contained a "products" array, so callers must check for null
    // before iterating.
    return iter;
  }

  private final Path path;

  private static final String RESPONSE_PRODUCT_KEY = "products";

  /**
   * Log member.
   */
  private static final Log LOG = Log.getLogger(ProductsByAsinsJSONParserImpl.class.getName());
}
