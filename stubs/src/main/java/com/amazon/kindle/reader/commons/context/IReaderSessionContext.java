// Stands in for the reader's interface com.amazon.kindle.reader.commons.context.IReaderSessionContext.
package com.amazon.kindle.reader.commons.context;

/**
 * The reader's session of the open book, handed to the providers of its screen items.
 */
public interface IReaderSessionContext {
}
