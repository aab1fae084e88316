package com.ixdaro.tech.core.api.filtering;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.io.Serializable;

/**
 * Interface for objects that retrieve information to be later used in a condition evaluation or for
 * the projection of the input.
 */
public interface IAccessor extends Serializable {

  /**
   * Retrieves information that will be used for the evaluation of the parent condition or for the
   * projection of the input.
   *
   * @param input The input object
   * @return The information
   */
  Object getValue(final Object input) throws IxdaRoException;
}
