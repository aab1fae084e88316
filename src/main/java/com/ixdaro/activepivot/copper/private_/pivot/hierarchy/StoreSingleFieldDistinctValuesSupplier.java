/*
 * Supplies the distinct values of a single store field from a database version. apply runs a
 * condition-free distinct query on the field's base store on the calling thread. It returns an
 * iterator over the cursor that yields each value itself rather than a one-element array. Equality
 * and hashing depend only on the field.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.Getter;

/**
 * {@link IDistinctValuesSupplier} that just gets the distinct values for a {@link ReachableField}.
 *
 */
public class StoreSingleFieldDistinctValuesSupplier implements IDistinctValuesSupplier {

  private static final long serialVersionUID = 60000L;

  protected final ReachableField field;

  @Getter
  private final int outputType;

  /**
   * Constructor.
   *
   * @param field The field whose distinct values to retrieve.
   * @param outputType The type of the produced values.
   */
  public StoreSingleFieldDistinctValuesSupplier(final ReachableField field, int outputType) {
    this.field = field;
    this.outputType = outputType;
  }

  @Override
  public Iterator<Object> apply(final IDatabaseVersion dbVersion) {
    // The query targets the field's base store and names the field by its path from that store.
    final IPreparedDistinctQuery query =
        dbVersion
            .getQueryManager()
            .distinctQuery()
            .forTable(this.field.getBaseStore())
            .withoutCondition()
            .withFieldsWithoutAlias(this.field.toFieldPath())
            .compile();
    // The cursor is read lazily by the returned iterator, one record per next call.
    @SuppressWarnings("resource")
    final ICursor cursor =
        dbVersion
            .getQueryRunner()
            .distinctQuery(query)
            .withoutParameters()
            .runCurrentThread();
    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        return cursor.hasNext();
      }

      @Override
      public Object next() {
        // Throws NoSuchElementException once the cursor cannot advance to another row.
        if (!cursor.next()) {
          throw new NoSuchElementException();
        }
        IRecordReader reader = cursor.getRecord();
        // Only one field is queried, so column 0 holds the whole result; unlike the multiple-field
        // supplier, no array is built.
        return reader.read(0);
      }
    };
  }

  @Override
  public IDistinctValuesSupplier map(SerializableFunction<Object, Object> mapper) {
    return new MapValuesSupplier(this, mapper);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StoreSingleFieldDistinctValuesSupplier that = (StoreSingleFieldDistinctValuesSupplier) o;
    // The output type is ignored, so suppliers for the same field compare equal whatever type they
    // produce.
    return this.field.equals(that.field);
  }

  @Override
  public int hashCode() {
    return this.field.hashCode();
  }
}
