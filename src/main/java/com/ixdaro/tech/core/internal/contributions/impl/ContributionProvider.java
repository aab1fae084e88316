/*
 * Keeps registry contributions in five concurrent maps keyed by interface. Three of the maps hold
 * one contribution per interface, and a later registration replaces the earlier one with an info
 * log. The other two hold a list per interface, and each new value is put at the head of the list.
 * contribute sends a generic contribution to the typed methods according to its runtime type, and
 * subclasses also call those typed methods directly while scanning. The getters return the map
 * entries as they are, without copying, and give null for an interface that has no entry.
 */
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.internal.contributions.IContribution;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/**
 * Base class for {@link IContributionProvider}. Other {@link IContributionProvider} should extend this class.
 *
 */
public class ContributionProvider implements IContributionProvider {

  private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

  /** Logger. */
  private static final Logger OLD_LOGGER = MessagesComposer.getLogger(ContributionProvider.class);

  /** Map of {@link ITypeContribution}. */
  protected ConcurrentMap<Class<?>, ITypeContribution> types;

  /** Map of {@link IPluginContribution}. */
  protected ConcurrentMap<Class<?>, IPluginContribution> plugins;

  /** Map of {@link IPluginValueContribution}. */
  protected ConcurrentMap<Class<?>, LinkedList<IPluginValueContribution>> pluginValues;

  /** Map of {@link IExtendedPluginContribution}. */
  protected ConcurrentMap<Class<?>, IExtendedPluginContribution> extendedPlugins;

  /** Map of {@link IExtendedPluginValueContribution}. */
  protected ConcurrentMap<Class<?>, LinkedList<IExtendedPluginValueContribution>> extendedPluginValues;

  /**
   * Constructor.
   */
  public ContributionProvider() {
    this.types = new ConcurrentHashMap<>();
    this.plugins = new ConcurrentHashMap<>();
    this.pluginValues = new ConcurrentHashMap<>();
    this.extendedPlugins = new ConcurrentHashMap<>();
    this.extendedPluginValues = new ConcurrentHashMap<>();
  }

  /**
   * Add a contribution to the Registry.
   *
   * @param contribution The contribution.
   */
  public void contribute(final IContribution contribution) {
    // IExtendedPluginContribution extends IPluginContribution, so it must be tested before the
    // plugin branch, or extended plugins would land in the plugin map. An object implementing
    // several of these interfaces goes only into the first map that matches.
    if (contribution instanceof ITypeContribution typeContribution) {
      contributeTypeContribution(typeContribution);
    } else if (contribution instanceof IExtendedPluginContribution extendedPluginContribution) {
      contributeExtendedPluginContribution(extendedPluginContribution);
    } else if (contribution instanceof IPluginContribution pluginContribution) {
      contributePluginContribution(pluginContribution);
    } else if (contribution instanceof IExtendedPluginValueContribution extendedPluginValueContribution) {
      contributeExtendedPluginValueContribution(extendedPluginValueContribution);
    } else if (contribution instanceof IPluginValueContribution pluginValueContribution) {
      contributePluginValueContribution(pluginValueContribution);
    } else {
      // A null contribution also ends here, because instanceof is false for null.
      LoggerSwitcher
          .warning(OLD_LOGGER, LOGGER,
              () -> MessageUtil.formMessage(
                  "Unsupported contribution: {0}", contribution));
    }
  }

  public void contributeTypeContribution(ITypeContribution typeContribution) {
    // Add the ITypeContribution; the previous value is returned if any
    ITypeContribution previous = types.put(typeContribution.getInterface(), typeContribution);

    // The last registration wins; put returns the displaced entry, so only real replacements are
    // logged. A null interface would make the ConcurrentHashMap throw NullPointerException.
    if (previous != null) {
      // We replaced the previous ITypeContribution
      LoggerSwitcher.info(OLD_LOGGER, LOGGER,
          () -> MessageUtil.formMessage("Replacing {0} with {1}", previous, typeContribution));
    }
  }

  public void contributePluginContribution(IPluginContribution pluginContribution) {
    // Register the plugin at interface level. The previous value is returned if any
    final IPluginContribution previous = plugins.put(pluginContribution.getInterface(), pluginContribution);
    if (previous != null) {
      LoggerSwitcher.info(OLD_LOGGER, LOGGER,
          () -> MessageUtil.formMessage("Replacing {0} with {1}", previous, pluginContribution));
    }
  }

  public void contributeExtendedPluginContribution(IExtendedPluginContribution extendedPluginContribution) {
    // Add the extended plugin
    final IExtendedPluginContribution previous = extendedPlugins.put(extendedPluginContribution
        .getInterface(), extendedPluginContribution);
    if (previous != null) {
      LoggerSwitcher.info(OLD_LOGGER, LOGGER,
          () -> MessageUtil.formMessage("Replacing {0} with {1}", previous, extendedPluginContribution));
    }

  }

  public void contributePluginValueContribution(IPluginValueContribution pluginValueContribution) {
    // Register the pluginValue at interface level.
    LinkedList<IPluginValueContribution> list = pluginValues.get(pluginValueContribution.getInterface());
    // Checking with get first avoids an allocation when the list already exists. When two threads
    // race on a new interface, putIfAbsent lets the losing thread adopt the winner's list, so
    // neither value ends up in a discarded list.
    if (list == null) {
      list = new LinkedList<>();
      // Caution needed in setup phase in a multi threaded context
      final LinkedList<IPluginValueContribution> previous = pluginValues.putIfAbsent(
          pluginValueContribution.getInterface(), list);
      list = previous != null ? previous : list;
    }
    // Newest first: contributing A and then B gives [B, A], so later registrations come first in
    // the ordered result.
    list.addFirst(pluginValueContribution);
  }

  public void contributeExtendedPluginValueContribution(
      IExtendedPluginValueContribution extendedPluginValueContribution) {
    //Register the extended plugin value
    LinkedList<IExtendedPluginValueContribution> list =
        extendedPluginValues.get(extendedPluginValueContribution.getInterface());
    // The same race handling as for plugin values: the list that is already stored takes
    // precedence over the freshly allocated one.
    if (list == null) {
      list = new LinkedList<>();
      // Caution needed in setup phase in a multi threaded context
      final LinkedList<IExtendedPluginValueContribution> previous = extendedPluginValues.putIfAbsent(
          extendedPluginValueContribution.getInterface(), list);
      list = previous != null ? previous : list;
    }
    // Prepends as well, so the most recently contributed value heads the list for its interface.
    list.addFirst(extendedPluginValueContribution);
  }

  @Override
  public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(
      final Class<T> intf) {
    // Returns null when no extended plugin was registered for the interface.
    return extendedPlugins.get(intf);
  }

  @Override
  public <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(
      final Class<T> intf) {
    // A list is only created just before an element is added to it, so an interface with no values
    // yields null rather than an empty list; the stored list itself is returned.
    return this.extendedPluginValues.get(intf);
  }

  @Override
  public <T extends IPluginValue> IPluginContribution getPluginContribution(final Class<T> intf) {
    return this.plugins.get(intf);
  }

  @Override
  public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(final Class<T> intf) {
    // Returns the live stored list, so changes made by a caller alter the provider's state.
    return this.pluginValues.get(intf);
  }

  @Override
  public ITypeContribution getTypeContribution(final Class<?> intf) {
    return this.types.get(intf);
  }

}
