package com.ixdaro.tech.core.internal.contributions;

import com.ixdaro.tech.core.api.util.IClone;

import java.io.Serializable;

/**
 * An {@link IContribution} contributes to the extension of a {@link IPlugin} or a {@link ITypeContribution}.
 *
 */
public interface IContribution extends IClone<IContribution>, Serializable {

  /**
   * Returns the interface implemented.
   *
   * @return The interface implemented.
   */
  Class<?> getInterface();

  /**
   * Sets the interface implemented.
   *
   */
  void setInterface(Class<?> intf);

  /**
   * Returns the implementation class.
   *
   * @return The implementation class.
   */
  Class<?> getImplementationClass();

  /**
   * Sets the implementation class.
   */
  void setImplementationClass(Class<?> cls);

  /**
   * @return a description for this entry, maybe {@code null} if no description has been defined.
   */
  String getDescription();
}
