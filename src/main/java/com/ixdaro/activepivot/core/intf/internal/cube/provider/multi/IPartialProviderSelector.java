package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.internal.registry.IRegistry;

import java.util.Collection;
import java.util.List;

/**
 * Selector of {@link IPartialProvider partial providers}.
 *
 * <p>The selector is used to choose the best provider, partial or not, for a given {@link ILocation
 * location}.
 *
 */
public interface IPartialProviderSelector extends IExtendedPluginValue {

  /**
   * The default plugin key.
   */
  String DEFAULT_PLUGIN_KEY = "DEFAULT";

  /**
   * Selects one of given provider.
   *
   * <p>The selected provider may be null.
   *
   * @param <ProviderT> type of the provider to select.
   * @param candidates provider candidates.
   * @param currentLocation location for which select the provider.
   * @param filters applied filters for which select the provider.
   * @param sortedRequestedMeasures all measures that will be requested together with the location
   *     and restricted to the ones of the corresponding candidate.
   * @param hierarchies all the hierarchies that will be requested at once with the location.
   * @return the selected provider, can be null.
   */
  <ProviderT extends IPartialProvider> ProviderT selectProvider(
      Collection<? extends ProviderT> candidates,
      ILocation currentLocation,
      AllFilters filters,
      Collection<? extends IMeasureMember> sortedRequestedMeasures,
      List<? extends IHierarchy> hierarchies);

  /**
   * Selects the unique most relevant partial provider for given locality AND scope. Null is returned
   * if no provider is relevant with respect to the locality and scope of the request.
   *
   * @param providers the providers to choose from
   * @param currentLocation the location of the request
   * @param filters the filters of the request
   * @param requestedMeasures the requested measures
   * @param requestedHierarchies the requested hierarchies
   * @param <ProviderVersionT> the provider type
   * @return the provider if a relevant one is found, null otherwise
   */
  <ProviderVersionT extends IPartialAggregateProviderVersion>
  ProviderVersionT select(
      Collection<? extends ProviderVersionT> providers,
      ILocation currentLocation,
      AllFilters filters,
      Collection<? extends IMeasureMember> requestedMeasures,
      List<? extends IHierarchy> requestedHierarchies
  );

  /**
   * Selects the most relevant set of partial providers for given locality AND scope. The execution
   * of the request may involve several providers.
   *
   * @param providers providers to choose from
   * @param currentLocation the location of the request
   * @param filters the filters of the request
   * @param requestedMeasures the requested measures
   * @param requestedHierarchies the requested hierarchies
   * @param <ProviderVersionT> the provider type
   * @return relevant providers (may be empty)
   */
  <ProviderVersionT extends IPartialAggregateProviderVersion>
  Collection<ProviderVersionT> selectSet(
      Collection<ProviderVersionT> providers,
      ILocation currentLocation,
      AllFilters filters,
      Collection<? extends IMeasureMember> requestedMeasures,
      List<? extends IHierarchy> requestedHierarchies
  );

  /**
   * Static creation method.
   *
   * @param registry the registry.
   * @param pluginKey plugin key for the provider selector implementation
   * @return a new instance of the implementation {@link IPartialProviderSelector}.
   */
  static IPartialProviderSelector create(final IRegistry registry, final String pluginKey) {
    // The lookup goes through the registry passed in, not the global Registry used elsewhere in
    // this package.
    final IExtendedPlugin<IPartialProviderSelector> extendedPlugin =
        registry.getExtendedPlugin(IPartialProviderSelector.class);
    // Fails early when no selector plugin is registered or it has no keys, so an empty plugin is
    // reported before the key lookup rather than as an unknown key.
    if (extendedPlugin == null || extendedPlugin.keys() == null || extendedPlugin.keys().isEmpty()) {
      throw new IxdaRoRuntimeException(
          "The extended plugin associated with {0} does not exist or is empty.",
          IPartialProviderSelector.class);
    }
    // The raw cast is needed because valueOf is not typed as a factory of selectors; a registered
    // value of another type would only fail later, at the assignment or when create is called.
    final IFactoryValue<IPartialProviderSelector> factoryValue =
        (IFactoryValue) extendedPlugin.valueOf(pluginKey);
    // An unknown key fails with the list of known keys; DEFAULT_PLUGIN_KEY is the usual choice.
    if (factoryValue == null) {
      throw new IxdaRoRuntimeException(
          "Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.",
          pluginKey,
          IPartialProviderSelector.class,
          extendedPlugin.keys());
    }
    // Returns the instance built by the factory, created without arguments.
    return factoryValue.create();
  }
}
