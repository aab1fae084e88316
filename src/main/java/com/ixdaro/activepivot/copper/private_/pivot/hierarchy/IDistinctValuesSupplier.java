package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.internal.copper.ITypedValuesSupplier;
import com.ixdaro.tech.core.api.function.SerializableFunction;

/**
 * This interface represents values that are direct translations of given distinct values.
 * Implementations of those represent value suppliers that can be transformed but are based on other
 * values only.
 */
public interface IDistinctValuesSupplier extends ITypedValuesSupplier {

  /**
   * @param mapping The function applied to each value.
   * @return The values supplier of the mapped values.
   */
  IDistinctValuesSupplier map(
      final SerializableFunction<Object, Object> mapping);
}
