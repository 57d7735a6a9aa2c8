// Stands in for the reader SDK's reader manager (what IKindleReaderSDK.getReaderManager() gives).
package com.amazon.kindle.krx.reader;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.reader.commons.events.CloseBookHandler;
import com.amazon.kindle.reader.commons.events.NavigationHandler;
import com.amazon.kindle.reader.commons.events.OpenBookHandler;
import com.amazon.kindle.reader.commons.events.ReaderNavigationEvent;
import com.amazon.kindle.reader.commons.events.ShownBookHandler;
import com.amazon.kindle.reader.commons.exception.EventInvalidException;
import com.amazon.kindle.reader.commons.interfaces.IBook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

/**
 * The reader's books: it opens and shows a book, turns its pages and closes it, and calls the registered book
 * event handlers (open, shown, close; higher priority first) and navigation handlers as it does. A page is
 * {@link #PAGE_LENGTH} positions long; a book opens at the page it was closed at, or at its start.
 * Here a plain class.
 */
public class IReaderManager {
    /** The positions of a page. */
    public static final int PAGE_LENGTH = 500;

    private static final Log LOG = Log.getLogger(IReaderManager.class.getSimpleName());

    private final List<Object> bookEventHandlers = new CopyOnWriteArrayList<>();
    private final List<NavigationHandler<IBook>> navigationHandlers = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> closedAt = new ConcurrentHashMap<>();
    private volatile IBook book;
    private volatile IBookNavigator navigator;

    /**
     * Registers a handler of the book events it implements (open, shown, close).
     */
    public void registerBookEventHandler(Object handler) {
        if (!bookEventHandlers.contains(handler)) {
            bookEventHandlers.add(handler);
        }
    }

    public void unregisterBookEventHandler(Object handler) {
        bookEventHandlers.remove(handler);
    }

    public void registerNavigationHandler(NavigationHandler<IBook> handler) {
        if (!navigationHandlers.contains(handler)) {
            navigationHandlers.add(handler);
        }
    }

    public void unregisterNavigationHandler(NavigationHandler<IBook> handler) {
        navigationHandlers.remove(handler);
    }

    /**
     * @return the navigator of the open book, or null when no book is open
     */
    public IBookNavigator getCurrentBookNavigator() {
        return navigator;
    }

    /**
     * @return the open book, or null
     */
    public IBook getCurrentBook() {
        return book;
    }

    /**
     * @return the book event handlers and the navigation handlers registered now
     */
    public List<Object> getHandlers() {
        List<Object> handlers = new ArrayList<>(bookEventHandlers);
        handlers.addAll(navigationHandlers);
        return handlers;
    }

    /**
     * Opens a book on the screen (closing the open one) and shows it: the open handlers, then the shown handlers
     * hear it. A handler that refuses the event is logged.
     */
    @SuppressWarnings("unchecked")
    public synchronized void openBook(IBook newBook) {
        closeBook();
        navigator = new IBookNavigator(closedAt.getOrDefault(newBook.getBookMetadata().getASIN(), 0));
        book = newBook;
        for (OpenBookHandler<IBook> handler : handlers(OpenBookHandler.class, OpenBookHandler::getPriority)) {
            try {
                handler.onBookOpened(newBook, true);
            } catch (EventInvalidException e) {
                LOG.warning("open handler refused the event: " + e.getMessage());
            }
        }
        for (ShownBookHandler<IBook> handler : handlers(ShownBookHandler.class, ShownBookHandler::getPriority)) {
            handler.onBookShown(newBook);
        }
    }

    /**
     * Closes the open book; the close handlers hear it.
     *
     * @return false if no book was open
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean closeBook() {
        IBook closing = book;
        if (closing == null) {
            return false;
        }
        closedAt.put(closing.getBookMetadata().getASIN(), navigator.getCurrentPageStartPosition().getIntPosition());
        for (CloseBookHandler<IBook> handler : handlers(CloseBookHandler.class, CloseBookHandler::getPriority)) {
            handler.onBookClosed(closing, true);
        }
        book = null;
        navigator = null;
        return true;
    }

    /**
     * Moves the open book to the next or previous page, or to the page that starts at the position; the
     * navigation handlers hear it.
     *
     * @return the position where the page now shown starts, or -1 if no book is open
     */
    public synchronized int turnPage(ReaderNavigationEvent.EventType type, int position) {
        IBook open = book;
        if (open == null) {
            return -1;
        }
        int start = navigator.getCurrentPageStartPosition().getIntPosition();
        if (type == ReaderNavigationEvent.EventType.NEXT_PAGE) {
            start += PAGE_LENGTH;
        } else if (type == ReaderNavigationEvent.EventType.PREVIOUS_PAGE) {
            start = Math.max(0, start - PAGE_LENGTH);
        } else {
            start = Math.max(0, position);
        }
        navigator.moveTo(start);
        ReaderNavigationEvent<IBook> event = new ReaderNavigationEvent<>(type, open);
        for (NavigationHandler<IBook> handler : navigationHandlers) {
            handler.onNavigation(event);
        }
        return start;
    }

    private <H> List<H> handlers(Class<H> kind, ToIntFunction<H> priority) {
        List<H> found = new ArrayList<>();
        for (Object handler : bookEventHandlers) {
            if (kind.isInstance(handler)) {
                found.add(kind.cast(handler));
            }
        }
        found.sort(Comparator.comparingInt(priority).reversed());
        return found;
    }
}
