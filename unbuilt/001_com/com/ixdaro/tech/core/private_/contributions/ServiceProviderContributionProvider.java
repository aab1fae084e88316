/*
 * Builds a contribution registry once, at construction, from a list of registry contributors, then
 * answers every lookup by delegating to a single ContributionProvider. The no-argument constructor
 * finds the contributors through the Java ServiceLoader; the other constructor takes them
 * directly. Contributors are sorted by priority, and their contributions are fed to the delegate
 * one kind at a time. All plugin contributions from every contributor arrive before any extended
 * plugin contribution, followed in turn by plugin values, extended plugin values and types.
 */
package com.ixdaro.tech.core.private_.contributions;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.avinternal.contributions.IContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.avinternal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.contributions.impl.ContributionProvider;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceProviderContributionProvider implements IContributionProvider {

  private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

  private static final Logger OLD_LOGGER =
      LoggerFactory.getLogger(ServiceProviderContributionProvider.class);

  /**
   * Holds every registered contribution; it is filled only from the constructor and is read by the
   * lookup methods.
   */
  private final ContributionProvider delegate;

  public ServiceProviderContributionProvider() {
    this(scanSpi());
  }

  public ServiceProviderContributionProvider(List<IRegistryContributor> contributors) {
    // The delegate must exist before contribute runs, because contributeAll passes each
    // contribution to it.
    this.delegate = new ContributionProvider();
    contribute(contributors);
  }

  private static List<IRegistryContributor> scanSpi() {
    // ServiceLoader creates each provider as the iterator advances; a badly declared provider
    // makes iteration throw ServiceConfigurationError out of the constructor.
    ServiceLoader<IRegistryContributor> loader = ServiceLoader.load(IRegistryContributor.class);
    List<IRegistryContributor> registryContributors = new ArrayList<>();
    loader.iterator().forEachRemaining(registryContributors::add);
    // The message is built through a supplier, so the contributor list is turned into a string
    // lazily rather than on every call.
    LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
        .atInfo()
        .log(() -> "Found registry SPI: " + registryContributors);
    return registryContributors;
  }

  private void contribute(List<IRegistryContributor> registryContributors) {
    // Sorts ascending by getPriority, so a lower value is contributed first. The stream sort is
    // stable, so contributors with equal priority keep their incoming order; for example,
    // priorities 5, 1 and 5 for A, B and C give B, A, C.
    List<IRegistryContributor> sortedContributors =
        registryContributors.stream().sorted(Comparator.comparing(IRegistryContributor::getPriority)).toList();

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
   * Within one set, contributions go to the delegate in that set's own iteration order, which is
   * not fixed for sets built with Set.of.
   */
  private void contributeAll(Set<? extends IContribution> contributions) {
    contributions.forEach(this.delegate::contribute);
  }

  /**
   * This and the lookups below add no logic of their own; each returns what the delegate holds for
   * the given interface.
   */
  @Override
  public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(
      Class<T> intf) {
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
  public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(
      Class<T> intf) {
    return delegate.getPluginValueContributions(intf);
  }

  @Override
  public ITypeContribution getTypeContribution(Class<?> intf) {
    return delegate.getTypeContribution(intf); 
  }
}
