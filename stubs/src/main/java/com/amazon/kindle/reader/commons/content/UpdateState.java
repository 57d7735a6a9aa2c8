// Stands in for the reader's enum com.amazon.kindle.reader.commons.content.UpdateState.
package com.amazon.kindle.reader.commons.content;

/**
 * Whether a content update may go ahead.
 */
public enum UpdateState {
    /** It may. */
    READY,
    /** The Audible plug-in refuses it. */
    FAILED_PLUGIN_AUDIBLE_REJECTED
}
