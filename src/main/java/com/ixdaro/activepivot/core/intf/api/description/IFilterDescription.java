package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.util.IClone;

import java.io.Serializable;

/**
 * Interface that describes the parameters of a filter.
 *
 */
public interface IFilterDescription extends IClone<IFilterDescription>, Serializable, IDescription {

  /**
   * Gets the condition of this filter.
   *
   * @return {@link ICondition}
   */
  ICondition getCondition();

  /**
   * Sets the filter condition.
   *
   * @param condition the {@link ICondition} of this filter
   */
  void setCondition(ICondition condition);
}
