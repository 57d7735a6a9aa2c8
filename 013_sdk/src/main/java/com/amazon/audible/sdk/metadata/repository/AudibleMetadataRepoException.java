package com.amazon.audible.sdk.metadata.repository;

/**
 * Exception thrown when there is an error getting, from, or connecting to the audible metadata db.
 */
public class AudibleMetadataRepoException extends Exception {
  /**
   * Only wraps a cause. The message comes from the cause as Throwable does by default.
   */
  public AudibleMetadataRepoException(final Throwable cause) {
    super(cause);
  }

  private static final long serialVersionUID = 1L;

}
