/*
 * Offers a single Switch To Listening entry for the reader's overflow menu; choosing it records a
 * metric and navigates to the companion audiobook. The constructor builds that one action from the
 * shared plugin bundle and the given book details and stores it. Both a and b return it, each call
 * in a fresh array.
 */
package com.amazon.audible.krx.ui;

import com.amazon.audible.krx.resources.AudibleReaderPluginResources;
import com.amazon.audible.platform.sdk.hushpuppy.navigation.CompanionNotFoundException;
import com.amazon.audible.platform.sdk.hushpuppy.navigation.NavigationManager;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.reader.commons.context.IReaderSessionContext;
import com.amazon.kindle.reader.commons.interfaces.MenuInserter;
import com.amazon.kindle.reader.commons.ui.AbstractReaderAction;
import com.amazon.kindle.reader.commons.ui.ActionDecorationAttributes;
import com.amazon.kindle.reader.commons.ui.ReaderOverflowMenuAction;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Adds a Switch To Listening option to the overflow menu.
 */
public class AudibleMenuInserter implements MenuInserter<ReaderOverflowMenuAction>  {
	private static final Log LOG = Log.getLogger(AudibleMenuInserter.class.getName());

	private static final LogMessage unableToNavigateMessage = new LogMessage("UnableToNavigate", new String[]{"error"});

	/**
	 * Holds exactly one action, which the constructor adds and which is never changed afterwards.
	 */
	private final List<SwitchToListeningAction> menuActions = new LinkedList<>();
	private static final int defaultPriority = 0;
    private final ResourceBundle resourceBundle;

    public AudibleMenuInserter(final NavigationManager navigationManager, final String bookId, final EBookFormat bookFormat, MetricsUtils metrics) {
        resourceBundle = AudibleReaderPluginResources.getResourceBundle();

        final String menuName = resourceBundle.getString("switch.to.listening");
		final SwitchToListeningAction SwitchToListeningAction = new SwitchToListeningAction(menuName, navigationManager, bookId, bookFormat, metrics);
        // Extra properties are stored on the action under string keys for the reader framework to
        // read.
        SwitchToListeningAction.putValue("decoration_attributes", new ActionDecorationAttributes(true, true));
        SwitchToListeningAction.putValue("lab126TestID", "SwitchToListeningMenuId");
        SwitchToListeningAction.putValue("key.app.switch.action", Boolean.TRUE);
        menuActions.add(SwitchToListeningAction);
	}

	@Override
	public ReaderOverflowMenuAction[] a(final IReaderSessionContext context) {
		// Typing the array as SwitchToListeningAction[] lets it be returned as the wider
		// ReaderOverflowMenuAction[] and AbstractReaderAction[] types; with one stored action the
		// result always has length 1.
		return menuActions.toArray(new SwitchToListeningAction[menuActions.size()]);
	}

	@Override
	public AbstractReaderAction[] b(final IReaderSessionContext context) {
		// Delegates so that both entry points expose the same action object.
		return a(context);
	}


    /**
     * The action that is responsible to do the swap. To be used as the onclick of the switch to listening.
     */
	private class SwitchToListeningAction extends ReaderOverflowMenuAction {
        private static final long serialVersionUID = 1L;

        private final NavigationManager navigationManager;
        private final MetricsUtils metrics;
        private final String bookId;
        private final EBookFormat bookFormat;

        SwitchToListeningAction(final String menuName, final NavigationManager navigationManager, final String bookId, final EBookFormat bookFormat, MetricsUtils metrics) {
        	// The menu label becomes the action name passed to the superclass; the other arguments
        	// are kept for the tap handler.
        	super(menuName);
        	this.navigationManager = navigationManager;
            this.bookId = bookId;
            this.bookFormat = bookFormat;
            this.metrics = metrics;
        }

        /**
         * Helper method to trigger the swap to listening page.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Without a navigation manager the tap is ignored, and no metric is logged either.
            if (navigationManager != null) {
                try {
                    // This event name differs from the bottom chrome button's, so the two entry
                    // points can be told apart; the event is recorded even if navigation then
                    // fails.
                    metrics.logEventWithAsin("WhisperSyncForVoice", "SwitchToListeningOverflowMenuTap", bookId);
                    navigationManager.navigateToAudiobook(bookId, bookFormat);
                } catch (CompanionNotFoundException ex) {
                    // When no companion audiobook is found, the failure is logged with the
                    // exception message and the reader stays open.
                    LOG.error(unableToNavigateMessage, new String[]{ex.getMessage()}, null);
                }
            }
        }

        @Override
        public int getPriority() {
            // Every instance reports the same fixed priority of 0.
            return defaultPriority;
        }
	}
}
