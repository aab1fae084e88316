package com.ixdaro.tech.core.internal.util;

/**
 * Generic interfaces for {@link IBuilder} in order to build object that require all pieces of
 * information before construction (eg. immutable).
 *
 * <p>{@code IBuilder} is an interface with 2 types: R, the type of object to build and B, the types
 * of the builder itself. For example:
 *
 * <pre>
 * {@code
 * cubeBuilder = FlacialFixtures.simpleCube(DEFAULT_STORE_NAME)
 *                 .addDimension("price", equityCategory, IDimensionTableAssignation.at(equityTableName))
 *                 .addDimension("art");
 * }
 *
 * <pre>
 * {@code
 * CubeBuilder simpleCube(String storeName) {
 *   return new CubeBuilder(new StoreBuilder(storeName));
 * }
 * }
 */
public interface IBuilder<R, B extends IBuilder<R, ?>> {

  /**
   * Return the object with all data input by the builder so far. Manipulation allowed before call
   * to build(). Beware of performance. Calculation may be done at new call.
   *
   * @return the object
   */
  R get();

  /**
   * Building operation which is idempotent.
   *
   * @return a copy of the IBuilder where the value can not be modified
   */
  B build();

  /**
   * Reports whether build() has been called on this builder.
   */
  boolean isBuilt();
}
