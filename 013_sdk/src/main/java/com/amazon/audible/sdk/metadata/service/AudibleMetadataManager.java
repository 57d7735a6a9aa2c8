/*
 * Fetches product metadata for lists of ASINs from a remote endpoint, stores it in a local
 * repository and copies runtime and credits into the matching catalog entries. A fetch starts a
 * transfer whose finished file is parsed into a product iterator and passed to a callback.
 * persistProducts splits ASINs into batches, fetches each one, and hands results to the executor,
 * which inserts them and reports completion once every batch has been counted. waitForProduct
 * reads the repository first, then fetches one ASIN at high priority and blocks for up to ten
 * seconds. One lock object serialises repository reads with inserts and their catalog updates.
 */
package com.amazon.audible.sdk.metadata.service;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;
import com.amazon.audible.sdk.metadata.model.Product;
import com.amazon.audible.sdk.metadata.network.GetProductsByAsinsTransfer;
import com.amazon.audible.sdk.metadata.network.ProductsByAsinsJSONParser;
import com.amazon.audible.sdk.metadata.network.ProductsByAsinsJSONParserImpl;
import com.amazon.audible.sdk.metadata.repository.AudibleMetadataRepoException;
import com.amazon.audible.sdk.metadata.repository.ProductMetadataRepository;
import com.amazon.audible.sdk.metadata.service.metrics.AudibleMetadataMetrics;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.BaseTransfer;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.lang.UUID;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.text.LString;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.CatalogTransaction;
import com.amazon.kindle.content.catalog.Credit;
import com.amazon.kindle.content.catalog.MutableEntry;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A facade allowing the application to get product metadata for audible assets
 */
public class AudibleMetadataManager {
    /**
     * A builder to build {@link AudibleMetadataManager}  objects
     */
    public static class Builder {
        private final TransferService transferService;
        private final CatalogService catalogService;
        private final ProductMetadataRepository productRepository;
        private final URI endpoint;
        /**
         * Optional; when it stays null the manager builds its own fixed thread pool.
         */
        protected Executor executor;
        private final AudibleCatalogUtils catalogUtils;
        private final AudibleMetadataMetrics metrics;

        /**
         * Only transferService, catalogService, endpoint and productRepository are null-checked at
         * build time; catalogUtils and metrics are stored as given.
         */
        public Builder(TransferService transferService, CatalogService catalogService, URI endpoint, ProductMetadataRepository productRepository, AudibleCatalogUtils catalogUtils, AudibleMetadataMetrics metrics) {
            this.transferService = transferService;
            this.catalogService = catalogService;
            this.endpoint = endpoint;
            this.productRepository = productRepository;
            this.catalogUtils = catalogUtils;
            this.metrics = metrics;
        }

        /**
         * Returns this builder so calls can be chained before build().
         */
        public Builder setExecutor(Executor val) {
            this.executor = val;
            return this;
        }

        /**
         * @throws IllegalArgumentException when {@link AudibleMetadataManager}.Builder is missing a required non-null parameter.
         */
        public AudibleMetadataManager build() {
            // The constructor's IllegalArgumentException for a missing required argument is logged
            // here and rethrown unchanged to the caller.
            try {
                return new AudibleMetadataManager(this.transferService, this.catalogService, this.endpoint, this.productRepository, this.executor, this.catalogUtils, this.metrics);
            }catch (IllegalArgumentException exception) {
                LOG.error("Unable to build AudibleMetadataManager: ", exception);
                throw exception;
            }
        }
    }

    /**
     * Notified once all batches of requested products have been processed.
     */
    public interface PersistCallback {
        /**
         * Called once, from an executor thread when batches were fetched, or directly on the
         * calling thread when the ASIN list is empty.
         */
        void onComplete();
    }
    
    /**
     * Callback to receive the result of a call to get the product metadata<br>
     * A <b>null</b> indicates a failure
     */
    public interface ProductCallback {
        /**
         * Receives the first product parsed from the response, or null when the transfer failed or
         * returned no products.
         */
        void onComplete(Product product);
    }

    /**
     * Receives an iterator over one batch's parsed products, or null when that batch's transfer
     * failed.
     */
    public interface ProductsCallback {
        void onComplete(Iterator<Product> products);
    }

    /**
     * Order is preference order: selectPreferredDownloadFormat returns the earliest entry the
     * product offers.
     */
    private static final String[] downloadFormats = new String[] { "LC_32_22050_mono", "LC_64_22050_stereo",
        "LC_64_44100_stereo", "LC_128_44100_stereo" };

    /**
     * Each batch's products are stored and linked to the catalog entry whose UUID catalogUUIDs
     * maps to their ASIN; the callback fires after all batches finish, whether or not they
     * succeeded.
     */
    public void persistProducts(List<String> asins, Map<String, UUID> catalogUUIDs, PersistCallback callback) {
        // Without this early return no batch would ever run and the callback would never be
        // called.
        if(asins.size() == 0) {
            callback.onComplete();
            return;
        }
        //partition a list of asins into batches of defaultBatchSize
        Stream<List<String>> batchStream = partition(asins, defaultBatchSize);

        int totalCount = asins.size();
        // Shared by all batch tasks; each adds its full batch size even when its fetch failed, so
        // 25 ASINs complete when 10 + 10 + 5 reaches 25.
        AtomicInteger progress = new AtomicInteger(0);
        //execute metadata retrieval on each batch
        batchStream.forEach( asinBatch -> {
            //count of items in this batch
            int batchCount = asinBatch.size();
            //fetch metadata for this batch of asins
            fetchProductsByAsins(asinBatch, (Iterator<Product> products)->{
                //run in background on the thread pool
                executor.execute(() -> {
                    //to avoid iterating twice each list has a capacity of a batch
                    ArrayList<Product> productsBatch = new ArrayList<>(batchCount);
                    ArrayList<UUID> catalogUUIDsBatch = new ArrayList<>(batchCount);
                    //a null iterator means the batch failed to load
                    while (products != null && products.hasNext()) {
                        Product p = products.next();
                        productsBatch.add(p);
                        // An ASIN missing from the map yields a null UUID, so updateCatalogEntry
                        // skips that product after it is stored in the repository.
                        catalogUUIDsBatch.add(catalogUUIDs.get(p.getAsin()));
                    }
                    // Runs even for a failed batch, with two empty arrays, so that batch still
                    // reaches the progress count below.
                    insertProducts(
                            productsBatch.toArray(new Product[productsBatch.size()]),
                            catalogUUIDsBatch.toArray(new UUID[catalogUUIDsBatch.size()]));

                    //are we done?
                    if(totalCount == progress.addAndGet(batchCount)) {
                        // Only the task whose addition brings progress exactly to totalCount calls
                        // this, so it runs once.
                        callback.onComplete();
                    }
                });
            } , false);
        });

    }

    /**
     * Picks the first of downloadFormats that the product offers, ignoring case.
     * If none of them is offered, the product's first format is returned.
     * Returns null if the product is null or has no formats.
     */
    public String selectPreferredDownloadFormat(PersistentProduct product) {
        // Null and empty inputs are logged and recorded in metrics before null is returned.
        if (product == null) {
            LOG.error("selectPreferredDownloadFormat product is null");
            metrics.recordPreferredFormatProductNull();
            return null;
        }
        if (product.getAvailableCodecs().isEmpty()) {
            LOG.error("selectPreferredDownloadFormat getFormats() is empty.");
            metrics.recordEmptyFormatList(product.getAsin());
            return null;
        }
        // Matching ignores case but returns the entry from downloadFormats, so its casing may
        // differ from the product's; if none matches, the product's first codec is returned as-is.
        for (final String format : downloadFormats) {
            if (product.getAvailableCodecs().stream().anyMatch(format::equalsIgnoreCase)) {
                return format;
            }
        }
        // none of the preferred formats is offered, fall back to the first one
        return product.getAvailableCodecs().iterator().next();
    }

    /**
     * Returns the stored product when the repository has it, otherwise fetches it and waits;
     * returns null on fetch failure, on timeout, or when interrupted before the result arrives.
     */
    public PersistentProduct waitForProduct(String asin) {
        try {
            // Holding the lock keeps this read from overlapping an insert and its catalog update
            // in insertProducts.
            synchronized (lock) {
                PersistentProduct product = productRepository.findByAsin(asin);
                if (product != null) {
                    metrics.recordMetadataFromCache(asin);
                    return product;
                } else {
                    LOG.error("Product is not available in local audiblemetadata database");
                    metrics.recordMetadataNotCached(asin);
                }
            }
        } catch (AudibleMetadataRepoException exception) {
            LOG.error("Exception when reading from AudibleMetadata Database.");
            metrics.recordDbReadException(asin);
        }

        // Start time for the retrieval-time metric, which is recorded only when the product is
        // persisted.
        final long startTime = System.currentTimeMillis();

        LOG.debug("Attempting to fetch product metadata from audible api asynchronously");
        final AtomicReference<Product> result = new AtomicReference<>();
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        // High priority is requested because the caller is blocked waiting; the callback runs on
        // the transfer's thread.
        getProductMetadata(asin, new ProductCallback() {
            @Override
            public void onComplete(Product product) {
                if (product != null) {
                    CatalogItem catalogItem = catalogUtils.findAudibleItemByCdeKey(product.getAsin());
                    if (catalogItem != null) {
                        // Stored and linked to the catalog item found by ASIN; if no item is found
                        // the product is still returned but not persisted.
                        insertProducts(new Product[]{product}, new UUID[]{catalogItem.getUUID()});
                        metrics.recordRetrievalTime(product.getAsin(), System.currentTimeMillis() - startTime);
                    } else {
                        LOG.error("Could not persist product because catalogItem was null!");
                        metrics.recordCannotPersistNullItem(product.getAsin());
                    }
                    // Set for any non-null product, so the caller gets it even when persisting was
                    // skipped.
                    result.set(product);
                } else {
                    LOG.error("Could not persist product because product object was null");
                    metrics.recordCannotPersistNullProduct(asin);
                }
                countDownLatch.countDown();
            }
        }, true);

        try {
            // Waits at most 10 seconds; a callback finishing later still persists the product, but
            // null is returned here.
            countDownLatch.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException exception) {
            LOG.error("waitForProduct getProductMetadata interrupted", exception);
        }

        // Empty on timeout, failure or interruption, which gives the null result.
        return result.get();
    }

    /**
     * The builder's callback turns the transfer outcome into a ProductsCallback call: parsed
     * iterator on success, null on failure.
     */
    private void fetchProductsByAsins(List<String> asins, ProductsCallback callback, boolean setPriority) {
        GetProductsByAsinsTransfer.Builder builder = (GetProductsByAsinsTransfer.Builder) new GetProductsByAsinsTransfer.Builder(transferService, asins, endpoint).setExecutor(executor);
        // Used by waitForProduct's single-ASIN fetch; batch persistence passes false.
        if(setPriority)
        {
            builder.setHighPriority();
        }
        builder.setCallback(new BaseTransfer.CompletionCallback() {
            @Override
            public void onTransferFinished(TransferStatus status, Transfer transfer) {
                // The response is read from the file the transfer wrote at its path.
                ProductsByAsinsJSONParser parser = new ProductsByAsinsJSONParserImpl(Paths.get(transfer.getPath()));
                Iterator<Product> iterator = parser.productIterator();
                callback.onComplete(iterator);
            }

            @Override
            public void onTransferFailed(TransferStatus status, Transfer transfer) {

                // Guards against a null transfer so a failure report without one still reaches the
                // callback.
                LOG.error(String.format("Failed to load product metadata - %s", transfer != null ? transfer.getErrorMessage() : null));
                // Called before metrics are recorded so waiting callers are released first.
                callback.onComplete(null);

                // A load error is recorded only when the transfer's client data parses and carries
                // a non-empty CDE key.
                if(transfer != null) {
                    String json = transfer.getClientData();
                    if(!StringUtils.isNullOrEmpty(json)) {
                        TransferClientData clientData = TransferClientData.parse(json);
                        if(clientData != null && !StringUtils.isNullOrEmpty(clientData.getCdeKey())) {
                            metrics.recordLoadError(clientData.getCdeKey(), transfer.getErrorCode());
                        }
                    }
                }
            }
        });
        // If build returns null no transfer starts, and the callback is not invoked.
        GetProductsByAsinsTransfer transfer = builder.build();
        if(transfer != null) {
            transfer.start();
        }
    }

    /**
     * Fetches a one-element list and passes the first product on; any further products are
     * ignored.
     */
    private void getProductMetadata(String asin, ProductCallback callback, boolean setPriority) {
        fetchProductsByAsins(Collections.singletonList(asin), products -> {
            //a null iterator means the transfer failed
            if (products != null && products.hasNext()) {
                callback.onComplete(products.next());
            } else {
                // Covers both a failed transfer (null iterator) and a response with no products.
                LOG.error("Product iterator returned no results");
                callback.onComplete(null);
                metrics.recordLoadFailure(asin);
            }
        }, setPriority);
    }

    /**
     * products and ids are parallel arrays: ids[i] is the catalog UUID for products[i], so both
     * must be the same length.
     */
    private void insertProducts(Product[] products, UUID[] ids) {
        synchronized (lock) {
            try {
                // If this throws, no catalog entry is updated and the whole batch is only logged
                // and counted as one insert failure.
                productRepository.insertAll(products);
                // Catalog updates run inside the same lock, one product at a time, after the whole
                // batch is stored.
                for (int i = 0; i < products.length; ++i) {
                    updateCatalogEntry(products[i], ids[i]);
                }
            } catch (AudibleMetadataRepoException exception) {
                LOG.error("failed to insert product", exception);
                metrics.recordInsertFailure();
            }
        }
    }

    /**
     * The lists returned are subList views over the input, so the input must not be structurally
     * changed while they are used.
     */
    private <T> Stream<List<T>> partition(List<T> list, int length) {
        if (length <= 0)
            throw new IllegalArgumentException("length = " + length);
        int size = list.size();
        if (size <= 0)
            return Stream.empty();
        // Index of the last chunk, which may be short: size 25, length 10 gives (25-1)/10 = 2, so
        // chunks [0,10), [10,20), [20,25).
        int fullChunks = (size - 1) / length;
        // For size 20 the last index is (20-1)/10 = 1, giving [0,10) and [10,20) with no empty
        // trailing chunk.
        return IntStream.range(0, fullChunks + 1).mapToObj(
            n -> list.subList(n * length, n == fullChunks ? size : (n + 1) * length));
    }


    /**
     * Returns the first catalog entry matching both the UUID and the "AUDI" cdeType, or null when
     * the query returns nothing.
     */
    private CatalogEntry findCatalogEntry(UUID catalogUUID) {
        Predicate predicate = PredicateFactory.and(new Predicate[]{PredicateFactory.equal("uuid", catalogUUID.toString()), PredicateFactory.equal("cdeType", "AUDI")});
        // FULL depth is requested because updateCatalogEntry reads the entry's credits.
        CatalogEntry[] entries = catalogService.query(predicate, null, null, 1, 0, CatalogService.QueryResultDepth.FULL);
        if (entries == null || entries.length < 1) {
            return null;
        }
        return entries[0];
    }


    /**
     * Strips a parenthetical that ends the name: "Jane Doe (Editor)" has ')' at 16 and '(' at 9,
     * so substring(0, 8) gives "Jane Doe".
     */
    private static String removeTrailingParenthetical(String author) {
        String modified = author;
        // lastIndexOf finds the final ')' so only the trailing parenthetical is considered.
        int idxLastChar = modified.lastIndexOf(')');
        //don't accept if last index not last character or ')' not found
        if (idxLastChar <= 0 || idxLastChar != (modified.length() - 1)) {
            return modified;
        }

        // Searches back from the closing parenthesis so the nearest '(' before it is paired with
        // it.
        int idxLeftParen = modified.lastIndexOf('(', idxLastChar);
        //don't accept if '(' not found or no character precedes it (plus at least one space)
        if (idxLeftParen <= 0) {
            return modified;
        }
        // Drops the '(' and the one character before it, then trims any remaining whitespace.
        modified = modified.substring(0, idxLeftParen - 1);
        modified = modified.trim();

        return modified;
    }

    /**
     * Returns one element (the trimmed name) when no suffix was found, or two: the name with
     * suffixes removed and the suffixes in their original order, space-separated.
     */
    private static String[] findReserveWords(String author) {
        boolean found = true;
        String modified = author;
        // Compared against a lower-cased copy, so any capitalisation matches; the text cut from
        // the original keeps its own casing.
        String[] words = { "phd", "ph.d", "ph.d.", "psyd", "mft", "jr", "sr" };

        StringBuilder reserveWords = null;

        //remove multiple reserved words
        while (found) {
            // Repeats full passes until one removes nothing, so "John Smith Jr, PhD" loses "PhD"
            // then "Jr" and returns ["John Smith", "Jr PhD"].
            found = false;
            for (String word : words) {
                String lowerModified = modified.toLowerCase();
                if (lowerModified.endsWith(word)) {
                    // Since the string ends with the word, its last occurrence is that ending,
                    // giving the cut point.
                    int lastIdx = lowerModified.lastIndexOf(word);
                    //a reserved word at index 0 is the whole name and is kept
                    if (lastIdx > 0) {
                        found = true;
                        String maybeReserveWord = modified.substring(lastIdx);
                        // Trimming first makes a comma directly before the suffix the last
                        // character, so it is removed next.
                        modified = modified.substring(0, lastIdx).trim();
                        if (modified.endsWith(","))
                            modified = modified.substring(0, modified.length() - ",".length());
                        // The first suffix found is the last in the name; later finds are earlier
                        // in the name and go in front.
                        if (reserveWords == null) {
                            reserveWords = new StringBuilder(maybeReserveWord);
                        } else {
                            //append in front, because parsing from end
                            reserveWords.insert(0, maybeReserveWord + " ");
                        }
                    }
                }
            } //for words
        } //while found

        // The name is trimmed again so a space left by a cut does not reach formatAuthor.
        return (reserveWords == null) ? new String[] { modified.trim() } :
            new String[] { modified.trim(), reserveWords.toString() };
    }

    /**
     * Formats an author name into a Last, First format and moves reserve words such as Jr, Sr, Ph.D, etc. behind the last name.
     * For example, "Joe Smith, Ph.D" becomes "Smith Ph.D, Joe"
     */
    public static String formatAuthor(String author, String asin) {
        // Null and empty names are returned unchanged; asin is not used by this method.
        if (StringUtils.isNullOrEmpty(author))
            return author;

        // Trims before checking again, so a whitespace-only name is returned in its original form.
        StringBuilder formatted = new StringBuilder(author.trim());

        if (StringUtils.isNullOrEmpty(formatted.toString()))
            return author;

        // Removes a trailing parenthetical before suffix detection, so "Joe Smith, Ph.D (Author)"
        // is handled like "Joe Smith, Ph.D".
        formatted = new StringBuilder(removeTrailingParenthetical(formatted.toString()));

        if (formatted == null) {
            LOG.error("formatAuthor: removeLastWordInParenthesisFromAuthor returned null or empty string. author - " + author);
            return author;
        }

        // Example "Joe Smith, Ph.D": returns ["Joe Smith", "Ph.D"], after the comma before the
        // suffix has been stripped.
        String[] words = findReserveWords(formatted.toString());
        if (words != null && words.length > 0) {
                // Only the name part is kept here; suffixes from words[1] onward are appended
                // later.
                formatted = new StringBuilder(words[0]);

            // if already has a comma skip the following
            if (!formatted.toString().contains(",")) //without this, a name already in Last, First form would be reversed again
            {
                //find the last space where last name begins
                int lastSpace = formatted.toString().lastIndexOf(' ');
                // For "Joe Smith" lastSpace is 3: the text before it, "Joe", goes after the comma
                // and " Smith" leads.
                if (lastSpace > 0) {
                    // Despite its name, this holds everything before the last space, which ends up
                    // after the comma.
                    String lastName = formatted.substring(0, lastSpace);
                    formatted = new StringBuilder(formatted.substring(lastSpace));
                    for (int i = 1; i < words.length; i++) {
                        formatted.append(" ").append(words[i].trim());
                    }
                    // Continuing the example: " Smith Ph.D" is trimmed and ", Joe" appended,
                    // giving "Smith Ph.D, Joe".
                    formatted = new StringBuilder(formatted.toString().trim()).append(", ").append(lastName.trim());
                } else {
                    // A single-word name is not reordered; its suffixes are just appended, so
                    // "Cher Jr" stays "Cher Jr".
                    for (int i = 1; i < words.length; i++) {
                        formatted.append(" ").append(words[i].trim());
                    }
                }
            }
        } else {
            LOG.error("formatAuthor: findReserveWords returned null or empty array. author - " + author + "; formattedAuthor - " + formatted);
            return author;
        }
        // The final trim removes the leading space left when a one-word name had no suffixes.
        return new StringBuilder(formatted.toString().trim()).toString();
    }

    /**
     * Null arguments or a missing catalog entry are logged and skipped without metrics; a failed
     * mutable entry or commit is also recorded in metrics.
     */
    private void updateCatalogEntry(Product product, UUID catalogUUID) {
        if (catalogUUID == null) {
            LOG.error("catalogUUID cannot be null");
            return;
        }

        if (product == null) {
            LOG.error("product cannot be null");
            return;
        }

        // The queried entry is read for its existing credits; writes go through the mutable entry.
        CatalogEntry catalogEntry = findCatalogEntry(catalogUUID);
        if (catalogEntry == null) {
            LOG.error("catalogEntry is null for catalogUUID - " + catalogUUID);
            return;
        }

        // Reuses catalogUUID, so the entry read and the entry written are the same catalog item.
        MutableEntry mutableEntry = catalogService.getMutableEntry(catalogUUID);
        if (mutableEntry != null) {
            // Runtime minutes are stored as milliseconds: 90 minutes gives 5,400,000.
            mutableEntry.setContentSize(TimeUnit.MINUTES.toMillis(product.getRuntimeLengthMin()));
            //Credits
            Credit[] credits = catalogEntry.getCredits();
            if (credits == null || credits.length == 0) {
                LOG.info("catalogEntry.getCredits returned null or empty credits.");
            }

            // Built in order: formatted authors, then narrators, then the kept existing credits.
            List<Credit> newCredits = new LinkedList<>();
            String asin = product.getAsin();
            //format the author's names and add them to newCredits list
            if(product.getAuthors() != null) {
                // A name that makes formatAuthor throw is stored unformatted and counted in
                // metrics, so one bad name does not stop the update.
                for (String author : product.getAuthors()) {
                    String formatted;
                    try {
                        formatted = formatAuthor(author, asin);
                    } catch (Exception e) {
                        LOG.error("catalogEntry.getCredits: formatAuthor raised exception. author - " + author);
                        formatted = author;
                        metrics.recordFormatAuthorException(asin);
                    }
                    // Each author becomes a gYH credit.
                    newCredits.add(new Credit(Credit.Kind.gYH, new LString(formatted)));
                }
            }
            //add product narrators to newCredits list
            if(product.getNarrators() != null) {
                for (String narrator : product.getNarrators()) {
                    // Narrators are stored as given, with no formatting, as gYJ credits.
                    newCredits.add(new Credit(Credit.Kind.gYJ, new LString(narrator)));
                }
            }
            //add the remaining non-null existing credits to newCredits list
            if (credits != null && credits.length > 0) {
                // Null credits and any existing gYH or gYJ credits are dropped, so credits of
                // those kinds come only from the product and are not duplicated.
                for (Credit credit : credits) {
                    if(credit == null) {
                        LOG.warning("Found null credits in catalog entry");
                        metrics.recordNullCredits(asin);
                        continue;
                    }
                    //if credit is an author or narrator, skip it, those were replaced above.
                    if(credit.getKind() == Credit.Kind.gYH || credit.getKind() == Credit.Kind.gYJ) {
                        continue;
                    }
                    newCredits.add(credit);
                }
            }
            //convert list to array and add to credits
            mutableEntry.setCredits(newCredits.toArray(new Credit[newCredits.size()]));

            //now update the transaction with the mutable entry to catalog
            CatalogTransaction transaction = catalogService.beginTransaction();
            // The new credits and content size are written in one transaction, only after all
            // credits are assembled.
            transaction.updateEntry(mutableEntry);
            // A failed commit is only logged and counted; the repository insert done earlier is
            // not undone.
            if (!transaction.commit().isSuccess()) {
                LOG.error("failed to commit transaction to catalog");
                metrics.recordCommitFailure(product.getAsin());
            }
            else {
                LOG.info("successfully updated catalog entry.");
            }

        } else {
            LOG.error("failed to create mutable entry from catalog.");
            metrics.recordMutableEntryFailure(product.getAsin());
        }
    }



    /**
     * Required services are checked first, so a failed check leaves no thread pool created.
     */
    private AudibleMetadataManager(TransferService transferService, CatalogService catalogService, URI endpoint, ProductMetadataRepository productRepository, Executor executor, AudibleCatalogUtils catalogUtils, AudibleMetadataMetrics metrics)     {
        if(transferService == null) {
            throw new IllegalArgumentException("transferService cannot be null");
        }
        if(catalogService == null) {
            throw new IllegalArgumentException("catalogService cannot be null");
        }
        if(endpoint == null) {
            throw new IllegalArgumentException("endpoint cannot be null");
        }
        if(productRepository == null) {
            throw new IllegalArgumentException("repository cannot be null");
        }
        this.transferService = transferService;
        this.catalogService = catalogService;
        this.endpoint = endpoint;
        this.productRepository = productRepository;
        this.catalogUtils = catalogUtils;
        this.metrics = metrics;
        // Created per instance, so serialisation applies only within one manager.
        this.lock = new Object();
        // When no executor was supplied, a fixed pool of threadPoolSize threads is created, all
        // sharing threadName.
        if(executor == null) {
            this.executor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, threadName);
                }
            });
        }
        else {
            this.executor = executor;
        }
    }

    private final TransferService transferService;
    private final CatalogService catalogService;
    private final URI endpoint;
    private final ProductMetadataRepository productRepository;
    /**
     * Runs batch persistence and is also passed to every transfer builder.
     */
    private final Executor executor;
    /**
     * Guards repository reads in waitForProduct and the insert plus catalog update in
     * insertProducts.
     */
    private final Object lock;
    private final AudibleCatalogUtils catalogUtils;
    private final AudibleMetadataMetrics metrics;
    private static final int batchSize = 10;
    /**
     * Number of ASINs per transfer in persistProducts.
     */
    private static final int defaultBatchSize = 10;
    /**
     * Size of the pool created when the builder supplies no executor.
     */
    private static final int threadPoolSize = 5;
    private static final String threadName = "AudibleMetadataManagerThread";
    private static final Log LOG = Log.getLogger(AudibleMetadataManager.class.getName());
}
