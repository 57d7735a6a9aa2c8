package com.amazon.audible.sdk.metadata.network;

import com.amazon.audible.sdk.hushpuppy.domain.TransferDownloadRequestDescBuilder;
import com.amazon.audible.sdk.util.AAPStringUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.BaseTransfer;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.net.transfer.TransferService;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Transfer that downloads the product JSON for the given asins into a local file.
 * It also contains a nested builder for creating the transfer.
 */
public class GetProductsByAsinsTransfer extends BaseTransfer {
  /**
   * Lists of up to 50 ASINs are accepted; 51 or more make the constructor throw. An empty list
   * passes and yields an empty asins query value.
   */
  public static final int MAX_ASINS = 50;
  private static final String THREAD_NAME = "GetProductByAsinTransferThread";
  private static final String CATALOG_PATH = "/catalog/products";

  private final List<String> asins;
  private final URI endpoint;
  private final int priority;

  // Parameters to add to the query
  public static final String[] RESPONSE_GROUPS = {response_groups.product_attrs.name(),
      response_groups.contributors.name()};
  /**
   * The Builder uses LOW_PRIORITY unless setHighPriority is called. Both values are passed
   * unchanged to the download request.
   */
  public static final int HIGH_PRIORITY = 150;
  public static final int LOW_PRIORITY = 1650;

  /**
   * Constructor.
   *
   * @param asins List of ASINs to retrieve product info for.
   * @param executor Executor for running the network transfer.
   * @throws IllegalArgumentException If asins is null or has more than {@value MAX_ASINS} elements,
   *          or if endpoint is null.
   */
  private GetProductsByAsinsTransfer(
      final TransferService transferService, final List<String> asins,
      final URI endpoint,
      final CompletionCallback callback, final Executor executor,
      final int priority)
            throws IllegalArgumentException {
    super(transferService, callback, executor, THREAD_NAME);

    if (asins == null) {
      throw new IllegalArgumentException("ASINs cannot be null.");
    }

    if (asins.size() > MAX_ASINS) {
      throw new IllegalArgumentException(
          "ASINs must be less than " + MAX_ASINS + " elements.");
    }
    if (endpoint == null) {
      throw new IllegalArgumentException("endpoint cannot be null.");
    }

    this.asins = asins;
    this.endpoint = endpoint;
    this.priority = priority;
  }

  /**
   * Returns at once. The URI, local file and request are built and submitted on the executor
   * thread.
   */
  public void start() {
    executor.execute(
        () -> {
          // One UUID names both the local file and the deduplication key. Each start() call
          // therefore gets its own file and key, so a second call issues a second download.
          final UUID uuid = UUID.randomUUID();
          final String idLVPath = AudibleSdkUtil.getLocalVarDirectory();
          final String localPath = idLVPath + "/" + uuid.toString() + ".json";
          final URI uri =
              URI.create(
                  this.endpoint.toString() + CATALOG_PATH + "?asins=" + AAPStringUtils
                      .join(this.asins, ",")
                      + "&response_groups=" + AAPStringUtils.join(RESPONSE_GROUPS, ","));

          final TransferDownloadRequestDescBuilder builder =
              new TransferDownloadRequestDescBuilder(uri.toString(), localPath);

          builder.setPriority(this.priority);
          builder.setDeduplicationKey(uuid.toString());
          builder.setExcludedTransports(Collections.emptyList());

          // This transfer is registered as its own listener, so completion is reported through
          // BaseTransfer.
          this.startTransfer(builder.setTransferListener(this).build());
        });
  }

  /**
   * Builder class for {@link GetProductsByAsinsTransfer}.
   */
  public static class Builder extends BaseTransfer.Builder {
    private final List<String> asins;
    private int priority;

    /**
     * Constructor.
     *
     * @param transferService Amazon TransferService implementation.
     * @param asins List of ASINs to retrieve product info for, cannot exceed
     *          {@value #MAX_ASINS} entries.
     * @param endpoint Base URL endpoint where to request products.
     */
    public Builder(final TransferService transferService,
        final List<String> asins, final URI endpoint) {
      super(transferService, endpoint);
      this.asins = asins;
      this.priority = LOW_PRIORITY;
    }

    /**
     * There is no setter back to LOW_PRIORITY; a new Builder is needed.
     */
    public void setHighPriority() {
      this.priority = HIGH_PRIORITY;
    }

    @Override
    public GetProductsByAsinsTransfer build() {
      try {
        // Invalid arguments are logged and turned into a null return rather than an exception, so
        // callers must null-check.
        return new GetProductsByAsinsTransfer(this.service, this.asins, this.uri, this.callback,
            this.executor, this.priority);
      } catch (final IllegalArgumentException ex) {
        LOG.error("Unable to build GetProductsByAsinsTransfer: ", ex);
      }

      return null;
    }
  }

  // Response groups that can be requested from the catalog
  public enum response_groups {
    /**
     * Constant names are sent verbatim through name(), so renaming one changes the query string.
     */
    reviews, product_desc, product_attrs, sku, media, contributors, rating, member_giving_invites,
    review_attrs, product_extended_attrs, ae_details, category_ladders, sample
  }

  /**
   * Log member initialization.
   */
  private static final Log LOG = Log.getLogger(GetProductsByAsinsTransfer.class.getName());
}
