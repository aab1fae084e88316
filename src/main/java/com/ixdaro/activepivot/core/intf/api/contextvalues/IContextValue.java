package com.ixdaro.activepivot.core.intf.api.contextvalues;

import com.ixdaro.tech.core.api.util.IClone;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * A value that can be put in an {@link IContext}
 */
public interface IContextValue extends Serializable, IClone<IContextValue> {

  /**
   * @return the class or the interface of the context value
   */
  @JsonIgnore
  Class<? extends IContextValue> getContextInterface();
}
