/*
 * Storage API for persisted products, keyed by asin, covering single and bulk insert, delete and
 * lookup. Each operation reports storage failures as AudibleMetadataRepoException.
 */
package com.amazon.audible.sdk.metadata.repository;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;

/**
 * Database API for {@link PersistentProduct}s.
 */
public interface ProductMetadataRepository {

  void insert(final PersistentProduct obj) throws  AudibleMetadataRepoException;

  void insertAll(final PersistentProduct[] objs) throws AudibleMetadataRepoException;

  void delete(final String childAsin) throws AudibleMetadataRepoException;

  PersistentProduct findByAsin(final String asin) throws AudibleMetadataRepoException;
}
