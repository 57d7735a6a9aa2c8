/*
 * Keeps each product as a two-column row (asin, then its codecs joined by commas) in the products
 * table of the shared metadata database, and turns rows back into ProductImpl objects. Each public
 * method runs inside one per-instance lock and closes the database in a finally block, so calls on
 * one instance run one at a time. Database errors are logged and rethrown wrapped in
 * AudibleMetadataRepoException. Deleting or finding with a blank asin is logged and does nothing:
 * delete returns normally and find returns null.
 */
package com.amazon.audible.sdk.metadata.repository;

import com.amazon.audible.platform.sdk.metadata.PersistentProduct;
import com.amazon.audible.sdk.database.AudibleMetadataDatabase;
import com.amazon.audible.sdk.database.DatabaseException;
import com.amazon.audible.sdk.metadata.model.ProductImpl;
import com.amazon.audible.sdk.util.AAPStringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.database.Stmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ProductMetadataRepositoryImpl implements ProductMetadataRepository {
  /**
   * The statement names no columns, so the table must have exactly two columns in the same order
   * as the values toInsertArgs builds. In SQLite, REPLACE removes any row that clashes on a unique
   * key before inserting the new row.
   */
  private static final String INSERT_SQL =
      "REPLACE INTO products VALUES (?, ?)";

  private static final String DELETE_SQL =
      "DELETE FROM products WHERE asin = ?";

  private static final String SELECT_SQL =
      "SELECT * FROM products WHERE asin = ?";

  private final AudibleMetadataDatabase database;
  /**
   * The lock belongs to this instance, so two repository instances that share the singleton
   * database do not block each other.
   */
  private final Object lock = new Object();

  public ProductMetadataRepositoryImpl() {
    this.database = AudibleMetadataDatabase.getInstance();
  }

  @Override
  public void insert(final PersistentProduct product)
      throws AudibleMetadataRepoException {

    synchronized (lock) {
      final Object[] insertArgs = toInsertArgs(product);
      // A null product produces null arguments, and it is rejected here before the database is
      // touched.
      if (insertArgs == null) {
        LOG.warning("Attemping to insert PersistentProduct with null insert args.");
        throw new AudibleMetadataRepoException(
            new IllegalArgumentException("Unable to get insertion arguments for the provided "
                + "PersistentProduct."));
      }

      try {
        this.database.executeStatement(INSERT_SQL, insertArgs);
      } catch (final DatabaseException ex) {
        LOG.error("Failed to insert the product into the db");
        throw new AudibleMetadataRepoException(ex);
      } finally {
        this.database.close();
      }
    }
  }

  @Override
  public void insertAll(final PersistentProduct[] objs)
      throws AudibleMetadataRepoException {
    synchronized (lock) {
      try {
        // The SQL strings and the argument arrays are paired by index, with one entry per product.
        // An empty array gives two empty lists.
        final List<String> insertSql = new ArrayList<>(objs.length);
        final List<Object[]> insertArgs = new ArrayList<>(objs.length);
        for (final PersistentProduct product : objs) {
          insertSql.add(INSERT_SQL);
          insertArgs.add(this.toInsertArgs(product));
        }

        this.database.executeBatchInTransaction(insertSql, insertArgs);
      } catch (final DatabaseException ex) {
        LOG.error("Failed to insert the products into the db");
        throw new AudibleMetadataRepoException(ex);
      } finally {
        this.database.close();
      }
    }
  }

  @Override
  public void delete(final String asin)
      throws AudibleMetadataRepoException {
    synchronized (lock) {
      if (AAPStringUtils.isBlank(asin)) {
        LOG.warning("Null asin trying to delete PersistentProduct.");
        return;
      }

      final Object[] deleteArgs = new Object[] {asin};

      try {
        this.database.executeStatement(DELETE_SQL, deleteArgs);
      } catch (final DatabaseException ex) {
        LOG.error("Failed to delete product from db");
        throw new AudibleMetadataRepoException(ex);
      } finally {
        this.database.close();
      }
    }
  }

  @Override
  public PersistentProduct findByAsin(final String asin)
      throws AudibleMetadataRepoException {

    synchronized (lock) {
      if (AAPStringUtils.isBlank(asin)) {
        LOG.warning("Null asin trying to get PersistentProduct.");
        return null;
      }

      final Object[] selectArgs = new Object[] {asin};
      final List<PersistentProduct> products;

      try {
        // mapProduct turns each matching row into a product. Only the first row is returned, and
        // no match gives null.
        products = this.database.query2(SELECT_SQL, this::mapProduct, selectArgs);
        if (products.isEmpty()) {
          return null;
        }

        return products.get(0);
      } catch (final DatabaseException ex) {
        LOG.error("Failed to get relationships from the db");
        throw new AudibleMetadataRepoException(ex);
      } finally {
        this.database.close();
      }
    }
  }

  /**
   * SELECT * means column 0 is the asin and column 1 is the comma-joined codec string written by
   * toInsertArgs. The TreeSet sorts the codecs and drops duplicates, so "mp3,aac,mp3" becomes
   * {aac, mp3}.
   */
  private PersistentProduct mapProduct(final Stmt stmt) throws AudibleMetadataRepoException {
    PersistentProduct product = null;
    try {
      final String asin = (String) stmt.column(0);
      final String cls = (String) stmt.column(1);

      final Set<String> codecs = new TreeSet<>();
      // A null or blank codec column gives an empty codec set instead of a set holding one empty
      // string.
      if (!AAPStringUtils.isBlank(cls)) {
        final String[] strings = cls.split(",");
        for (final String s : strings) {
          codecs.add(s);
        }
      }

      product = new ProductImpl.Builder().setAsin(asin).addAvailableCodecs(codecs).build();
    } catch (final SQLite.Exception ex) {
      LOG.error("Failed to map PersistentProduct to POJO");
      throw new AudibleMetadataRepoException(ex);
    }

    return product;
  }

  private Object[] toInsertArgs(final PersistentProduct product) {
    if (product == null) {
      LOG.warning("Null product trying to get insert query args.");
      return null;
    }

    // Slot 0 is the asin and slot 1 is the codecs joined with ",", so {aac, mp3} is stored as
    // "aac,mp3". mapProduct splits on the same separator, so a codec name that contains a comma
    // would be read back as two codecs.
    final Object[] insertArgs = new Object[] {null, null};
    insertArgs[0] = product.getAsin();
    insertArgs[1] = AAPStringUtils.join(product.getAvailableCodecs(), ",");

    return insertArgs;
  }

  private static final Log LOG = Log.getLogger(ProductMetadataRepository.class.getName());
}
