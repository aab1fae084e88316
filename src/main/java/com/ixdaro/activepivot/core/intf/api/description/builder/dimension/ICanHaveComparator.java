package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;

/**
 * A level builder that can set the order of the members of its level.
 *
 * @param <BuilderT> the type of the builder returned
 */
public interface ICanHaveComparator<BuilderT> {

  /**
   * @param pluginKey the plugin key of the comparator
   * @return the builder
   */
  BuilderT withComparator(String pluginKey);

  /**
   * @param comparator the description of the comparator
   * @return the builder
   */
  BuilderT withComparator(IComparatorDescription comparator);

  /**
   * @param firstObjects members put first, in this order
   * @return the builder
   */
  BuilderT withFirstObjects(Object... firstObjects);

  /**
   * @param lastObjects members put last, in this order
   * @return the builder
   */
  BuilderT withLastObjects(Object... lastObjects);

}
