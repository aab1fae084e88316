/*
 * Builds the distinct tuples of several fields of one store from a database version, for use as
 * hierarchy values. apply compiles a condition-free distinct query over the store for the given
 * field paths. It then rejects the query when the product of the fields' dictionary sizes exceeds
 * a long, runs it on the calling thread, and wraps the resulting cursor in an iterator. That
 * iterator yields one Object[] per distinct row. Equality and hashing use the store name and the
 * field paths only.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * {@link IDistinctValuesSupplier} that gets the distinct tuples of several fields of a store.
 *
 */
public class StoreMultipleFieldDistinctValuesSupplier implements IDistinctValuesSupplier {

  private static final long serialVersionUID = 60000L;

  protected final String storeName;
  /**
   * Compared by content with Arrays.equals and hashed with Arrays.hashCode, so two suppliers built
   * from different arrays with equal elements are equal.
   */
  protected final FieldPath[] fieldPaths;

  /**
   * Not part of equals or hashCode: two suppliers differing only in output type compare equal.
   */
  @Getter
  private final int outputType;

  /**
   * Constructor.
   *
   * @param storeName The store name.
   * @param fieldPaths The fields used by the hierarchy.
   * @param outputType The type of the produced values.
   */
  public StoreMultipleFieldDistinctValuesSupplier(
      final String storeName, final FieldPath[] fieldPaths, int outputType) {
    this.storeName = storeName;
    this.fieldPaths = fieldPaths;
    this.outputType = outputType;
  }

  @Override
  @SuppressWarnings("resource")
  public Iterator<Object> apply(final IDatabaseVersion dbVersion) {
    // No condition is applied, so every row of the store contributes to the distinct set.
    final IPreparedDistinctQuery query =
        dbVersion
            .getQueryManager()
            .distinctQuery()
            .forTable(this.storeName)
            .withoutCondition()
            .withFieldsWithoutAlias(this.fieldPaths)
            .compile();

    // Throws an exception if the cardinality of the requested fields is too important
    checkCardinality(query.getQueryResultFormat());
    // The cursor is captured by the returned iterator and read lazily, one row per call to next.
    final ICursor cursor =
        dbVersion
            .getQueryRunner()
            .distinctQuery(query)
            .withoutParameters()
            .runCurrentThread();

    // Read once here so that each call to next only needs the cursor's current record.
    final int fieldCount = query.getQueryResultFormat().getPlainRecordFormat().getFieldCount();

    return new Iterator<>() {

      @Override
      public boolean hasNext() {
        return cursor.hasNext();
      }

      @Override
      public Object[] next() {
        // Advances the cursor; when it has no more rows, next throws as the Iterator contract
        // requires.
        if (!cursor.next()) {
          throw new NoSuchElementException();
        }
        IRecordReader reader = cursor.getRecord();
        // Copies columns 0 to fieldCount-1 into a new array; with two fields a row gives [value0,
        // value1].
        return IntStream.range(0, fieldCount).mapToObj(reader::read).toArray();
      }
    };
  }

  /**
   * Bounds the number of possible tuples by the product of each field's dictionary size, computed
   * in BigInteger so it cannot overflow. For example, sizes 1000 and 2000 give 2,000,000. A field
   * with no dictionary makes orElseThrow throw. An empty dictionary makes the product zero, and
   * zero fields leave it at one.
   */
  private void checkCardinality(final IQueryResultFormat resultFormat) {
    final IRecordFormat recordFormat = resultFormat.getPlainRecordFormat();
    final int fieldCount = recordFormat.getFieldCount();
    final IDictionary<?>[] dicos = new IDictionary[fieldCount];
    BigInteger maxTupleAmount = BigInteger.ONE;

    for (int i = 0; i < fieldCount; i++) {
      dicos[i] = resultFormat.getDictionary(recordFormat.getFieldName(i)).orElseThrow();
      maxTupleAmount = maxTupleAmount.multiply(BigInteger.valueOf(dicos[i].size()));
    }

    // The limit is Long.MAX_VALUE, about 9.2e18; three fields of 3,000,000 values each give 2.7e19
    // and are rejected.
    if (maxTupleAmount.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
      throw new UnsupportedOperationException(
          "Attempting to extract unique tuples from levels with a too important cardinality. This operation cannot proceed for performance reasons."
              + System.lineSeparator()
              + "The requested fields are : "
              + Arrays.toString(this.fieldPaths)
              + " from the store "
              + this.storeName);
    }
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
    StoreMultipleFieldDistinctValuesSupplier that = (StoreMultipleFieldDistinctValuesSupplier) o;
    if (!this.storeName.equals(that.storeName)) {
      return false;
    }
    return Arrays.equals(fieldPaths, that.fieldPaths);
  }

  @Override
  public int hashCode() {
    // Hashes the array by content so the result stays consistent with equals.
    return Objects.hash(storeName, Arrays.hashCode(fieldPaths));
  }
}
