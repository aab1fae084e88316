package com.ixdaro.tech.core.internal.contributions;

import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

import java.util.Collections;
import java.util.Set;

/**
 * Interface to implement to be registered by the {@linkplain IRegistry registry} through the SPI API.
 * {@link IRegistryContributor} gives access to the contributions that need to be registered in the
 * {@linkplain IRegistry registry}.
 *
 *
 */
public interface IRegistryContributor {

  /**
   * Description given to the contributions built by the base factory methods below, when no
   * description comes from the contributor.
   */
  String DEFAULT_DESCRIPTION = "Default";

  /**
   * @return a set of {@link ITypeContribution} to be added by this contributor to the
   * {@link IRegistry}.
   */
  @SuppressWarnings("unused")
  default Set<ITypeContribution> getTypeContributions() {
    // An empty set means this contributor adds no type contributions; overriding is optional.
    return Collections.emptySet();
  }

  /**
   * @return a set of {@link IPluginContribution} to be added by this contributor to the
   * {@link IRegistry}.
   */
  default Set<IPluginContribution> getPluginContributions() {
    return Collections.emptySet();
  }

  /**
   * @return a set of {@link IPluginValueContribution} to be added by this contributor to the
   * {@link IRegistry}.
   */
  default Set<IPluginValueContribution> getPluginValueContributions() {
    return Collections.emptySet();
  }

  /**
   * @return a set of {@link IExtendedPlugin} to be added by this contributor to the
   * {@link IRegistry}.
   */
  @SuppressWarnings("unused")
  default Set<IExtendedPluginContribution> getExtendedPluginContributions() {
    return Collections.emptySet();
  }

  /**
   * @return a set of {@link IExtendedPluginValue} to be added by this contributor to the
   * {@link IRegistry}.
   */
  @SuppressWarnings("unused")
  default Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
    return Collections.emptySet();
  }

  /**
   * @return the priority of this contributor. Contributors are applied in the priority ordering.
   * Higher priority contributors can override results of lower priority contributors.
   */
  @SuppressWarnings("SameReturnValue")
  default float getPriority() {
    // All contributors share priority 0 unless they override this, so their relative order is not
    // fixed by priority alone.
    return 0f;
  }

  /**
   * Create an internal {@link IExtendedPluginContribution} to be used if none is provided by the
   * contributor.
   *
   * @param intf Interface for which a {@link IExtendedPluginContribution} is requested.
   * @return The default {@link IExtendedPluginContribution} for {@code intf}.
   */
  default IExtendedPluginContribution baseExtendedPluginContribution(Class<?> intf) {
    // The interface is the one passed in, and the implementation is always ExtendedPlugin.
    return new ExtendedPluginContribution(intf, ExtendedPlugin.class, DEFAULT_DESCRIPTION);
  }

  /**
   * Create an internal {@link IPluginContribution} to be used if none is provided by the contributor.
   *
   * @param intf Interface for which a {@link IPlugin} is requested.
   * @return The default {@link IPlugin} for {@code intf}.
   */
  default IPluginContribution basePluginContribution(Class<?> intf) {
    // The interface is the one passed in, and the implementation is always Plugin.
    return new PluginContribution(intf, Plugin.class, DEFAULT_DESCRIPTION);
  }

}
