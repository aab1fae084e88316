package com.ixdaro.tech.core.internal.registry;

import com.ixdaro.tech.core.internal.contributions.IContributionProvider;

/**
 * Primary objects registry builder.
 */
public interface IRegistryFactory {

  /**
   * Builds a registry from all the discovered contributions.
   *
   * @return a registry
   */
  IRegistry create();

  /**
   * Builds a registry from user contribution provider.
   *
   * @param userContributionProvider contribution provider provided by the user.
   *
   * @return a registry
   */
  IRegistry createFromProvider(IContributionProvider userContributionProvider);
}
