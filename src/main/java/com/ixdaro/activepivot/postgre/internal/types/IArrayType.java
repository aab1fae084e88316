package com.ixdaro.activepivot.postgre.internal.types;

/** Type for Postgres arrays. */
public interface IArrayType<T> extends IPgDataType {

  /**
   * Extracts an array of primitive {@code T} from {@code array} (given as an object).
   *
   * @param array the array to extract
   */
  T getElements(Object array);
}
