// The launcher: plays the host's part. It starts the stand-in framework and its host services, creates the
// project's services as the firmware would, and reads typed commands that play the device's and servers' part.
package com.amazon.kindle.restricted.runtime;

import com.amazon.audible.krx.AudibleReaderApplicationPlugin;
import com.amazon.audible.platform.sdk.jit.AudibleJit;
import com.amazon.audible.platform.sdk.utils.AudiblePlatformSdkUtils;
import com.amazon.audible.sdk.activation.AudibleActivationListener;
import com.amazon.audible.sdk.activation.AudibleActivationService;
import com.amazon.audible.sdk.activation.impl.AudibleActivationServiceImpl;
import com.amazon.audible.sdk.annotations.AnnotationsUpdater;
import com.amazon.audible.sdk.annotations.AudibleAnnotationsManager;
import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.platform.sdk.metadata.PersistentProduct;
import com.amazon.audible.platform.sdk.metadata.service.AudibleMetadataService;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.hushpuppy.services.cm.impl.CompanionMappingServiceImpl;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IMarketplaceEndpoints;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManager;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManagerAvailabilityListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceService;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceServiceListener;
import com.amazon.audible.sdk.hushpuppy.services.pfm.impl.WSMarketplaceServiceImpl;
import com.amazon.audible.sdk.jit.AudibleJitImpl;
import com.amazon.audible.sdk.metadata.service.AudibleMetadataServiceImpl;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.notification.services.impl.AudibleNotificationServiceImpl;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.profile.household.AudibleHouseholdManagementServiceImpl;
import com.amazon.audible.sdk.stats.service.StatsManagerServiceImpl;
import com.amazon.audible.sdk.todo.handler.AudibleToDoHandler;
import com.amazon.audible.sdk.todo.handler.AudiobookDownloadEvent;
import com.amazon.audible.sdk.todo.handler.CompanionMappingToDoHandler;
import com.amazon.audible.sdk.todo.handler.LastPositionHeardToDoHandler;
import com.amazon.audible.sdk.todo.handler.ProgressiveFileDownloadEvent;
import com.amazon.audible.sdk.todo.handler.UpdateAnnotationsToDoHandler;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.audible.sdk.utils.impl.AudiblePlatformSdkUtilsImpl;
import com.amazon.ebook.pl.SystemServices;
import com.amazon.ebook.pl.service.impl.DeviceCapabilityManager;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.booklet.BookletServices;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.booklet.ChromeHeaderBarEvent;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.readstate.ContentReadStateService;
import com.amazon.kindle.content.journal.JournalingService;
import com.amazon.kindle.media.AudioService;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.device.BluetoothListener;
import com.amazon.kindle.device.PowerService;
import com.amazon.kindle.device.UserStoreService;
import com.amazon.audible.sdk.player.AudiblePlayerService;
import com.amazon.audible.sdk.player.AudiblePlayerPreferencesServiceImpl;
import com.amazon.kindle.device.DeviceMetricLogger;
import com.amazon.kindle.identity.VersionInfo;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.identity.VersionManager;
import com.amazon.kindle.krx.IKindleReaderSDK;
import com.amazon.kindle.reader.commons.content.ContentUpdateAttributes;
import com.amazon.kindle.reader.commons.events.ReaderNavigationEvent;
import com.amazon.kindle.reader.commons.interfaces.IBook;
import com.amazon.kindle.reader.commons.interfaces.IBookMetadata;
import com.amazon.kindle.reader.commons.ui.AbstractReaderAction;
import com.amazon.kindle.reader.commons.ui.ReaderChromeItem;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.net.KindleConnectionService;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService;
import com.amazon.kindle.util.AudiblePreferences;
import com.amazon.kindle.restricted.webservices.coverart.CoverArtService;
import com.amazon.kindle.restricted.webservices.todo.ToDo;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.restricted.webservices.whispersync.v1.WhisperSyncV1;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.util.osgi.ServiceAccessor;
import com.amazon.kindle.util.osgi.ServiceRegistry;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Starts the program and runs typed commands, one line each.
 */
public final class Launcher {
    private static final String HELP = String.join(System.lineSeparator(),
            "help                       this list",
            "lph <asin> [<ms>]          save (as the player does) or show the last position heard of an audiobook",
            "bookmark add|update|delete|restore|remove <asin> <ms> [note]  change a bookmark, as the Audible app does",
            "bookmarks <asin>           the bookmarks of an audiobook",
            "annotations <asin> [lph]   merge the server's sidecar annotations (lph: and store its last-heard record)",
            "journal                    what was journaled, and the journal uploads scheduled",
            "load <asin|file>           open an audiobook in the Audible app's player",
            "play | pause | unload      play, pause or close the loaded audiobook",
            "seek <ms> | forward | back move the position, or jump by the player's preference intervals",
            "speed <x>                  set the narration speed (e.g. 1.5)",
            "status                     the player's title, chapter, position, state and speed",
            "stats                      the listening statistics uploads that the web stand-in got, in order",
            "suspend | wake             put the device to sleep or wake it",
            "usb mount|unmount          connect the device's storage to a computer over USB, or disconnect it",
            "bt connect|disconnect|<nothing>  connect or disconnect a Bluetooth headset, or show what it shows",
            "avrcp PLAY|PAUSE|STOP|NEXTTRACK|PREVTRACK|FASTFWD|REWIND  press a button of the headset",
            "signin <marketplaceId> [<customerId>]  register the device to an account (sign in)",
            "signout                    deregister the device (sign out)",
            "wifi on|off                turn the device's Wi-Fi on or off",
            "marketplace                the marketplace configuration (PFM) for the user's marketplace",
            "add <asin> EBOK|AUDI [archived|sideloaded] <title>  put an ebook (as its download does) or an audiobook (as a",
            "                           sideload does) on the device, (archived) an entry of the cloud library in the",
            "                           catalog, or (sideloaded) an ebook copied from a computer",
            "catalog                    the catalog's entries, with their companion keys",
            "sync                       press the SYNC button of the header bar",
            "companion <asin>           the companion of an ebook or audiobook, through the CompanionMappingService",
            "lipc <source> <event> [<arg>...]  send a LIPC event of a device service",
            "syncfile <ebookAsin>       the sync file of an ebook: its state, the stored one, and positions it maps",
            "product <asin>             an audiobook's product formats and preferred format, through the AudibleMetadataService",
            "size <audiobookAsin>       an audiobook's content size on the device: its file plus its sync file",
            "profile <id> [adult|child] switch the device's active household profile",
            "deleteprofile <id>         delete a household profile, as the device's settings do",
            "profiles                   the Audible database files in the Audible folder",
            "activate                   ask Audible's licence server to activate the device (the Audible app's part)",
            "deactivate                 ask Audible's licence server to deactivate the device",
            "activated                  whether the device is activated for Audible",
            "membership                 whether the user has an active Audible membership",
            "network                    whether the network is there for Audible, and whether an Audible download runs",
            "removetitle <asin>         remove a title from the player, with its positions heard and bookmarks",
            "open <ebookAsin> [MOBI7|MOBI8|YJ|TOPAZ] [sample]  open an ebook of the device in the reader and show it",
            "page next|prev|jump <position>  turn a page of the open ebook, or go to a position",
            "listen button|menu         tap Switch to listening: the bottom chrome button or the overflow menu item",
            "close                      close the open ebook",
            "update <cdeKey> <type>     ask the reader's content dependency providers whether a content update may go ahead",
            "reader                     what the reader has registered and shows, its sync positions, booklets launched",
            "todo <topic> <payload-json>  deliver a ToDo item from the servers to the handler of its topic",
            "download <asin>            download an archived audiobook, as the user does from the library",
            "transfers                  the device's transfers and their state",
            "services                   the services registered in the framework",
            "quit                       end the program");

    /** What the transfer statuses mean. */
    private static final Map<Integer, String> TRANSFER_STATES = new java.util.HashMap<>();

    static {
        TRANSFER_STATES.put(0, "cancelled");
        TRANSFER_STATES.put(1, "waiting for a network it may use");
        TRANSFER_STATES.put(3, "started");
        TRANSFER_STATES.put(4, "first bytes arrived");
        TRANSFER_STATES.put(5, "in progress");
        TRANSFER_STATES.put(8, "done");
        TRANSFER_STATES.put(9, "failed");
        TRANSFER_STATES.put(1000, "no connection");
    }

    /** Id of the household's first profile, active at the start. */
    public static final String FIRST_PROFILE = "p1";

    /** The Audible app (booklet), as installed for audiobooks in the device's application registry. */
    public static final String AUDIBLE_APP = "com.lab126.audible";

    /** Customer id of the sample account, when signin names none. */
    public static final String SAMPLE_CUSTOMER = "A2SAMPLECUSTOMER";

    /** Version of the device's software, as the framework's VersionManager reports it. */
    public static final String SOFTWARE_VERSION = "5.16.2";

    /** Path, after the host, of the listening statistics uploads. */
    private static final String STATS_PATH = "/1.0/stats/events";

    private final PrintStream out;
    private AudibleHouseholdManagementServiceImpl household;
    private File web;
    private final Map<String, IWsPositionSyncManager> syncManagers = new ConcurrentHashMap<>();
    private final AtomicInteger toDoItems = new AtomicInteger();

    private Launcher(PrintStream out) {
        this.out = out;
    }

    /**
     * Starts the framework with the device's folders under the given root, the web stand-in on a copy of the
     * web data folder, and the project's services.
     *
     * @param root folder that holds the device's folders (mnt/us/audible, var/local) and the web data copy
     * @param out  where the launcher prints what the project's code did
     * @return the started launcher
     */
    public static Launcher start(File root, PrintStream out) throws IOException {
        File audible = new File(root, "mnt/us/audible");
        File localVar = new File(root, "var/local");
        File data = new File(localVar, "data");
        audible.mkdirs();
        data.mkdirs();
        System.setProperty("audible.dir", audible.getAbsolutePath());
        System.setProperty("audible.localVarDir", localVar.getAbsolutePath());
        System.setProperty(Const.DATA_DIRECTORY_PROPERTY, data.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");

        File web = new File(root, "web");
        copy(new File(System.getProperty("web.data", "stubs/web")).toPath(), web.toPath());
        WebStandIn.start(web, Integer.getInteger("web.port", 0));
        WebStandIn.routeUrls();

        Launcher launcher = new Launcher(out);
        launcher.web = web;
        AmazonRegistrationService registration = new AmazonRegistrationService();
        Wireless wireless = new Wireless();
        wireless.setWifi(true);
        ServiceRegistry.register(ContentReadStateService.class, new ContentReadStateService(true));
        ServiceRegistry.register(AmazonRegistrationService.class, registration);
        ServiceRegistry.register(Wireless.class, wireless);
        ServiceRegistry.register(SystemServices.class, new SystemServices());
        ServiceRegistry.register(TransferService.class, new TransferService());
        ServiceRegistry.register(TokenAuthenticationService.class, new TokenAuthenticationService(registration));
        ServiceRegistry.register(KindleConnectionService.class, new KindleConnectionService());
        ServiceRegistry.register(ChromeHeaderBar.class,
                new ChromeHeaderBar(message -> out.println("header bar " + message)));
        ServiceRegistry.register(ToDo.class, new ToDo(out::println));
        ServiceRegistry.register(CoverArtService.class, new CoverArtService());
        ApplicationRegistry applications = new ApplicationRegistry();
        // As the Audible app's installation registers it for its books.
        applications.register("application", "MT:audio/vnd.audible.aax", AUDIBLE_APP);
        applications.register("extension", "MT:audio/vnd.audible.aax", "aax");
        ServiceRegistry.register(ApplicationRegistry.class, applications);
        ServiceRegistry.register(CatalogService.class, new CatalogService());
        ServiceRegistry.register(HouseholdService.class,
                new HouseholdService(new Profile(FIRST_PROFILE, Profile.HouseholdRole.ADULT)));
        ServiceRegistry.register(JournalingService.class, new JournalingService());
        ServiceRegistry.register(WhisperSyncV1.class, new WhisperSyncV1());
        ServiceRegistry.register(AudioService.class, new AudioService());
        ServiceRegistry.register(BTService.class, new BTService());
        ServiceRegistry.register(PowerService.class, new PowerService());
        ServiceRegistry.register(UserStoreService.class, new UserStoreService());
        ServiceRegistry.register(VersionInfo.class, new VersionManager(SOFTWARE_VERSION));
        ServiceRegistry.register(BookletServices.class, new BookletServices());
        ServiceRegistry.register(IKindleReaderSDK.class, new IKindleReaderSDK());
        DeviceCapabilityManager.getInstance().setCapability("audio", !"off".equals(System.getProperty("audio")));

        ServiceRegistry.start(new AudibleNotificationServiceImpl());
        launcher.household = new AudibleHouseholdManagementServiceImpl();
        ServiceRegistry.start(launcher.household);
        ServiceRegistry.start(new WSMarketplaceServiceImpl());
        ServiceRegistry.start(new CompanionMappingServiceImpl());
        ServiceRegistry.start(new AudibleMetadataServiceImpl());
        ServiceRegistry.start(new AudiblePlayerPreferencesServiceImpl());
        ServiceRegistry.start(new AudiblePlayerService());
        ServiceRegistry.start(new StatsManagerServiceImpl());
        ServiceRegistry.start(new AudibleJitImpl());
        ServiceRegistry.start(new AudiblePlatformSdkUtilsImpl());
        ServiceRegistry.start(new AudibleActivationServiceImpl());
        ServiceRegistry.start(new AudibleReaderApplicationPlugin());

        startToDoHandlers();

        Framework.getService(AudibleNotificationService.class).addListener(
                event -> out.println("event " + event.getType() + " " + describe(event.getData())), EventType.values());
        Framework.getService(WSMarketplaceService.class).addListener(new WSMarketplaceServiceListener() {
            @Override
            public void onConfigAvailable() {
                out.println("marketplace configuration available");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                out.println("marketplace configuration error " + errorCode + ": " + errorMessage);
            }
        });
        Framework.getService(AudibleActivationService.class).addListener(new AudibleActivationListener() {
            @Override
            public void onActivated() {
                out.println("activation: activated");
            }

            @Override
            public void onDeactivated() {
                out.println("activation: deactivated");
            }

            @Override
            public void onError(String error) {
                out.println("activation error: " + error);
            }

            @Override
            public void onNetworkError() {
                out.println("activation: network error");
            }

            @Override
            public void onNoNetworkConnection() {
                out.println("activation: no network connection");
            }
        });
        SyncFileController.getInstance().addAvailabilityListener(new IWsPositionSyncManagerAvailabilityListener() {
            @Override
            public void onManagerAvailable(String ebookAsin, IWsPositionSyncManager manager) {
                launcher.syncManagers.put(ebookAsin, manager);
                out.println("sync file downloaded for " + ebookAsin);
            }

            @Override
            public void onRelationshipAvailable(String ebookAsin, ISyncRelationship relationship) {
                out.println("sync file download failed for " + ebookAsin);
            }
        });
        launcher.printServices();
        return launcher;
    }

    /**
     * Creates the four ToDo handlers as the firmware does, and registers them with the ToDo channel for their topics;
     * the Audible one is also the device's download handler of audiobooks.
     */
    private static void startToDoHandlers() {
        ServiceAccessor services = ServiceRegistry::getService;
        ToDo toDo = Framework.getService(ToDo.class);
        AudibleToDoHandler audible = new AudibleToDoHandler(services);
        for (String action : new String[] { "download", "remove", "cancel" }) {
            for (String type : new String[] { "audi", "ausp" }) {
                toDo.registerHandler("legacy." + action + "." + type, audible);
            }
        }
        ServiceRegistry.register(ContentDownloadHandler.class, audible);
        toDo.registerHandler("legacy.UPD_LPHD.AUDI", new LastPositionHeardToDoHandler(services));
        toDo.registerHandler("legacy.UPD_ANOT.AUDI", new UpdateAnnotationsToDoHandler(services));
        toDo.registerHandler("legacy.DOWNLOAD.AUCM", new CompanionMappingToDoHandler(services));
    }

    /**
     * @return the data of an event as text: the download events by their fields
     */
    private static String describe(Object data) {
        if (data instanceof ProgressiveFileDownloadEvent) {
            ProgressiveFileDownloadEvent progress = (ProgressiveFileDownloadEvent) data;
            // The handler sends the audio's reach and length (ms), and the file's size and the download's (bytes).
            return progress.getAsin() + " audio to " + progress.getDownloadedBytes() + " of "
                    + progress.getTotalBytes() + " ms, " + progress.getStartOffset() + " of "
                    + progress.getEndOffset() + " bytes";
        }
        if (data instanceof AudiobookDownloadEvent) {
            AudiobookDownloadEvent download = (AudiobookDownloadEvent) data;
            return download.getAudiobookAsin() + " (companion ebook " + download.getEbookAsin() + ")";
        }
        return String.valueOf(data);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Runs one typed command and waits for the jobs it started.
     *
     * @return false once the command asks the program to end
     */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "help":
                    out.println(HELP);
                    break;
                case "quit":
                    return false;
                case "services":
                    printServices();
                    break;
                case "lph":
                    lph(words);
                    break;
                case "bookmark":
                    bookmark(words);
                    break;
                case "bookmarks":
                    bookmarks(words[1]);
                    break;
                case "annotations":
                    new AnnotationsUpdater().updateAnnotations(words[1], "AUDI", AudibleFileMetadata.FORMAT_AAX_22_32,
                            AudibleSdkUtil.getDefaultVersion(), words.length > 2 && "lph".equals(words[2]));
                    ThreadPool.getInstance().awaitIdle(10000);
                    out.println("annotations updater finished for " + words[1]);
                    bookmarks(words[1]);
                    break;
                case "journal":
                    for (Object annotation : Framework.getService(JournalingService.class).getJournal()) {
                        out.println("journaled " + annotation);
                    }
                    out.println("journal uploads scheduled: "
                            + Framework.getService(WhisperSyncV1.class).getScheduledUploads());
                    break;
                case "load":
                case "play":
                case "pause":
                case "unload":
                case "seek":
                case "forward":
                case "back":
                case "speed":
                case "status":
                    player(words);
                    break;
                case "stats":
                    stats();
                    break;
                case "suspend":
                    Framework.getService(PowerService.class).suspend();
                    out.println("device suspended");
                    break;
                case "wake":
                    Framework.getService(PowerService.class).wake();
                    out.println("device awake");
                    break;
                case "usb":
                    if ("mount".equals(words[1])) {
                        Framework.getService(UserStoreService.class).mount();
                    } else {
                        Framework.getService(UserStoreService.class).unmount();
                    }
                    out.println("usb " + words[1]);
                    break;
                case "bt":
                    bluetooth(words);
                    break;
                case "avrcp":
                    Framework.getService(BTService.class).press(BluetoothListener.AvrcpCommand.valueOf(words[1]));
                    out.println("pressed " + words[1]);
                    break;
                case "signin":
                    Framework.getService(AmazonRegistrationService.class).register(new AmazonRegistrationService.Account(
                            words[1], words.length > 2 ? words[2] : SAMPLE_CUSTOMER, "kindle-launcher"));
                    out.println("signed in to " + words[1]);
                    break;
                case "signout":
                    Framework.getService(AmazonRegistrationService.class).deregister();
                    out.println("signed out");
                    break;
                case "wifi":
                    Framework.getService(Wireless.class).setWifi("on".equals(words[1]));
                    out.println("wifi " + words[1]);
                    break;
                case "marketplace":
                    marketplace();
                    break;
                case "add":
                    String way = words.length > 3 && words[3].matches("archived|sideloaded") ? words[3] : "";
                    add(words[1], words[2], way,
                            String.join(" ", Arrays.copyOfRange(words, way.isEmpty() ? 3 : 4, words.length)));
                    break;
                case "catalog":
                    for (CatalogEntry entry : Framework.getService(CatalogService.class).entries()) {
                        out.println(entry);
                    }
                    break;
                case "sync":
                    Framework.getService(ChromeHeaderBar.class).press(ChromeHeaderBarEvent.Event.SYNC);
                    out.println("sync pressed");
                    break;
                case "lipc":
                    LipcService.getInstance().getDefaultSource().getTarget(words[1])
                            .sendEvent(words[2], Arrays.copyOfRange(words, 3, words.length));
                    out.println("sent " + words[1] + " " + words[2]);
                    break;
                case "syncfile":
                    syncfile(words[1]);
                    break;
                case "product":
                    product(words[1]);
                    break;
                case "size":
                    CatalogItem audiobook = new AudibleCatalogUtils(Framework.getService(CatalogService.class))
                            .findAudibleItemByCdeKey(words[1]);
                    out.println("content size of " + words[1] + ": " + Framework.getService(AudibleMetadataService.class)
                            .getAudibleContentSize(words[1], null, audiobook == null ? null : audiobook.getLocation())
                            + " bytes");
                    break;
                case "companion":
                    companion(words[1]);
                    break;
                case "profile":
                    Profile.HouseholdRole role = words.length > 2
                            ? Profile.HouseholdRole.valueOf(words[2].toUpperCase(Locale.ROOT)) : Profile.HouseholdRole.ADULT;
                    Framework.getService(HouseholdService.class).switchProfile(new Profile(words[1], role));
                    out.println("active profile: " + words[1] + " (" + role + ")");
                    break;
                case "deleteprofile":
                    household.deleteProfile(words.length > 1 ? words[1] : "");
                    out.println("profile deleted: " + (words.length > 1 ? words[1] : ""));
                    break;
                case "profiles":
                    String[] files = new File(AudibleSdkUtil.getAudibleDirectory()).list((dir, name) -> name.endsWith(".db"));
                    Arrays.sort(files);
                    out.println("Audible databases: " + String.join(", ", files));
                    break;
                case "activate":
                case "deactivate":
                    activation("activate".equals(words[0]));
                    break;
                case "activated":
                    out.println("activated: " + (Framework.getService(AudibleActivationService.class).isActivated()
                            ? "yes" : "no"));
                    break;
                case "membership":
                    out.println("active Audible membership: "
                            + (Framework.getService(AudibleJit.class).hasActiveAudibleMembership() ? "yes" : "no"));
                    break;
                case "network":
                    out.println("network available: " + (AudibleSdkUtil.isNetworkConnected(
                            Framework.getService(Wireless.class)) ? "yes" : "no"));
                    out.println("Audible download active: "
                            + (Framework.getService(AudiblePlatformSdkUtils.class).cancelDownload() ? "yes" : "no"));
                    break;
                case "todo":
                    String[] item = line.trim().split("\\s+", 3);
                    toDo(item[1], item.length > 2 ? item[2] : null);
                    break;
                case "download":
                    download(words[1]);
                    break;
                case "transfers":
                    transfers();
                    break;
                case "removetitle":
                    Framework.getService(AudiblePlatformSdkUtils.class).removeTitleFromPlayer(words[1]);
                    out.println("removed " + words[1] + " from the player");
                    break;
                case "open":
                    openEbook(words);
                    break;
                case "page":
                    int page = Framework.getService(IKindleReaderSDK.class).getReaderManager().turnPage(
                            "next".equals(words[1]) ? ReaderNavigationEvent.EventType.NEXT_PAGE
                            : "prev".equals(words[1]) ? ReaderNavigationEvent.EventType.PREVIOUS_PAGE
                            : ReaderNavigationEvent.EventType.JUMP_PAGE, words.length > 2 ? Integer.parseInt(words[2]) : 0);
                    out.println(page < 0 ? "no book open" : "page at position " + page);
                    break;
                case "listen":
                    listen("menu".equals(words[1]));
                    break;
                case "close":
                    out.println(Framework.getService(IKindleReaderSDK.class).getReaderManager().closeBook()
                            ? "closed" : "no book open");
                    ThreadPool.getInstance().awaitIdle(10000);
                    printScreen();
                    break;
                case "update":
                    out.println("update of " + words[1] + " (" + words[2] + "): " + Framework.getService(
                            IKindleReaderSDK.class).getContentManager().getUpdateState(
                            new ContentUpdateAttributes(words[1])));
                    break;
                case "reader":
                    reader();
                    break;
                default:
                    out.println("unknown command: " + words[0] + " (help lists the commands)");
            }
            settle();
        } catch (Exception e) {
            out.println("failed: " + e.getMessage());
        }
        return true;
    }

    /**
     * Waits for the jobs that a command started: the framework's pool, and the thread of its own on which the Audible
     * ToDo handler post-processes a finished download.
     */
    private static void settle() throws InterruptedException {
        ThreadPool.getInstance().awaitIdle(10000);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AudibleTransferPostProcessingThread".equals(thread.getName())) {
                thread.join(10000);
                ThreadPool.getInstance().awaitIdle(10000);
            }
        }
    }

    /**
     * Delivers a ToDo item from the servers, as the device's ToDo channel does; the statuses that its handler
     * reports are printed as "todo ITEM status CODE TEXT".
     */
    private void toDo(String topic, String payload) {
        ToDoItem item = new ToDoItem("todo-" + toDoItems.incrementAndGet(), topic, payload);
        out.println("todo " + item.getId() + " " + topic + " delivered");
        Boolean taken = Framework.getService(ToDo.class).deliver(item);
        out.println(taken == null ? "todo " + item.getId() + ": no handler for " + topic
                : "todo " + item.getId() + (taken ? " taken" : " not taken") + " by its handler");
    }

    /**
     * The user downloads an archived audiobook from the library: the device hands its catalog entry to the download
     * handler of audiobooks.
     */
    private void download(String asin) {
        CatalogItem item = (CatalogItem) new AudibleCatalogUtils(Framework.getService(CatalogService.class))
                .findArchivedAudibleEntry(asin);
        if (item == null) {
            out.println("no archived audiobook " + asin + " in the catalog");
            return;
        }
        ContentDownloadHandler handler = Framework.getService(ContentDownloadHandler.class);
        out.println("download of " + asin + (handler.a(item, handler.b(item)) ? " started" : " not started"));
    }

    private void transfers() {
        Map<String, Transfer> transfers = Framework.getService(TransferService.class).getTransfers();
        if (transfers.isEmpty()) {
            out.println("no transfers");
        }
        for (Transfer transfer : transfers.values()) {
            out.println("transfer " + transfer.getId() + " " + transfer.dbX() + ": status " + transfer.getStatus()
                    + " (" + TRANSFER_STATES.getOrDefault(transfer.getStatus(), "?") + ") to " + transfer.getPath());
        }
    }

    /**
     * Asks the activation service to activate or deactivate the device, as the Audible app does, waits for the
     * answer, and prints the activation metrics that the service logged.
     */
    private void activation(boolean activate) throws InterruptedException {
        AudibleActivationService service = Framework.getService(AudibleActivationService.class);
        int before = DeviceMetricLogger.getLogged().size();
        if (activate) {
            service.activate();
        } else {
            service.deactivate();
        }
        out.println((activate ? "activate" : "deactivate") + " requested");
        ThreadPool.getInstance().awaitIdle(10000);
        List<String> logged = DeviceMetricLogger.getLogged();
        for (String metric : logged.subList(before, logged.size())) {
            if (metric.startsWith("ActivationService/")) {
                out.println("metric " + metric);
            }
        }
    }

    /**
     * Waits for the uploads under way, then prints, in the order they came, the bodies of the uploads that the web
     * stand-in got for the stats path.
     */
    private void stats() throws IOException, InterruptedException {
        ThreadPool.getInstance().awaitIdle(10000);
        File root = web.getAbsoluteFile().getParentFile();
        File log = new File(root, WebStandIn.LOG_NAME);
        List<String> lines = log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Arrays.asList();
        int count = 0;
        for (String line : lines) {
            String[] parts = line.split(" ");
            if (parts.length > 3 && parts[1].endsWith(STATS_PATH)) {
                String body = new String(Files.readAllBytes(new File(root, parts[3]).toPath()), StandardCharsets.UTF_8);
                out.println("stats upload " + ++count + ": " + parts[0] + " " + parts[1] + " " + body.trim());
            }
        }
        out.println(count + " stats upload(s)");
    }

    /**
     * Opens an ebook of the device's catalog in the reader, as the user does from the library, and shows it.
     */
    private void openEbook(String[] words) throws InterruptedException {
        CatalogEntry entry = new AudibleCatalogUtils(Framework.getService(CatalogService.class))
                .findActiveEbookEntry(words[1]);
        if (entry == null) {
            out.println("no ebook " + words[1] + " on the device");
            return;
        }
        List<String> options = Arrays.asList(words).subList(2, words.length);
        IBook.BookType type = IBook.BookType.MOBI8;
        for (IBook.BookType each : IBook.BookType.values()) {
            type = options.contains(each.name()) ? each : type;
        }
        Framework.getService(IKindleReaderSDK.class).getReaderManager().openBook(new IBook(new IBookMetadata(words[1],
                ((CatalogItem) entry).getGUID(), IBookMetadata.ContentType.BOOK_TYPE_EBOOK, options.contains("sample")), type));
        out.println("opened " + words[1] + " (" + type + (options.contains("sample") ? ", sample" : "") + ")");
        ThreadPool.getInstance().awaitIdle(10000);
        printScreen();
    }

    /**
     * Taps Switch to listening (the bottom chrome's button or the overflow menu's item), waits for what it
     * started, and prints the booklets launched.
     */
    private void listen(boolean menu) throws Exception {
        IKindleReaderSDK reader = Framework.getService(IKindleReaderSDK.class);
        int before = Framework.getService(BookletServices.class).getLaunched().size();
        boolean tapped = menu ? reader.getReaderUIManager().selectOverflowMenuItem("SwitchToListeningMenuId")
                : reader.getReaderUIManager().tapBottomChromeItem(0);
        if (!tapped) {
            out.println(menu ? "no Switch to listening item in the overflow menu" : "no button in the bottom chrome");
            return;
        }
        out.println(menu ? "selected the overflow menu item" : "tapped the bottom chrome button");
        ThreadPool.getInstance().awaitIdle(10000);
        SwingUtilities.invokeAndWait(() -> { });
        List<URI> launched = Framework.getService(BookletServices.class).getLaunched();
        for (URI uri : launched.subList(before, launched.size())) {
            out.println("booklet " + uri.getAuthority() + " launched: " + uri);
        }
        if (launched.size() == before) {
            out.println("no booklet launched");
        }
    }

    /**
     * Prints the open book and the reader's screen items: the bottom chrome's and the overflow menu's labels.
     */
    private void printScreen() {
        IKindleReaderSDK reader = Framework.getService(IKindleReaderSDK.class);
        IBook book = reader.getReaderManager().getCurrentBook();
        out.println(book == null ? "no book open" : "open book: " + book.getBookMetadata().getASIN() + ", page at position "
                + reader.getReaderManager().getCurrentBookNavigator().getCurrentPageStartPosition().getIntPosition());
        StringJoiner chrome = new StringJoiner(", ", "bottom chrome: [", "]");
        for (ReaderChromeItem item : reader.getReaderUIManager().getBottomChromeItems()) {
            JComponent component = item.getComponent();
            Object label = component.getClientProperty("aria-label");
            chrome.add(label != null ? label.toString() : component.getName());
        }
        StringJoiner menu = new StringJoiner(", ", "overflow menu: [", "]");
        for (AbstractReaderAction action : reader.getReaderUIManager().getOverflowMenu()) {
            menu.add(String.valueOf(action.getValue("Name")));
        }
        out.println(chrome);
        out.println(menu);
    }

    /**
     * Prints what the reader has registered and shows, the Audible mode of the open book, the sync positions and
     * read states it holds, and the booklets launched.
     */
    private void reader() {
        IKindleReaderSDK reader = Framework.getService(IKindleReaderSDK.class);
        StringJoiner handlers = new StringJoiner(", ", "reader handlers: [", "]");
        for (Object handler : reader.getReaderManager().getHandlers()) {
            handlers.add(handler.getClass().getSimpleName());
        }
        StringJoiner providers = new StringJoiner(", ", "content dependency providers: [", "]");
        for (Object provider : reader.getContentManager().getProviders()) {
            providers.add(provider.getClass().getSimpleName());
        }
        out.println(handlers);
        out.println(providers);
        printScreen();
        IBook book = reader.getReaderManager().getCurrentBook();
        if (book != null) {
            out.println("Audible mode of " + book.getBookMetadata().getASIN() + ": "
                    + AudiblePreferences.getInstance().getProperty(book.getBookMetadata().getASIN()));
        }
        out.println("sync data providers: " + reader.getSyncManager().getProviderCount());
        reader.getSyncManager().getSyncPositions().forEach(
                (key, position) -> out.println("sync position of " + key + ": " + position));
        Framework.getService(ContentReadStateService.class).getReadStates().forEach(
                (key, state) -> out.println("read state of " + key + ": " + state));
        out.println("booklets launched: " + Framework.getService(BookletServices.class).getLaunched().size());
    }

    private void printServices() {
        out.println("services up: " + String.join(", ", ServiceRegistry.registered()));
        for (AbstractSimpleService waiting : ServiceRegistry.waiting()) {
            out.println("waiting for its dependencies: " + waiting.getClass().getSimpleName());
        }
    }

    private void add(String asin, String type, String way, String title) throws InterruptedException {
        boolean ebook = "EBOK".equals(type);
        String mimeType = ebook ? "application/x-mobipocket-ebook" : "audio/vnd.audible.aax";
        if ("archived".equals(way)) {
            // As the archive sync does: an entry of the cloud library, with no file on the device.
            Framework.getService(CatalogService.class).addItem(asin, type, title, null, mimeType, true);
            out.println("added archived " + type + " " + asin + ": " + title);
            return;
        }
        File audible = new File(AudibleSdkUtil.getAudibleDirectory());
        File file = ebook ? new File(audible.getParentFile(), "documents/" + asin + ".azw3") : new File(audible, asin + ".aax");
        Runnable store = () -> {
            try {
                file.getParentFile().mkdirs();
                File sample = new File(web, "audible-files/" + asin + ".aax");
                if (!ebook && sample.isFile()) {
                    Files.copy(sample.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.write(file.toPath(), title.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Framework.getService(CatalogService.class).addItem(asin, type, title, file.getPath(), mimeType, false);
        };
        if (ebook && way.isEmpty()) {
            Framework.getService(TransferService.class).download(
                    "{\"cdeKey\":\"" + asin + "\",\"cdeType\":\"EBOK\"}", store);
        } else {
            store.run();
        }
        out.println("added " + type + " " + asin + ": " + title);
    }

    private void syncfile(String ebookAsin) throws HushpuppyRepoException {
        SyncFileController controller = SyncFileController.getInstance();
        IWsPositionSyncManager manager = syncManagers.get(ebookAsin);
        if (manager == null) {
            // As the reader's plug-in asks for an open ebook; with no stored relationship the controller checks
            // in the background for a sideloaded pair and requests its sync file.
            manager = controller.getPositionSyncManager(ebookAsin, null);
        }
        out.println("sync file state of " + ebookAsin + ": " + controller.getSyncFileState(ebookAsin));
        List<ISyncRelationship> stored = HushpuppyRepository.getInstance().findSyncRelationships(ebookAsin, null);
        File file = stored.isEmpty() ? null : controller.createSyncFile(stored.get(0), true, null);
        if (file == null) {
            out.println("no sync file for " + ebookAsin);
            return;
        }
        out.println("sync file " + file.getName() + " of audiobook " + stored.get(0).getSyncAsin());
        if (manager == null) {
            return;
        }
        for (int step = 0; step <= 5; step++) {
            long ebook = manager.getStartPosition() * step / 4;
            out.println("ebook " + ebook + " (" + manager.getRangeMembership(ebook) + ") -> audio "
                    + manager.adjustPosition(ebook));
        }
        for (int step = 0; step <= 5; step++) {
            long audio = manager.getEndPosition() * step / 4;
            out.println("audio " + audio + " -> ebook " + manager.offsetPosition(audio));
        }
    }

    private void product(String asin) {
        AudibleMetadataService service = Framework.getService(AudibleMetadataService.class);
        PersistentProduct product = service.getPersistentProduct(asin);
        out.println(product == null ? "no product for " + asin
                : "product " + asin + ": formats " + new TreeSet<>(product.getAvailableCodecs()));
        out.println("preferred format of " + asin + ": " + service.selectPreferredDownloadFormat(product));
    }

    private void companion(String asin) {
        CompanionMappingService service = Framework.getService(CompanionMappingService.class);
        String audiobook = service.findAudiobookAsin(asin, EBookFormat.UNKNOWN);
        String ebook = service.findEbookAsin(asin);
        out.println(audiobook != null ? "companion of " + asin + ": audiobook " + audiobook
                : ebook != null ? "companion of " + asin + ": ebook " + ebook
                : "no companion for " + asin);
    }

    private void marketplace() {
        WSMarketplaceService service = Framework.getService(WSMarketplaceService.class);
        String marketplace = new RegistrationHelper(Framework.getService(AmazonRegistrationService.class))
                .getCurrentMarketplace();
        out.println("marketplace " + marketplace + ": known " + service.isMarketplaceKnown(marketplace)
                + ", supported " + service.isMarketplaceSupported(marketplace));
        out.println("marketplace codes: " + service.getMarketplaceCodes());
        IMarketplaceEndpoints endpoints = service.getEndpoints(marketplace);
        if (endpoints != null) {
            out.println("companion mapping full: " + endpoints.getFullCompanionMappingUrl());
            out.println("companion mapping partial: " + endpoints.getPartialCompanionMappingUrl());
            out.println("price: " + endpoints.getPriceUrl());
            out.println("buy: " + endpoints.getBuyUrl());
        }
    }

    private void lph(String[] words) throws Exception {
        String asin = words[1];
        if (words.length > 2) {
            boolean inPlayer = open(asin);
            AudibleAnnotationsManager.getInstance().saveLocalLph(
                    new AudibleLPH(asin, Long.parseLong(words[2]), new Date(), AnnotationType.LOCAL_LPH), true, true);
            if (inPlayer) {
                seek(words[2], false, false);
                ThreadPool.getInstance().awaitIdle(10000);
            }
        }
        AudibleLPH lph = AudibleAnnotationsRepository.getInstance().getLph(asin, AnnotationType.LOCAL_LPH);
        out.println(lph == null ? "no last position heard for " + asin
                : "last position heard for " + asin + ": " + lph.getStartPosition() + " ms"
                + (Boolean.TRUE.equals(lph.getSynced()) ? ", finished" : ""));
        AudibleLPH remote = AudibleAnnotationsRepository.getInstance().getLph(asin, AnnotationType.REMOTE_LPH);
        if (remote != null) {
            out.println("remote position heard for " + asin + ": " + remote.getStartPosition() + " ms");
        }
    }

    /** Moves the player to a position; one past what the file holds is refused. */
    private void seek(String ms, boolean andSave, boolean sendTelemetry) throws Exception {
        try {
            Framework.getService(AudibleAudioPlayer.class).play(Integer.parseInt(ms), false, andSave, sendTelemetry);
        } catch (IndexOutOfBoundsException e) {
            out.println("seek refused: " + ms + " ms is past what the file holds");
        }
    }

    private void player(String[] words) throws Exception {
        AudibleAudioPlayer player = Framework.getService(AudibleAudioPlayer.class);
        switch (words[0]) {
            case "load":
                File file = new File(words[1]);
                player.setFilePath((file.isFile() ? file : bookFile(words[1])).getPath());
                out.println("loaded " + player.getMetadata().getTitle() + " at " + player.getPosition() + " ms");
                return;
            case "play":
                player.prepare();
                break;
            case "pause":
                player.pause();
                break;
            case "unload":
                player.reset();
                out.println("unloaded");
                return;
            case "seek":
                seek(words[1], true, true);
                break;
            case "forward":
                player.jumpBack();
                break;
            case "back":
                player.jumpForward();
                break;
            case "speed":
                player.setPlaybackSpeed(Float.parseFloat(words[1]));
                break;
            default:
                break;
        }
        ThreadPool.getInstance().awaitIdle(10000);
        status(player);
    }

    private void status(AudibleAudioPlayer player) {
        AudibleFileMetadata metadata = player.getMetadata();
        if (metadata == null) {
            out.println("player: no audiobook loaded");
            return;
        }
        String chapter = "chapter " + (player.getJumpForwardSeconds() + 1) + " of " + metadata.getChapterCount();
        try {
            chapter += ", " + player.getJumpBackSeconds() + " ms into it, " + player.getDuration() + " ms left in it";
        } catch (IndexOutOfBoundsException e) {
            chapter += ", no chapter data";
        }
        out.println("player: " + metadata.getTitle() + " (" + metadata.getAsin() + "), " + chapter + ", position "
                + player.getPosition() + " of " + metadata.getDuration() + " ms, "
                + (player.isPlaying() ? "playing" : "not playing") + ", speed " + player.getPlaybackSpeed());
    }

    private void bluetooth(String[] words) throws InterruptedException {
        BTService bluetooth = Framework.getService(BTService.class);
        if (words.length > 1 && "connect".equals(words[1])) {
            bluetooth.connect("00:11:22:33:44:55");
        } else if (words.length > 1) {
            bluetooth.disconnect();
        }
        Thread.sleep(200);
        out.println("headset " + (bluetooth.bPK() == null ? "not connected" : "connected") + "; shows "
                + bluetooth.getMetaData() + "; playback " + bluetooth.getPlaybackData());
    }

    private void bookmark(String[] words) throws AudioException, InterruptedException {
        String asin = words[2];
        String note = words.length > 4 ? String.join(" ", Arrays.copyOfRange(words, 4, words.length)) : null;
        Date now = new Date();
        AudibleBookmark bookmark = new AudibleBookmark(asin, Long.parseLong(words[3]), note, now, now);
        AudibleAnnotationsManager manager = AudibleAnnotationsManager.getInstance();
        open(asin);
        switch (words[1]) {
            case "add":
                manager.addBookmark(bookmark, true);
                break;
            case "update":
                manager.updateBookmark(bookmark, true);
                break;
            case "delete":
                manager.deleteBookmark(bookmark, true);
                break;
            case "restore":
                manager.restoreBookmark(bookmark, true);
                break;
            case "remove":
                manager.removeBookmarkAt(bookmark, true);
                break;
            default:
                out.println("unknown bookmark change: " + words[1]);
                return;
        }
        ThreadPool.getInstance().awaitIdle(10000);
        bookmarks(asin);
    }

    private void bookmarks(String asin) {
        List<AudibleBookmark> bookmarks = AudibleAnnotationsRepository.getInstance().getBookmarks(asin);
        bookmarks.sort(Comparator.comparingLong(AudibleBookmark::getStartPosition));
        out.println(bookmarks.size() + " bookmark(s) of " + asin);
        for (AudibleBookmark bookmark : bookmarks) {
            out.println("bookmark " + asin + " at " + bookmark.getStartPosition() + " ms: "
                    + (bookmark.getNote() == null ? "(no note)" : bookmark.getNote()));
        }
    }

    /**
     * Loads the audiobook in the player, as the Audible app does for the title it shows, unless it is loaded.
     * An ASIN with no file on the device leaves the player as it is.
     *
     * @return true if the audiobook is the one loaded in the player
     */
    private boolean open(String asin) throws AudioException {
        AudibleAudioPlayer player = Framework.getService(AudibleAudioPlayer.class);
        File file = bookFile(asin);
        if (file.isFile() && !file.getPath().equals(player.getFilePath())) {
            player.setFilePath(file.getPath());
        }
        return file.getPath().equals(player.getFilePath());
    }

    /**
     * @return the file of an audiobook on the device, as the library has it: its catalog entry's location, else
     *         "ASIN.aax" of the Audible folder
     */
    private static File bookFile(String asin) {
        CatalogEntry entry = new AudibleCatalogUtils(Framework.getService(CatalogService.class))
                .findActiveAudibleEntry(asin);
        return entry != null && entry.getLocation() != null ? new File(entry.getLocation())
                : new File(AudibleSdkUtil.getAudibleDirectory(), asin + ".aax");
    }

    /**
     * Starts the program with the device's folders under the folder named by the system property
     * "device.root" (default "target/device"), then reads commands from standard input.
     */
    public static void main(String[] args) throws Exception {
        Launcher launcher = start(new File(System.getProperty("device.root", "target/device")), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("type help for the commands");
        String line;
        while ((line = in.readLine()) != null && launcher.execute(line)) {
            System.out.flush();
        }
        System.exit(0);
    }
}
