/*
 * A Swing action that launches the Audible booklet for a catalog item. It builds an app: URI whose
 * host is the application registered for the item's MIME type and whose query carries the item
 * key, optional intent, start_play and ref flags, and a timestamp. openBookletByAsin first finds
 * the item in the catalog on a pool thread, then launches the booklet on the event thread.
 */
package com.amazon.audible.sdk.booklet;

import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.booklet.BookletException;
import com.amazon.kindle.booklet.BookletServices;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class StartAudibleBookletAction extends AbstractAction {

    private static final Log LOG = Log.getLogger(StartAudibleBookletAction.class.getName());
    /**
     * Takes one parameter, serviceName, which is filled with the service that Framework.getService
     * failed to supply.
     */
    private static final LogMessage SERVICE_NOT_LOADED_MESSAGE = new LogMessage("ServiceNotLoaded",
            new String[] { "serviceName" });
    private static final String APPLICATION_TYPE = "application";
    private static final String URI_SCHEME = "app";
    /**
     * Prepended to the item's MIME type to form the registry lookup key, so a type such as audio/x
     * becomes MT:audio/x.
     */
    private static final String MIME_TYPE_PREFIX = "MT:";
    public static final String ASIN_PARAM = "asin";
    public static final String TITLE_PARAM = "title";
    public static final String REF_PARAM = "ref";
    public static final String HISTORY_VIEW_PARAM = "historyView";
    public static final String START_PLAY_PARAM = "start_play";
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";
    public static final String REF_KEY = "ref";
    public static final String TIMESTAMP_PARAM = "timestamp";
    public static final String LAUNCH_INTENT_PARAM = "launch_intent";

    private final CatalogItem catalogItem;
    private final LaunchIntent launchIntent;
    private final String ref;
    /**
     * Runs only after openBooklet returns normally in actionPerformed; if openBooklet throws, it
     * does not run.
     */
    private final Runnable onComplete;
    private final boolean startPlay;


    public StartAudibleBookletAction(final CatalogItem catalogItem, final String ref, LaunchIntent launchIntent,
            final boolean startPlay, final Runnable onComplete) {
        // Rejected up front because openBooklet reads the item's MIME type, CDE key and location
        // without checking for null.
        if (catalogItem == null) {
            throw new IllegalArgumentException("catalog item is null");
        }

        this.catalogItem = catalogItem;
        this.ref = ref;
        this.launchIntent = launchIntent;
        this.onComplete = onComplete;
        this.startPlay = startPlay;
        // The test ID is "Audible" when there is no launch intent; otherwise it is the intent
        // object itself.
        putValue("lab126TestID", (this.launchIntent == null) ? "Audible" : launchIntent);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Only the three caught exception types are logged here; the RuntimeException thrown when
        // ApplicationRegistry is missing propagates to the caller.
        try {
            openBooklet(catalogItem, ref, launchIntent, startPlay);
            onComplete.run();
        }
        catch (URISyntaxException e1) {
            LOG.error("Invalid URI syntax when resume playing, stack trace:" + e1);
        }
        catch (BookletException e2) {
            LOG.error("Can't find a booklet with the given content URI, stack trace:" + e2);
        }
        catch (NullPointerException e3) {
            LOG.error("Can't switch to a null content, stack trace:" + e3);
        }
    }

    public static void openBooklet(CatalogItem catalogItem, String ref, LaunchIntent launchIntent, boolean startPlay) throws BookletException, URISyntaxException {
        ApplicationRegistry appRegistry = (ApplicationRegistry) Framework.getService(ApplicationRegistry.class);
        if (appRegistry == null) {
            LOG.info(SERVICE_NOT_LOADED_MESSAGE, new String[] { "ApplicationRegistry" }, "couldNotGetApplicationRegistry");
            throw new RuntimeException("Cannot get ApplicationRegistry");
        }

        //get audible booklet mapping by preferred MIME Type
        String audibleApplicationName = appRegistry.lookup(APPLICATION_TYPE, (MIME_TYPE_PREFIX + catalogItem.getMimeType()));
        // The query always starts with asin=<CDE key>, and each later pair is joined with &, for
        // example asin=K&start_play=false&ref=R&timestamp=T.
        StringBuilder queryParams = new StringBuilder().append(ASIN_PARAM).append("=")
                .append(catalogItem.getCdeKey());
        if (launchIntent != null) {
            queryParams.append("&").append(LAUNCH_INTENT_PARAM).append("=").append(launchIntent);
        }
        // start_play is added only to switch playback off; when startPlay is true the parameter is
        // left out.
        if (!startPlay) {
            queryParams.append("&").append(START_PLAY_PARAM).append("=").append(FALSE_VALUE);
        }
        // A null or empty ref adds nothing to the query.
        if (!StringUtils.isNullOrEmpty(ref)) {
            queryParams.append("&").append(REF_PARAM).append("=").append(ref);
        }
        queryParams.append("&").append(TIMESTAMP_PARAM).append("=").append(System.currentTimeMillis());

        // The five-argument URI constructor quotes illegal characters, and it throws
        // URISyntaxException if the location is a relative path, since a scheme is given.
        URI bookletUri = new URI(URI_SCHEME, audibleApplicationName, catalogItem.getLocation(),
                queryParams.toString(), null);

        // launch the Booklet
        BookletServices origBookletServices = (BookletServices) Framework.getService(BookletServices.class);
        origBookletServices.launchBooklet(null, bookletUri, null);
    }


    public static void openBookletByAsin(final String asin, final String ref, final LaunchIntent launchIntent,
            final boolean startPlay) {
        CatalogService catalogServices = (CatalogService) Framework.getService(CatalogService.class);
        // The service is checked on the caller's thread, so a missing CatalogService throws right
        // away, before any work is submitted.
        if (catalogServices == null) {
            LOG.info(SERVICE_NOT_LOADED_MESSAGE, new String[] { "CatalogService" }, "couldNotGetCatalogService");
            throw new RuntimeException("CatalogService not loaded");
        }

        // From here on, failures are logged on other threads and never reach the caller; the task
        // is submitted under the name "startAudibleBooklet".
        ThreadPool.getInstance().submit(() -> {
            // look up the catalog item off the UI thread, then open the booklet on it
            AudibleCatalogUtils catUtils = new AudibleCatalogUtils(catalogServices);
            CatalogItem catalogItem = catUtils.findAudibleItemByCdeKey(asin);

            // If the key matches no catalog item, nothing is opened and the only trace is this log
            // line.
            if (catalogItem == null) {
                LOG.error("Audiobook not found in ccat");
                return;
            }

            // Hands the launch to the Swing event thread, so openBooklet runs there just as it
            // does when called from actionPerformed.
            SwingUtilities.invokeLater(() ->{
                try {
                    openBooklet(catalogItem, ref, launchIntent, startPlay);
                }
                catch (URISyntaxException e1) {
                    LOG.error("Invalid URI syntax when resume playing, stack trace:" + e1);
                }
                catch (BookletException e2) {
                    LOG.error("Can't find a booklet with the given content URI, stack trace:" + e2);
                }
                catch (NullPointerException e3) {
                    LOG.error("Can't switch to a null content, stack trace:" + e3);
                }
            });
        }, "startAudibleBooklet");
    }
}
