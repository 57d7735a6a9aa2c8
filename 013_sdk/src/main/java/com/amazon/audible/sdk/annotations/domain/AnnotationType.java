package com.amazon.audible.sdk.annotations.domain;

/**
 * Defines all types of Annotations in Audible
 */
public enum AnnotationType {
    /**
     * LOCAL_LPH and REMOTE_LPH are the only types AudibleLPH accepts.
     */
    BOOKMARK, CLIP, LOCAL_LPH, REMOTE_LPH
}
