package com.ixdaro.tech.core.api.registry;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.contributions.impl.AnnotationContributionProvider;
import com.ixdaro.tech.core.internal.contributions.impl.ClasspathContributionProvider;
import com.ixdaro.tech.core.internal.contributions.impl.ContributionProviderChain;
import com.ixdaro.tech.core.internal.registry.impl.RegistryUtils;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Registry used to create plugin values with a rather limited input
 */
public final class Registry {

  private Registry() {
    // Private constructor to avoid instantiation
  }

  /**
   * Binds a type to an implementation
   *
   * @param <T> the type of the plugin
   * @param <U> the type of the implementation (subclass of the type of the plugin)
   * @param iTypeClass the type class
   * @param impTypeClass the implementation class
   */
  public static <T, U extends T> void setType(
      final Class<T> iTypeClass, final Class<U> impTypeClass) {
    RegistryUtils.getRegistry().setType(iTypeClass, impTypeClass);
  }

  /**
   * Factory method to create a new instance of an implementation of type <b>iTypeClass</b>
   *
   * @param iTypeClass the type class
   * @param <T> the type of the plugin
   * @param <U> the type of the implementation (subclass of the type of the plugin)
   * @param initParams an implementation specific initialization parameter list
   *          
   * @return the created instance
   * @exception IxdaRoRuntimeException if there no implementation for the specified type
   * @exception IxdaRoException if an error occurs in instantiation
   */
  public static <T, U extends T> U create(final Class<T> iTypeClass,
      final Object... initParams) {
    return RegistryUtils.getRegistry().create(iTypeClass, initParams);
  }

  /**
   * Factory method to retrieve a plugin implementing <b>iTypeClass</b>
   *
   * @param <T> the root type of the plugin. It extends {@link IPluginValue}
   * @param <U> the type of the implementation (subclass of the root type of the
   *          plugin)
   * @param iTypeClass the type class
   * @return the created plugin
   */
  public static <T extends IPluginValue, U extends T> IPlugin<U> getPlugin(
      final Class<T> iTypeClass) {
    return RegistryUtils.getRegistry().getPlugin(iTypeClass);
  }

  /**
   * Method to retrieve a plugin value.
   * <p>
   * This method will fail with an {@link IllegalArgumentException} if no implementation is found.
   *
   * @param <T> the root type of the plugin. It extends {@link IPluginValue}
   * @param <U> the type of the returned plugin value (subclass of the root type of the plugin)
   * @param pluginType the type of the plugin, extending {@link IPluginValue}
   * @param pluginKey the key of the plugin
   * @return the {@link IPluginValue}
   * @throws IllegalArgumentException if no plugin value identified by the key parameter could be
   *           retrieved. This corresponds to programming errors or incomplete projects.
   * @see Object#equals(Object)
   */
  public static <T extends IPluginValue, U extends T> U getPluginValue(
      final Class<T> pluginType,
      final Object pluginKey)
      throws IllegalArgumentException {
    // The lookup is repeated on every call, so a value added to the plugin after startup is found.
    final IPlugin<U> plugin = Registry.getPlugin(pluginType);
    final U result = plugin.valueOf(pluginKey);
    // A null value is treated the same as an absent key, so a key bound to null cannot be
    // retrieved.
    if (result != null) {
      return result;
    } else {
      // The message lists the available keys to show what the key should have been.
      throw new IllegalArgumentException(
          "No plugin value for key "
              + pluginKey
              + ". Available ones are :"
              + plugin.keys());
    }
  }

  /**
   * Factory method to retrieve an extended plugin implementing <b>iTypeClass</b>
   *
   * @param <T> the root type of the extended plugin. It extends {@link IExtendedPluginValue}
   * @param <U> the type of the implementation (subclass of the root type of the extended plugin)
   * @param iTypeClass the type class
   * @return the created extended plugin
   */
  public static <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(
      final Class<T> iTypeClass) {
    return RegistryUtils.getRegistry().getExtendedPlugin(iTypeClass);
  }

  /**
   * Method to retrieve the extended plugin factory.
   * <p>
   * This method will fail with an {@link IllegalArgumentException} if no implementation is found.
   *
   * @param <T> the root type of the extended plugin. It extends {@link IExtendedPluginValue}
   * @param <U> the type of the returned extended plugin value (subclass of the root type of the
   *          plugin)
   * @param pluginType the type of the plugin, extending {@link IPluginValue}
   * @param pluginKey the key of the plugin
   * @return the {@link IExtendedPluginValue}
   * @throws IllegalArgumentException if no extended plugin value identified by the key parameter
   *           could be retrieved. This corresponds to programming errors or incomplete projects.
   * @see Object#equals(Object)
   */
  public static <T extends IExtendedPluginValue, U extends T> IFactoryValue<U> getExtendedPluginValue(
      final Class<T> pluginType,
      final Object pluginKey) {
    final IExtendedPlugin<U> plugin = Registry.getExtendedPlugin(pluginType);
    final IFactoryValue<U> result = plugin.valueOf(pluginKey);
    if (result != null) {
      return result;
    } else {
      throw new IllegalArgumentException(
          "No extended plugin value for key "
              + pluginKey
              + ". Available ones are :"
              + plugin.keys());
    }
  }

  
  /**
   * Creates an extended plugin value using a plugin class implementing <b>iTypeClass</b>
   * <p>
   * This method will fail with an exception if the extended plugin factory has some issue or if the plugin key is
   * unbound.
   *
   * @param <T> the root type of the extended plugin that this plugin value can join. It extends
   *          {@link IExtendedPluginValue}
   * @param <U> the actual plugin type, that is exactly one of the sub types of the chosen plugin
   * @param pluginType the type of the plugin, extending {@link IExtendedPluginValue}
   * @param pluginKey the key of the plugin
   * @param args the creation arguments to create the {@link IVariablePluginValue} instance
   * @return the created {@link IVariablePluginValue}
   * @throws IxdaRoRuntimeException If the extended plugin factory has some issue or if the
   *           plugin key is unbound.
   */
  public static <T extends IExtendedPluginValue, U extends T> U createExtendedPluginValue(
      Class<T> pluginType,
      Object pluginKey,
      Object... args) throws IxdaRoRuntimeException {
    IExtendedPlugin<U> plugin = Registry.getExtendedPlugin(pluginType);
    // Both a missing plugin and an empty one fail here, before any key lookup, with a message that
    // names only the plugin type.
    if (plugin == null || plugin.keys() == null || plugin.keys().isEmpty()) {
      throw new IxdaRoRuntimeException(
          "The extended plugin associated with {0} does not exist or is empty.",
          pluginType);
    }
    IFactoryValue<U> factoryValue = plugin.valueOf(pluginKey);
    if (factoryValue == null) {
      throw new IxdaRoRuntimeException(
          "Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.",
          pluginKey,
          pluginType,
          plugin.keys());
    }
    return factoryValue.create(args);
  }

  /**
   * Initializes the registry with implicit contribution providers.
   * <p>
   * If no options are filled, initializes the registry using the
   * {@link ClasspathContributionProvider default provider}.
   * <p>
   * If classes are filled, initializes the registry with an
   * {@link AnnotationContributionProvider} that will create contributions based on these classes.
   * Cannot be used with excluded packages.
   * <p>
   * If packages to scan are filled, initializes the registry using a
   * {@link ClasspathContributionProvider} configured to scan only these packages. Can be used with
   * excluded packages
   * <p>
   * If both options are filled, initializes the registry using a {@link ContributionProviderChain}
   * chaining a {@link AnnotationContributionProvider} with classes provided and a
   * {@link ClasspathContributionProvider} configured to scan the input packages, in that order.
   * <p>
   * You can create a {@link RegistryContributions} with its builder and provide it to this method.
   *
   * @param contributions the options of the contribution providers
   * @see ClasspathContributionProvider
   * @see AnnotationContributionProvider
   * @see ContributionProviderChain
   */
  public synchronized static void initialize(RegistryContributions contributions) {
    // Rejects excluded packages without packages to scan before any provider is built, so the
    // registry provider stays unchanged on failure.
    contributions.checkValidity();

    IContributionProvider provider;

    // The four branches cover every combination of empty and non-empty classes and packagesToScan,
    // so exactly one matches.
    if (contributions.isDefault()) {
      provider = new ClasspathContributionProvider();
    } else if (contributions.isPureAnnotation()) {
      // Excluded packages are ignored here; checkValidity already made sure that list is empty.
      provider = new AnnotationContributionProvider(
          contributions.classes.toArray(new Class[0]));
    } else if (contributions.isPureClassPath()) {
      provider = new ClasspathContributionProvider(
          contributions.packagesToScan.toArray(new String[0]),
          contributions.excludedPackages.toArray(new String[0]));
    } else {
      // Annotation classes are chained before the classpath scan, and the order is kept.
      provider = new ContributionProviderChain(
          new AnnotationContributionProvider(contributions.classes.toArray(new Class[0])),
          new ClasspathContributionProvider(
              contributions.packagesToScan.toArray(new String[0]),
              contributions.excludedPackages.toArray(new String[0])));
    }
    // Replaces the provider for the whole registry; synchronized keeps concurrent initializations
    // from mixing steps.
    RegistryUtils.setContributionProvider(provider);
  }

  /**
   * Holds the options to provide to the {@link #initialize(RegistryContributions)} method
   * <p>
   * You can create an instance of this class with a builder using {@code builder()}
   */
  @Getter
  @EqualsAndHashCode
  @ToString
  @Builder
  public static final class RegistryContributions {

    /**
     * Use annotation and directly given classes
     */
    @Builder.Default
    final List<Class<?>> classes = List.of();

    /**
     * Use classpath scanner and explored these packages
     */
    @Builder.Default
    final List<String> packagesToScan = List.of();

    /**
     * Excluded packages while scanning classpath
     */
    @Builder.Default
    final List<String> excludedPackages = List.of();

    private void checkValidity() {
      // Excluding packages is only meaningful for a scan limited to given packages, so with none
      // given it is rejected.
      if (packagesToScan.isEmpty() && !excludedPackages.isEmpty()) {
        throw new IxdaRoRuntimeException(
            "You cannot exclude packages if you do not provide any packages to scan.");
      }
    }

    private boolean isDefault() {
      // Excluded packages are left out of these checks because checkValidity has already tied them
      // to packagesToScan.
      return classes.isEmpty() && packagesToScan.isEmpty();
    }

    private boolean isPureAnnotation() {
      return !classes.isEmpty() && packagesToScan.isEmpty();
    }

    private boolean isPureClassPath() {
      return classes.isEmpty() && !packagesToScan.isEmpty();
    }


  }

}
