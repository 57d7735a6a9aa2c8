/*
 * Builds an icon-only Swing button for the reader's bottom chrome; tapping it records a metric and
 * asks the navigation manager to open the companion audiobook for the current book. The
 * constructor captures the navigation manager, book id, format and metrics once. Each call to a
 * builds a fresh button from the shared plugin bundle, sizes it from the attributes passed in, and
 * wraps it in a ReaderChromeItem. update only logs.
 */
package com.amazon.audible.krx.ui;

import com.amazon.audible.krx.resources.AudibleReaderPluginResources;
import com.amazon.audible.platform.sdk.hushpuppy.navigation.CompanionNotFoundException;
import com.amazon.audible.platform.sdk.hushpuppy.navigation.NavigationManager;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.reader.commons.context.IReaderSessionContext;
import com.amazon.kindle.reader.commons.providers.BottomChromeItemProvider;
import com.amazon.kindle.reader.commons.ui.BottomChromeAttributes;
import com.amazon.kindle.reader.commons.ui.ReaderChromeItem;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Provides the bottom chrome button that switches to listening.
 */
public class AudibleBottomChromeItemProvider implements BottomChromeItemProvider {
	private static final Log LOG = Log.getLogger(AudibleBottomChromeItemProvider.class.getName());

	/**
	 * Message key with one "error" argument slot, filled with the exception message when
	 * navigation fails.
	 */
	private static final LogMessage unableToNavigateMessage = new LogMessage("UnableToNavigate", new String[]{"error"});

    private final NavigationManager navigationManager;
    private final String bookId;
    private final EBookFormat bookFormat;
    private final MetricsUtils metrics;

    public AudibleBottomChromeItemProvider(final NavigationManager navigationManager, final String bookId, final EBookFormat bookFormat, MetricsUtils metrics) {
        this.navigationManager = navigationManager;
        this.bookId = bookId;
        this.bookFormat = bookFormat;
        this.metrics = metrics;
    }

    /**
     * Creates the component to be shown.
     * @return The chrome item.
     */
	@Override
	public ReaderChromeItem a(IReaderSessionContext context, BottomChromeAttributes attribs) {
		LOG.info("Creating chrome item.");
		// A new button and listener are built on every call; nothing is cached on this provider.
		final ReaderChromeItem item = buildChromeItem(attribs);
		return item;
    }

    @Override
	public void update() {
		LOG.info("Just called update.");
	}

    /**
     * Helper method to load the text and icon images for the chrome button.
     * @return The ReaderChromeItem 
     */
    private ReaderChromeItem buildChromeItem (BottomChromeAttributes attribs) {

    	final ResourceBundle resourceBundle = AudibleReaderPluginResources.getResourceBundle();

        // The casts rely on the bundle storing ImageIcon objects under these keys, as
        // AudibleReaderPluginResources does; any other object type would throw ClassCastException
        // here.
        ImageIcon icon  = (ImageIcon) resourceBundle.getObject("switchtolistening.chrome.button.image");
        ImageIcon activeIcon = (ImageIcon) resourceBundle.getObject("switchtolistening.chrome.button.image.active");
        // The default bundle maps this key to an empty string, so the button shows only the
        // headphones icon.
        String buttonText = resourceBundle.getString("switchtolistening.chrome.button.text");

        final JButton button = new JButton(buttonText, icon);
        button.setPressedIcon(activeIcon);
        button.setBorder(null);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setAlignmentX(0.5f);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.setAlignmentY(0.5f);
        // Since the visible text is empty, the switch-to-listening string serves as the component
        // name and accessibility label instead.
        final String buttonName = resourceBundle.getString("switch.to.listening");
        button.setName(buttonName);
        AccessibleUtils.addAccessDataEntry(button, "aria-role", "button");
        AccessibleUtils.addAccessDataEntry(button, "aria-label", buttonName);

        // Preferred and maximum sizes both come from the attributes, so layout cannot stretch the
        // button past the size the chrome gives it.
        button.setPreferredSize(attribs.csa());
        button.setMaximumSize(attribs.csa());

        button.addActionListener((ActionEvent e) -> {
            // With no navigation manager the tap does nothing, not even the metric.
            if (navigationManager != null) {
                try {
                    // The metric is logged before navigating, so a tap is counted even when no
                    // companion audiobook is found.
                    metrics.logEventWithAsin("WhisperSyncForVoice", "SwitchToListeningHeadsetIconTap", bookId);
                    navigationManager.navigateToAudiobook(bookId, bookFormat);
                } catch (CompanionNotFoundException ex) {
                    // A missing companion is only logged, and the user stays in the book.
                    LOG.error(unableToNavigateMessage, new String[]{ex.getMessage()}, null);
                }
            }
        });

        return new ReaderChromeItem(button);
    }


}
