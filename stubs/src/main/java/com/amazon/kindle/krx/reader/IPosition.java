// Stands in for the reader SDK's position in a book (what IBookNavigator.getCurrentPageStartPosition() gives).
package com.amazon.kindle.krx.reader;

/**
 * A position in an ebook. Here a plain class.
 */
public class IPosition {
    private final int position;

    public IPosition(int position) {
        this.position = position;
    }

    public int getIntPosition() {
        return position;
    }
}
