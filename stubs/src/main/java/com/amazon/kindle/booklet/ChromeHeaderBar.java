// Stands in for the device framework's class com.amazon.kindle.booklet.ChromeHeaderBar.
package com.amazon.kindle.booklet;

/**
 * The reader's header bar.
 */
public class ChromeHeaderBar {
}
