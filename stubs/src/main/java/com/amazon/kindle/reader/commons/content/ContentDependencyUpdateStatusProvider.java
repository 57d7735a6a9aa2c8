// Stands in for the reader's interface com.amazon.kindle.reader.commons.content.ContentDependencyUpdateStatusProvider.
package com.amazon.kindle.reader.commons.content;

/**
 * Tells the reader whether a content update (a new version of a book's file) may go ahead.
 */
public interface ContentDependencyUpdateStatusProvider {

    UpdateState getUpdateState(ContentUpdateAttributes updateAttributes);
}
