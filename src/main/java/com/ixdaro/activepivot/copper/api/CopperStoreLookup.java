package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.core.intf.api.copper.CopperElement;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializablePredicate;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;
import com.ixdaro.tech.core.api.function.SerializableToIntFunction;
import com.ixdaro.tech.core.api.function.SerializableToLongFunction;

/**
 * A measure reading fields of a store row, found by its key fields from the queried location.
 */
public interface CopperStoreLookup extends CopperMeasure {

  /**
   * Keeps the looked-up values in a cache shared by the queries.
   *
   * @return the cached lookup
   */
  CopperStoreLookup withCache();

  /** Entry point of the builder of a store lookup. */
  interface CopperStoreLookUpBuilder {
  }

  /** First step: binds the key fields of the store, then chooses the fields to read. */
  interface CopperStoreLookUpBuilderAddingElements {

    /**
     * @param keyField a key field of the store
     * @param element the measure or level whose value gives that key
     * @return the builder
     */
    CopperStoreLookUpBuilderAddingElements withMapping(String keyField, CopperElement element);

    /**
     * @param keyField a key field of the store
     * @param hierarchy the hierarchy whose member gives that key
     * @return the builder
     */
    CopperStoreLookUpBuilderAddingElements withMapping(String keyField, CopperHierarchy hierarchy);

    /**
     * @param field the field to read
     * @return the lookup reading that field
     */
    CopperStoreLookup valueOf(FieldPath field);

    /**
     * @param fields the fields to read
     * @return the step combining those fields
     */
    CopperStoreLookUpBuilderCombiningFields valuesOf(FieldPath... fields);
  }

  /** Second step: combines the fields read into one value. */
  interface CopperStoreLookUpBuilderCombiningFields {

    /**
     * @param terminateFunction writes the result from the fields read
     * @param outputType the literal type of the result
     * @return the lookup
     */
    CopperStoreLookup map(
        SerializableBiConsumer<IArrayReader, IWritableCell> terminateFunction, String outputType);

    /**
     * @param terminateFunction writes the result from the fields read
     * @param outputType the type of the result (an internal type number)
     * @return the lookup
     */
    CopperStoreLookup map(
        SerializableBiConsumer<IArrayReader, IWritableCell> terminateFunction, int outputType);

    /**
     * @param terminatePredicate computes the result from the fields read
     * @return the lookup, of type boolean
     */
    CopperStoreLookup mapToBoolean(SerializablePredicate<IArrayReader> terminatePredicate);

    /**
     * @param terminateFn computes the result from the fields read
     * @return the lookup, of type int
     */
    CopperStoreLookup mapToInt(SerializableToIntFunction<IArrayReader> terminateFn);

    /**
     * @param terminateFn computes the result from the fields read
     * @return the lookup, of type long
     */
    CopperStoreLookup mapToLong(SerializableToLongFunction<IArrayReader> terminateFn);

    /**
     * @param terminateFn computes the result from the fields read
     * @return the lookup, of type float
     */
    CopperStoreLookup mapToFloat(SerializableToFloatFunction<IArrayReader> terminateFn);

    /**
     * @param terminateFn computes the result from the fields read
     * @return the lookup, of type double
     */
    CopperStoreLookup mapToDouble(SerializableToDoubleFunction<IArrayReader> terminateFn);
  }
}
