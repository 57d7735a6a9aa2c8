// Stands in for the reader SDK's UI manager (what IKindleReaderSDK.getReaderUIManager() gives).
package com.amazon.kindle.krx.ui;

import com.amazon.kindle.reader.commons.context.IReaderSessionContext;
import com.amazon.kindle.reader.commons.interfaces.MenuInserter;
import com.amazon.kindle.reader.commons.providers.BottomChromeItemProvider;
import com.amazon.kindle.reader.commons.ui.AbstractReaderAction;
import com.amazon.kindle.reader.commons.ui.BottomChromeAttributes;
import com.amazon.kindle.reader.commons.ui.ReaderChromeItem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * The reader's screen items of the open book: the bottom chrome, built from its item providers when it is shown,
 * and the overflow menu, built from the menu inserters when it is refreshed (and when an inserter leaves). The
 * screen is not drawn; a tap runs the item's action on the event thread. Here a plain class.
 */
public class IReaderUIManager {
    private static final IReaderSessionContext CONTEXT = new IReaderSessionContext() {
    };
    private static final BottomChromeAttributes ATTRIBUTES = new BottomChromeAttributes(new Dimension(60, 60));

    private final List<BottomChromeItemProvider> bottomChromeItemProviders = new CopyOnWriteArrayList<>();
    private final List<MenuInserter<?>> menuInserters = new CopyOnWriteArrayList<>();
    private volatile List<AbstractReaderAction> overflowMenu = Collections.emptyList();

    public void registerBottomChromeItemProvider(BottomChromeItemProvider provider) {
        if (provider != null && !bottomChromeItemProviders.contains(provider)) {
            bottomChromeItemProviders.add(provider);
        }
    }

    public void unregisterBottomChromeItemProvider(BottomChromeItemProvider provider) {
        bottomChromeItemProviders.remove(provider);
    }

    public void registerMenuInserter(MenuInserter<?> inserter) {
        if (inserter != null && !menuInserters.contains(inserter)) {
            menuInserters.add(inserter);
        }
    }

    public void unregisterMenuInserter(MenuInserter<?> inserter) {
        if (menuInserters.remove(inserter)) {
            refreshMenuItems();
        }
    }

    /**
     * Builds the overflow menu again from the inserters' items, higher priority first.
     */
    public void refreshMenuItems() {
        List<AbstractReaderAction> menu = new ArrayList<>();
        for (MenuInserter<?> inserter : menuInserters) {
            Collections.addAll(menu, inserter.a(CONTEXT));
        }
        menu.sort(Comparator.comparingInt(AbstractReaderAction::getPriority).reversed());
        overflowMenu = menu;
    }

    /**
     * @return the items of the bottom chrome, as the reader builds it when it shows it
     */
    public List<ReaderChromeItem> getBottomChromeItems() {
        List<ReaderChromeItem> items = new ArrayList<>();
        for (BottomChromeItemProvider provider : bottomChromeItemProviders) {
            items.add(provider.a(CONTEXT, ATTRIBUTES));
        }
        return items;
    }

    /**
     * @return the items of the overflow menu
     */
    public List<AbstractReaderAction> getOverflowMenu() {
        return overflowMenu;
    }

    /**
     * Shows the bottom chrome and taps its button at the index, as the user does.
     *
     * @return false if the bottom chrome has no button there
     */
    public boolean tapBottomChromeItem(int index) throws InterruptedException, InvocationTargetException {
        List<ReaderChromeItem> items = getBottomChromeItems();
        if (index >= items.size() || !(items.get(index).getComponent() instanceof AbstractButton)) {
            return false;
        }
        AbstractButton button = (AbstractButton) items.get(index).getComponent();
        SwingUtilities.invokeAndWait(button::doClick);
        return true;
    }

    /**
     * Opens the overflow menu and selects the item of the given test id ("lab126TestID"), as the user does.
     *
     * @return false if the menu has no such item
     */
    public boolean selectOverflowMenuItem(String testId) throws InterruptedException, InvocationTargetException {
        for (AbstractReaderAction action : overflowMenu) {
            if (testId.equals(action.getValue("lab126TestID"))) {
                SwingUtilities.invokeAndWait(() -> action.actionPerformed(
                        new ActionEvent(action, ActionEvent.ACTION_PERFORMED, String.valueOf(action.getValue("Name")))));
                return true;
            }
        }
        return false;
    }
}
