package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;

/**
 * A legacy {@link IxdaRoProperty} is a property that is not valid anymore but will be useful
 * for retro compatibility for some time. Generally, the goal is to warn about the rename or the
 * deprecation of the property, and for the most crucial ones they will also be retro-compatible.
 */
public interface ILegacyIxdaRoProperty extends IIxdaRoProperty {

  /**
   * For legacy entries this is the key looked up in the resolver, that is the old or removed name
   * rather than the replacement.
   */
  @Override
  String getKey();

  /**
   * @return the warning message to log.
   */
  String warningMessage();

  /**
   * @return the (new) {@link IxdaRoProperty} that corresponds to the legacy property.
   */
  IxdaRoProperty asProperty();
}
