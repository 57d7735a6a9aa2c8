package com.amazon.audible.sdk.util;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.lang.UUID;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.CatalogTransaction;
import com.amazon.kindle.content.catalog.CollationCriteria;
import com.amazon.kindle.content.catalog.MutableEntry;
import com.amazon.kindle.content.catalog.MutableItem;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.restricted.content.catalog.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Utility methods for searching the Catalog.
 */
public class AudibleCatalogUtils {
    private static final Log LOG = Log.getLogger(AudibleCatalogUtils.class.getName());

    private static final String newTag = "NEW";

    private static final LogMessage serviceNotLoadedMessage =
            new LogMessage("ServiceNotLoaded", new String[] { "serviceName" });

    private static final LogMessage catalogUpdateFailedMessage =
            new LogMessage("CCatUpdateFailed",
                    new String[] { "reason",
                            "path"
                    });

    public static final int maxAsinFilterSize = 990;

    private final CatalogService catalogService;

    /**
     * Creates a catalog utility.
     *
     * @param catalogService
     *            {@link CatalogService} instance to perform searches.
     */
    public AudibleCatalogUtils(CatalogService catalogService) {
        // Fails fast so no method below has to check catalogService for null.
        if (catalogService == null) {
            LOG.error(serviceNotLoadedMessage, new String[] { "CatalogService" },
                    "couldNotGetCatalogService");
            throw new RuntimeException("Cannot get CatalogService");
        }
        this.catalogService = catalogService;
    }

    /**
     * Find the Audible CatalogItem that has the given CDE key, preferring an unarchived one.
     *
     * @param cdeKey
     * @return the CatalogItem or null if it can't be found
     */
    public CatalogItem findAudibleItemByCdeKey(String cdeKey) {
        // Returns the first unarchived CatalogItem among the results. If every item is archived,
        // it returns the last CatalogItem seen, and null if no result is a CatalogItem.
        Predicate predicate =
                PredicateFactory.and(new Predicate[] {
                                PredicateFactory.equal("cdeKey", cdeKey),
                                PredicateFactory.equal("cdeType", "AUDI") });

        CatalogEntry[] items = catalogService.query(predicate, null, null, 2, 0,
                CatalogService.QueryResultDepth.gXx);

        if (items == null || items.length <= 0) {
            return null;
        }
        CatalogItem item = null;
        for (CatalogEntry entry : items) {
            if ((entry instanceof CatalogItem)) {
                item = (CatalogItem) entry;
                if (!item.isArchived()) {
                    return item;
                }
            }
        }
        return item;
    }

    /**
     * Find all entries with the given CDE key and type and return them as mutable entries.
     *
     * @return the mutable entries or null if none can be found
     */
    public List<MutableEntry> findEntriesByCdeKeyAndType(String cdeKey, String cdeType) {
        // Every match becomes a mutable entry. Duplicates are only logged and all are returned, in
        // query order. No matches gives null, not an empty list.
        Predicate predicate =
                PredicateFactory.and(new Predicate[] {
                        PredicateFactory.equal("cdeType", cdeType),
                        PredicateFactory.equal("cdeKey", cdeKey)
                });

        CatalogEntry[] items = catalogService.query(predicate, null, null, -1, 0,
                CatalogService.QueryResultDepth.gXx);

        if (items == null || items.length == 0) {
            return null;
        }

        if (items.length > 1) {
            LOG.info("Found more than one ebook entry when updating companion mapping information.");
        }
        List<MutableEntry> mutableEntryList = new LinkedList<MutableEntry>();
        for (CatalogEntry catalogEntryE : items) {
            mutableEntryList.add(catalogService.getMutableEntry(catalogEntryE.getUUID()));
        }

        return mutableEntryList;
    }

    /**
     * Queries the catalog entry with the given UUID and sets its companion CDE key from the map.
     *
     * @param incomingUuid
     *      The catalog entry uuid we want to query again.
     * @param catalogCdeKeyMap
     *      Map from CDE key to companion CDE key.
     * @return the updated mutable entry, or null if no entry was found
     */
    public MutableEntry updateCompanionCdeKey(UUID incomingUuid, HashMap<String, String> catalogCdeKeyMap) {
        // A null incomingUuid throws here.
        Predicate predicate = PredicateFactory.equal("uuid", incomingUuid.toString());
        CatalogEntry[] items = catalogService.query(predicate, null, null, -1, 0,
                CatalogService.QueryResultDepth.gXx);
        if (items != null && items.length != 0){

            if (items.length > 1) {
                LOG.info("Found more than one ebook entry when updating companion mapping information.");
            }

            AudibleSdkUtil.logDebug(LOG,
                    "Query Again, incoming UUID: " + items[0].getUUID().toJSONString());

            // Only the first result is updated, even when several entries share the UUID.
            MutableEntry mutableEntry = catalogService.getMutableEntry(items[0].getUUID());

            // A CDE key absent from the map sets the companion key to null. The entry is returned
            // uncommitted; the caller must save it.
            mutableEntry.setCompanionCdeKey(catalogCdeKeyMap
                    .get(items[0].getCdeKey()));

            AudibleSdkUtil.logDebug(LOG,
                    "CompanionCDEKEY of mutableEntry.getCompanionCdeKey() : " + mutableEntry.getCompanionCdeKey());

            return mutableEntry;

        } else {
            AudibleSdkUtil.logDebug(LOG, String.format(
                    "Did not find any Catalog Entries with UUID: %s",
                    incomingUuid.toJSONString()));
        }

        return null;
    }

    /**
     * Find an unarchived Audible CatalogEntry that has the given CDE key.
     *
     * @param cdeKey
     * @return the CatalogEntry or null if it can't be found
     */
    public CatalogEntry findActiveAudibleEntry(String cdeKey) {
        // Matches only AUDI entries that are not archived. Only items[0] is returned.
        Predicate predicate =
                PredicateFactory.and(new Predicate[] {
                        PredicateFactory.equal("cdeKey", cdeKey),
                        PredicateFactory.equal("cdeType", "AUDI"),
                        PredicateFactory.not(PredicateFactory.isTrue("isArchived")) });

        CatalogEntry[] items = catalogService.query(predicate, null, null, 1, 0,
                CatalogService.QueryResultDepth.gXx);

        return items != null && items.length > 0 ? items[0] : null;
    }

    /**
     * Find an archived Audible CatalogEntry that has the given CDE key.
     *
     * @param cdeKey
     * @return the CatalogEntry or null if it can't be found
     */
    public CatalogEntry findArchivedAudibleEntry(String cdeKey) {
        // Matches only archived AUDI entries.
        Predicate predicate =
                PredicateFactory.and(new Predicate[] {
                                PredicateFactory.equal("cdeKey", cdeKey),
                                PredicateFactory.equal("cdeType", "AUDI"),
                                PredicateFactory.isTrue("isArchived") });

        CatalogEntry[] items = catalogService.query(predicate, null, null, 1, 0,
                CatalogService.QueryResultDepth.gXx);

        return items != null && items.length > 0 ? items[0] : null;
    }

    /**
     * Find an unarchived ebook that has the given CDE key.
     *
     * @param cdeKey
     * @return the CatalogEntry or null if it can't be found
     */
    public CatalogEntry findActiveEbookEntry(String cdeKey) {
        // Same as findActiveAudibleEntry but for EBOK entries.
        Predicate predicate =
                PredicateFactory.and(new Predicate[] {
                        PredicateFactory.equal("cdeKey", cdeKey),
                        PredicateFactory.equal("cdeType", "EBOK"),
                        PredicateFactory.not(PredicateFactory
                                .isTrue("isArchived")) });

        CatalogEntry[] items = catalogService.query(predicate, null, null, 1, 0,
                CatalogService.QueryResultDepth.gXx);

        return items != null && items.length > 0 ? items[0] : null;
    }

    /**
     * Finds the entry by its file location, or else by CDE key, and updates its
     * percent completed and last access date.
     */
    public void updateContentCatalog(String filePath, String cdeKey,
                                     int percentCompleted, Date lastAccessDate) {
        // The file path is required even though lookup can fall back to the CDE key. Both the
        // lookup and the later update need the path.
        if (StringUtils.isNullOrEmpty(filePath)) {
            LOG.error("updateContentCatalog: file path is null or empty");
            throw new IllegalArgumentException("file path is null or empty");
        }

        Predicate predicate = PredicateFactory.equal("location", filePath);
        CatalogEntry[] entries = this.catalogService.a(predicate,
                CollationCriteria.gYp, 1, 0);
        // The CDE key fallback runs only when the location lookup found nothing and cdeKey is
        // non-empty. It matches only archived AUDI entries.
        if ((entries == null || entries.length <= 0 || entries[0] == null)
                && !StringUtils.isNullOrEmpty(cdeKey)) {
            // maybe we can find by cde key
            Predicate cdekeyPredicate = PredicateFactory
                    .and(new Predicate[] {
                            PredicateFactory.equal("cdeKey", cdeKey),
                            PredicateFactory.equal("cdeType", "AUDI"),
                            PredicateFactory
                                    .isTrue("isArchived") });
            entries = this.catalogService.a(cdekeyPredicate,
                    CollationCriteria.gYp, 1, 0);
        }

        // Finding no entry is not an error; the method returns without touching the catalog.
        if (entries == null || entries.length <= 0 || entries[0] == null) {
            // we couldn't find anything
            return;
        }

        // This path always writes both percent completed and last access date.
        applyCatalogUpdate(entries[0], filePath, true, percentCompleted, true,
                lastAccessDate);
    }

    /**
     * Removes the "NEW" display tag from the entry and commits the requested
     * percent completed and last access date; a null date means now.
     */
    public void applyCatalogUpdate(CatalogEntry entry, String filePath,
                                   boolean updatePercentCompleted, int percentCompleted,
                                   boolean updateLastAccessDate, Date lastAccessDate) {
        // Checks run in this order: entry, then file path, then the update flags. Each failure
        // throws IllegalArgumentException after logging.
        if (entry == null) {
            LOG.error("updateContentCatalog: entry is null or empty");
            throw new IllegalArgumentException("entry is null or empty");
        }

        if (StringUtils.isNullOrEmpty(filePath)) {
            LOG.error("updateContentCatalog: file path is null or empty");
            throw new IllegalArgumentException("file path is null or empty");
        }

        if ((!updateLastAccessDate) && (!updatePercentCompleted)) {
            LOG.error("updateContentCatalog: both updateLastAccessDate and updatePercentCompleted are false, returning");
            throw new IllegalArgumentException(
                    "both updateLastAccessDate and updatePercentCompleted are false, nothing needs to be updated.");
        }

        CatalogTransaction transaction = this.catalogService.beginTransaction();
        MutableItem item = this.catalogService.d(entry.getUUID());

        // Defaulted even when the date is not going to be written.
        if (lastAccessDate == null) {
            lastAccessDate = new Date();
        }

        // When the entry has no tag array, tags are left untouched. Otherwise every tag equal to
        // "NEW", ignoring case, is dropped and the rest keep their order. Each existing tag must
        // be non-null.
        if (entry.getDisplayTags() != null) {
            String[] existingDisplayTags =
                    entry.getDisplayTags();
            List<String> updatedTagList = new ArrayList<>();
            for (int i = 0; i < existingDisplayTags.length; i++) {
                if (!existingDisplayTags[i].equalsIgnoreCase(newTag)) {
                    updatedTagList.add(existingDisplayTags[i]);
                }
            }
            item.setDisplayTags(updatedTagList
                    .toArray(new String[updatedTagList.size()]));
        }

        if (updatePercentCompleted) {
            item.setPercentFinished(percentCompleted);
        }
        if (updateLastAccessDate) {
            item.setLastAccessDate(lastAccessDate);
        }
        transaction.updateEntry(item);
        CatalogTransaction.TransactionResult result =
                transaction.commit();

        // A failed commit is only logged with the file path. The caller gets no signal.
        if (!result.isSuccess()) {
            LOG.error(
                    catalogUpdateFailedMessage,
                    new String[] { "TransactionCommitFailure", filePath },
                    "Unable to commit transaction: "
                            + result.bBr());
        }
    }

    /**
     * Find an archived Audible CatalogEntry that has the given CDE key.
     *
     * @param cdeKey
     * @return the CatalogEntry or null if it can't be found
     */
    public CatalogEntry findAudibleEntry(String cdeKey) {
        // Same predicate as findArchivedAudibleEntry: only archived AUDI entries.
        Predicate predicate =
                PredicateFactory.and(new Predicate[] {
                                PredicateFactory.equal("cdeKey", cdeKey),
                                PredicateFactory.equal("cdeType", "AUDI"),
                                PredicateFactory.isTrue("isArchived") });

        CatalogEntry[] items = catalogService.a(predicate,
                CollationCriteria.gYp, 1, 0);

        return items != null && items.length > 0 ? items[0] : null;
    }

    /**
     *  API searches CC DB for entries whose CDE key is in the passed list. Here we are interested in UUIDs of entries which are not having companionCDEKey.
     * @param passedAsinsList
     *      The CDE keys used to filter the search; only the first maxAsinFilterSize are used.
     * @param forEbook
     *      The flag to determine for which CC Type we are interested in.
     * @return the UUIDs of the matching entries, or null
     */
    public final UUID[] findUuidsWithoutCompanionInfo(List<String> passedAsinsList, boolean forEbook) {
        String[] passedAsins;
        // Lists longer than 990 keys are cut to the first 990. Keys beyond that are not searched,
        // and this is only logged. A null list throws.
        if (passedAsinsList.size() > maxAsinFilterSize){
            LOG.info("findCCDbAsinWhichDoNotHaveCompanionInfoInPassedPredicate, Size of asin list filter is more than " + maxAsinFilterSize);
            passedAsins = passedAsinsList.subList(0, maxAsinFilterSize).toArray(new String[0]);
        } else {
            passedAsins = passedAsinsList.toArray(new String[0]);
        }

        // Matches entries of the requested type that lack a companion key and whose key is in the
        // list.
        Predicate predicate = PredicateFactory.and( new Predicate[] {
                PredicateFactory.not(PredicateFactory.Bb("companionCdeKey")),
                PredicateFactory.equal("cdeType", forEbook ? "EBOK" : "AUDI"),
                PredicateFactory.f("cdeKey", passedAsins),
        });

        JSONObject jsonObject;
        jsonObject = new JSONObject();
        jsonObject.put("resultType", "uuid");
        jsonObject.put("nohack", Boolean.TRUE);
        jsonObject.put("noCount", Boolean.TRUE);

        jsonObject.put("filter", predicate.bBv());

        UUID[] resultantUUIDs = Query.c(null, jsonObject, "uuid");
        // Returns null rather than an empty array when the query gives no array.
        if (resultantUUIDs != null){
            LOG.info("findCCDbAsinWhichDoNotHaveCompanionInfoInPassedPredicate, Size of UUIDs Returned: " + resultantUUIDs.length);
            return resultantUUIDs;
        }
        return null;
    }

    /**
     * API searches CC DB for entries whose CDE key is not in the passed list. Here we are interested in UUIDs of entries which are having companionCDEKey.
     * @param passedAsinsList
     *      The CDE keys to exclude; only the first maxAsinFilterSize are used.
     * @param forEbook
     *      The flag to determine for which CC Type we are interested in.
     * @return the UUIDs of the matching entries, or null
     */
    public final UUID[] findUuidsWithCompanionInfo(List<String> passedAsinsList, boolean forEbook) {
        String[] passedAsins;
        // Only the first 990 keys are excluded. With a longer list, entries for the remaining keys
        // can still appear in the result.
        if (passedAsinsList.size() > maxAsinFilterSize){
            LOG.info("findCCDbAsinWhichHaveCompanionInfoNotInPassedPredicate, Size of asin list filter is more than " + maxAsinFilterSize);
            passedAsins = passedAsinsList.subList(0, maxAsinFilterSize).toArray(new String[0]);
        } else {
            passedAsins = passedAsinsList.toArray(new String[0]);
        }

        // Matches entries of the requested type that have a companion key and whose key is not in
        // the list.
        Predicate predicate = PredicateFactory.and( new Predicate[] {
                PredicateFactory.Bb("companionCdeKey"),
                PredicateFactory.equal("cdeType", forEbook ? "EBOK" : "AUDI"),
                PredicateFactory.not(PredicateFactory.f("cdeKey", passedAsins)),
        });

        JSONObject jsonObject;
        jsonObject = new JSONObject();
        jsonObject.put("resultType", "uuid");
        jsonObject.put("nohack", Boolean.TRUE);
        jsonObject.put("noCount", Boolean.TRUE);

        jsonObject.put("filter", predicate.bBv());

        UUID[] resultantUUIDs = Query.c(null, jsonObject, "uuid");
        if (resultantUUIDs != null){
            LOG.info("findCCDbAsinWhichHaveCompanionInfoNotInPassedPredicate, Size of UUIDs Returned: " + resultantUUIDs.length);
            return resultantUUIDs;
        }
        return null;
    }

    /**
     * API searches CC DB for passed cdekey and Audible type. This can be used to find if a cdekey exists in Catalog or not.
     * @param cdeKey
     */
    public CatalogItemExistence checkAudibleExistence(String cdeKey) {
        return checkExistence(cdeKey, "AUDI");
    }

    /**
     * API searches CC DB for passed cdekey and ebook type. This can be used to find if a cdekey exists in Catalog or not.
     * @param cdeKey
     */
    public CatalogItemExistence checkEbookExistence(String cdeKey) {
        return checkExistence(cdeKey, "EBOK");
    }

    /**
     * When any entry matches, found is true. The item is the first unarchived CatalogItem,
     * otherwise the last CatalogItem seen, or null. With no match, all fields are false or null.
     */
    private CatalogItemExistence checkExistence(String cdeKey, String cdeType) {
        Predicate predicate =
                PredicateFactory.and( new Predicate[] {
                                PredicateFactory.equal("cdeKey", cdeKey),
                                PredicateFactory.equal("cdeType", cdeType),
                });
        CatalogEntry[] items = catalogService.a(predicate,
                null, 2, 0);

        if (items != null && items.length > 0) {
            boolean itemArchived = false;
            CatalogItem item = null;

            for (CatalogEntry entry : items) {
                if ((entry instanceof CatalogItem)) {
                    item = (CatalogItem) entry;
                    if (!item.isArchived()) {
                        itemArchived = true;
                        break;
                    }
                }
            }
            return new CatalogItemExistence(cdeKey, true, itemArchived, item);
        }
        return new CatalogItemExistence(cdeKey, false, false, null);
    }
}
