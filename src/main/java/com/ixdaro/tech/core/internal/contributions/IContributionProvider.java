package com.ixdaro.tech.core.internal.contributions;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.List;

/**
 * {@link IContributionProvider} manages a set of {@link IContribution}.
 *
 * <p>Manage {@link ITypeContribution}, {@link IPluginValueContribution}, {@link IPluginContribution} and
 * {@link IExtendedPluginContribution} entries.
 *
 * @see IPlugin
 * @see ITypeContribution
 */
public interface IContributionProvider {

  /**
   * Returns the {@link ITypeContribution} registered for {@code intf}.
   *
   * @param intf Interface for which a type is requested.
   * @return the type contribution.
   */
  ITypeContribution getTypeContribution(Class<?> intf);

  /**
   * Returns the {@link IPluginContribution} registered for {@code intf}.
   *
   * @param <T>  Plugin type.
   * @param intf The interface for which a {@link IPlugin} is requested.
   * @return The {@link IPlugin} registered for {@code intf}.
   */
  <T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> intf);

  /**
   * Returns the {@link IExtendedPluginContribution} registered for {@code intf}.
   *
   * @param <T>  Plugin type.
   * @param intf The interface for which an {@link IExtendedPlugin} is requested.
   * @return The {@link IExtendedPlugin} registered for {@code intf}.
   */
  <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(Class<T> intf);

  /**
   * Returns the list of {@link IPluginValue} registered for {@code intf}.
   *
   * @param <T>  Plugin value type.
   * @param intf Interface for which {@link IPluginValue} contributions are requested.
   * @return Ordered list of entries. Note that {@code null} must be returned when the list is empty.
   */
  <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(Class<T> intf);

  /**
   * Returns the list of {@link IExtendedPluginValue} registered for {@code intf}.
   *
   * @param <T>  Plugin value type.
   * @param intf Interface for which the {@link IExtendedPluginValue} contribution are requested.
   * @return Ordered list of entries. Note that {@code null} must be returned when the list is empty.
   */
  <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(Class<T> intf);

}
