/*
 * Tests the switch-to-listening feature end to end on one device that every test shares:
 * startDevice sets a German default locale, signs in and adds one audiobook and three ebooks
 * before any test runs. Tests drive the device through text commands and check the command output,
 * so each test closes or unloads whatever it opened to leave the shared device as it found it,
 * since no test may rely on running after another. One test instead builds the handler directly to
 * cover every household role.
 */
package com.amazon.audible.krx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.audible.platform.sdk.hushpuppy.navigation.CompanionNotFoundException;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.notification.services.impl.AudibleNotificationServiceImpl;
import com.amazon.kindle.booklet.BookletServices;
import com.amazon.kindle.krx.IKindleReaderSDK;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.reader.commons.interfaces.IBook;
import com.amazon.kindle.reader.commons.interfaces.IBookMetadata;
import com.amazon.kindle.restricted.runtime.Device;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class SwitchToListeningTest {
    /**
     * The label expected in the bottom chrome and the overflow menu; it is in German because
     * startDevice makes Germany the default locale.
     */
    private static final String LABEL = "Zum H\u00f6rbuch wechseln";

    private static Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        device = Device.start();
        device.run("signin ATVPDKIKX0DER");
        // In these tests B00AUDIO01 is the companion audiobook of B00EBOOK01, B00EBOOK02 has a
        // companion that is not owned, and B00EBOOK09 serves as the ebook without a sync pair.
        device.run("add B00AUDIO01 AUDI First Book");
        device.run("add B00EBOOK01 EBOK First Book");
        device.run("add B00EBOOK02 EBOK Second Book");
        device.run("add B00EBOOK09 EBOK Other Book");
    }

    @Test
    public void openShowsTheButtonAndTheMenuItemInTheDevicesLanguageAndCloseRemovesThem() {
        String open = device.run("open B00EBOOK01");
        assertTrue(open, open.contains("bottom chrome: [" + LABEL + "]") && open.contains("overflow menu: [" + LABEL + "]"));
        assertTrue(device.run("reader").contains("Audible mode of B00EBOOK01: EBOK"));
        String close = device.run("close");
        assertTrue(close, close.contains("bottom chrome: []") && close.contains("overflow menu: []"));
    }

    @Test
    public void aSampleOrAnEbookWithNoCompanionGetsNeither() {
        // A sample of the paired ebook, the ebook with no companion and the one whose companion is
        // not owned must all open with an empty chrome and menu.
        for (String ebook : new String[] {"B00EBOOK01 sample", "B00EBOOK09", "B00EBOOK02"}) {
            String open = device.run("open " + ebook);
            assertTrue(open, open.contains("bottom chrome: []") && open.contains("overflow menu: []"));
        }
        device.run("close");
    }

    @Test
    public void theButtonComesOnOpenTheMenuItemWhenShownAndNoneInAChildProfile() throws Exception {
        IBook book = new IBook(new IBookMetadata("B00EBOOK01", "CR!B00EBOOK01",
                IBookMetadata.ContentType.BOOK_TYPE_EBOOK, false), IBook.BookType.MOBI8);
        // Each role gets a fresh reader and handler, so items left by one role cannot count for
        // the next. The button must be in the chrome right after open, but the menu item must only
        // appear after onBookShown, and a child profile gets neither.
        for (Profile.HouseholdRole role : Profile.HouseholdRole.values()) {
            IKindleReaderSDK reader = new IKindleReaderSDK();
            EbookOpenCloseAudibleHandler handler = new EbookOpenCloseAudibleHandler(reader,
                    Framework.getService(CompanionMappingService.class), SyncFileController.getInstance(),
                    new AudibleNotificationServiceImpl(), new HouseholdService(new Profile("p9", role)));
            handler.onBookOpened(book, true);
            int buttons = reader.getReaderUIManager().getBottomChromeItems().size();
            assertEquals(role.name(), 0, reader.getReaderUIManager().getOverflowMenu().size());
            handler.onBookShown(book);
            int menuItems = reader.getReaderUIManager().getOverflowMenu().size();
            handler.onBookClosed(book, true);
            assertEquals(role.name(), role == Profile.HouseholdRole.CHILD ? 0 : 1, buttons);
            assertEquals(role.name(), role == Profile.HouseholdRole.CHILD ? 0 : 1, menuItems);
        }
    }

    @Test
    public void listenOpensTheAudibleAppAtTheCompanionAudiobook() {
        device.run("open B00EBOOK01");
        for (String tap : new String[] {"listen button", "listen menu"}) {
            String listen = device.run(tap);
            assertTrue(listen, listen.contains("booklet com.lab126.audible launched: app://com.lab126.audible/")
                    && listen.contains("/B00AUDIO01.aax?asin=B00AUDIO01&"));
        }
        device.run("close");
    }

    @Test
    public void anEbookWhoseCompanionIsNotOwnedTakesTheCompanionNotFoundPath() {
        // Counts the launched booklets first, so the last assertion proves that the failed
        // navigation launched nothing.
        int launched = Framework.getService(BookletServices.class).getLaunched().size();
        try {
            Framework.getService(CompanionMappingService.class).getNavigationManager()
                    .navigateToAudiobook("B00EBOOK02", EBookFormat.MOBI8);
            fail();
        } catch (CompanionNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("full companion"));
        }
        assertEquals(launched, Framework.getService(BookletServices.class).getLaunched().size());
    }

    @Test
    public void aPageTurnSetsTheAudiobooksLastPositionHeardFromTheSyncFile() {
        device.run("open B00EBOOK01");
        device.run("page jump 0");
        // From position 0 one page turn lands at 500, which the sync file maps to 30000 ms of
        // audio; a jump to 1500 maps to 120000 ms.
        assertTrue(device.run("page next").contains("page at position 500"));
        assertTrue(device.run("lph B00AUDIO01").contains("B00AUDIO01: 30000 ms"));
        device.run("page jump 1500");
        assertTrue(device.run("lph B00AUDIO01").contains("B00AUDIO01: 120000 ms"));
        device.run("close");
    }

    @Test
    public void pausingTheAudiobookWithTheEbookClosedMovesTheReadersSyncPosition() throws Exception {
        device.run("load B00AUDIO01");
        device.run("seek 75000");
        device.run("play");
        StringBuilder seen = new StringBuilder(device.run("pause"));
        // Polls the reader output every 100 ms, at most 50 times (about five seconds), because the
        // new sync position is not there right after pause; 75000 ms of audio maps back to ebook
        // position 900.
        for (int i = 0; i < 50 && !seen.toString().contains("sync position of B00EBOOK01: 900"); i++) {
            Thread.sleep(100);
            device.execute("reader");
            seen.append(device.output());
        }
        // Unloads before asserting, so a failing assertion still leaves the shared device without
        // a loaded audiobook.
        device.run("unload");
        assertTrue(seen.toString(), seen.toString().contains("sync position of B00EBOOK01: 900"));
        assertTrue(seen.toString(), seen.toString().contains("event POSITION_SYNCED_TO_READER"));
    }

    @Test
    public void playingToTheEndMarksTheAudiobookRead() throws Exception {
        device.run("load B00AUDIO01");
        // Starts close to the end so that playback can reach it within the 5000 limit passed to
        // until.
        device.run("seek 1799000");
        device.run("play");
        device.until("reader", "read state of B00AUDIO01: READ_AUTOMATIC", 5000);
        device.run("unload");
    }

    @Test
    public void aYjUpdateIsRefusedForThePairWithItsSyncFile() {
        // The update of the ebook whose pair has a sync file is rejected by the plugin, while the
        // ebook without one comes back ready.
        assertTrue(device.run("update B00EBOOK01 EBOK").contains("FAILED_PLUGIN_AUDIBLE_REJECTED"));
        assertTrue(device.run("update B00EBOOK09 EBOK").contains("READY"));
    }
}
