package com.ixdaro.tech.core.avinternal.contributions;

import com.ixdaro.tech.core.api.util.IClone;

import java.io.Serializable;

/**
 * Base definition of a registry contribution.
 *
 */
public interface IContribution extends IClone<IContribution>, Serializable {

  /**
   * Returns the interface of this contribution.
   *
   * @return the interface as {@link Class Class}
   */
  Class<?> getInterface();

  /**
   * Set the interface of this contribution.
   *
   * @param clazz
   *            the interface as Class.
   */
  void setInterface(Class<?> clazz);

  /**
   * Returns the implementation class of this contribution.
   *
   * @return implementation Class
   */
  Class<?> getImplementationClass();

  /**
   * Set the implementation class of this contribution.
   *
   * @param clazz
   *            the implementation class.
   */
  void setImplementationClass(Class<?> clazz);

  /**
   * Get the description of the contribution.
   *
   * @return the text description of the contribution.
   */
  String getDescription();

}
