// Stands in for the reader SDK's navigator of the open book (what IReaderManager.getCurrentBookNavigator() gives).
package com.amazon.kindle.krx.reader;

/**
 * The page of the open book that the reader shows. Here a plain class, moved by the reader.
 */
public class IBookNavigator {
    private volatile int pageStart;

    IBookNavigator(int pageStart) {
        this.pageStart = pageStart;
    }

    /**
     * @return the position where the page shown starts
     */
    public IPosition getCurrentPageStartPosition() {
        return new IPosition(pageStart);
    }

    void moveTo(int position) {
        pageStart = position;
    }
}
