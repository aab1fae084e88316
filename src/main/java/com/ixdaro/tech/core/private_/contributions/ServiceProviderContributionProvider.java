/*
 * Gathers registry contributions from each IRegistryContributor found through the Java service
 * loader, or from a given list, and answers registry lookups from them. Construction does all the
 * work: contributors are sorted by priority, then each contribution kind is pushed into a private
 * ContributionProvider, and every query method just forwards to that delegate. Scanning happens
 * only in the constructor, so an existing instance does not see contributors that appear on the
 * class path later.
 */
package com.ixdaro.tech.core.private_.contributions;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.internal.contributions.IContribution;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ContributionProvider;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

/** {@link IContributionProvider} relying on the java service provider interface mechanism. */
public class ServiceProviderContributionProvider implements IContributionProvider {

  private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;
  /**
   * Second, class-named logger, passed to LoggerSwitcher alongside the registry logger.
   */
  private static final java.util.logging.Logger OLD_LOGGER =
      java.util.logging.Logger.getLogger(ServiceProviderContributionProvider.class.getName());

  /**
   * Holds every contribution; it is filled only during construction and then only read by the
   * query methods.
   */
  private final ContributionProvider delegate = new ContributionProvider();

  /** {@link ServiceLoader Service provider} constructor. */
  public ServiceProviderContributionProvider() {
    // Scans the SPI eagerly, so any error the service loader raises while instantiating a
    // contributor propagates out of this constructor.
    this(scanSpi());
  }

  /**
   * Accepts contributors directly, bypassing the service loader; the list order only matters
   * between contributors with equal priority.
   */
  public ServiceProviderContributionProvider(List<IRegistryContributor> contributors) {
    contribute(contributors);
  }

  /**
   * Lists the registry contributors using {@link ServiceLoader}.
   *
   * @return the list of registry contributors which were declared in the spi and were successfully
   *     loaded
   */
  private static List<IRegistryContributor> scanSpi() {
    ServiceLoader<IRegistryContributor> loader = ServiceLoader.load(IRegistryContributor.class);
    List<IRegistryContributor> registryContributors = new ArrayList<>();
    // Instantiates every declared provider in the loader's discovery order, which the stable sort
    // in contribute keeps for equal priorities.
    loader.iterator().forEachRemaining(registryContributors::add);
    LoggerSwitcher.info(
        OLD_LOGGER, LOGGER, () -> "Found registry SPI: " + registryContributors);
    return registryContributors;
  }

  private void contribute(List<IRegistryContributor> registryContributors) {
    // Ascending priority, so lower values contribute first; Stream.sorted is stable on this
    // ordered list stream.
    List<IRegistryContributor> sortedContributors =
        registryContributors.stream()
            .sorted(Comparator.comparing(IRegistryContributor::getPriority))
            .toList();
    // Kinds go in a fixed order (plugins, extended plugins, plugin values, extended plugin values,
    // then types), and each kind is finished for all contributors before the next starts, so every
    // plugin declaration reaches the delegate before any value contribution.
    sortedContributors.stream()
        .map(IRegistryContributor::getPluginContributions)
        .forEachOrdered(this::contributeAll);
    sortedContributors.stream()
        .map(IRegistryContributor::getExtendedPluginContributions)
        .forEachOrdered(this::contributeAll);
    sortedContributors.stream()
        .map(IRegistryContributor::getPluginValueContributions)
        .forEachOrdered(this::contributeAll);
    sortedContributors.stream()
        .map(IRegistryContributor::getExtendedPluginValueContributions)
        .forEachOrdered(this::contributeAll);
    sortedContributors.stream()
        .map(IRegistryContributor::getTypeContributions)
        .forEachOrdered(this::contributeAll);
  }

  /**
   * Order within one set follows that set's own iteration order, which for Set.of results is
   * unspecified.
   */
  private void contributeAll(Set<? extends IContribution> contributions) {
    contributions.forEach(delegate::contribute);
  }

  /**
   * Each lookup below returns whatever the delegate holds for the given interface.
   */
  @Override
  public <T extends IExtendedPluginValue>
      IExtendedPluginContribution getExtendedPluginContribution(Class<T> intf) {
    return delegate.getExtendedPluginContribution(intf);
  }

  @Override
  public <T extends IExtendedPluginValue>
      List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(Class<T> intf) {
    return delegate.getExtendedPluginValueContributions(intf);
  }

  @Override
  public <T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> intf) {
    return delegate.getPluginContribution(intf);
  }

  @Override
  public <T extends IPluginValue>
      List<IPluginValueContribution> getPluginValueContributions(Class<T> intf) {
    return delegate.getPluginValueContributions(intf);
  }

  @Override
  public ITypeContribution getTypeContribution(Class<?> intf) {
    return delegate.getTypeContribution(intf);
  }
}
