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

import org.jspecify.annotations.NonNull;

/**
 * The registry is used to plug application-specific code and interfaces into the core framework.
 *
 */
public final class Registry {

  private Registry() {
    // Prevents instantiation.
  }

  /**
   * Registers an implementation class to be used when an instance of an Interface is requested.
   *
   * @param interfaceClass       the class of the interface to register
   * @param implementationClass  the class of the implementation to use
   * @param <T>                  the type of the interface to register
   * @param <U>                  the type the of implementation
   * @see #create(Class, Object...)
   */
  public static <T, U extends T> void setType(
      final Class<T> interfaceClass,
      final Class<U> implementationClass) {
    RegistryUtils.getRegistry().setType(interfaceClass, implementationClass);
  }

  /**
   * Returns an instance of the implementation registered for the object {@code interfaceClass}.
   *
   * @param interfaceClass the class of the interface to instantiate
   * @param initParams     the optional arguments of the constructor
   * @param <T>            the type of the interface
   * @param <U>            the type of the implementation
   * @return the instance of the class
   */
  public static <T, U extends T> U create(final Class<T> interfaceClass, Object... initParams) {
    return RegistryUtils.getRegistry().create(interfaceClass, initParams);
  }


  /**
   * Allows access to an IPlugin instance.
   *
   * @param interfaceClass the class of the interface defining the plugin
   * @param <T>            the type of the interface defining the plugin
   * @param <U>            the type of the plugin values
   * @return the corresponding plugin
   * @see #getPluginValue(Class, Object)
   */
  @SuppressWarnings("unchecked")
  public static <T extends IPluginValue, U extends T> IPlugin<U> getPlugin(final Class<T> interfaceClass) {
    return RegistryUtils.getRegistry().getPlugin(interfaceClass);
  }


  /**
   * Provide a way to resolve an IPlugin of interfaceClass and look for the {@link IPluginValue} matching the
   * specified key.
   *
   * @param interfaceClass the class of the interface defining the plugin
   * @param key            the key of the meta data to return
   * @param <T>            the type of the interface defining the plugin
   * @param <U>            the type of the plugin values
   * @return the IPluginValue corresponding to key registered for the interface interfaceClass
   * @throws IllegalArgumentException if no {@link IPluginValue} matches the {@code key}.
   * @see IPlugin#valueOf(Object)
   */
  public static <T extends IPluginValue, U extends T> @NonNull U getPluginValue(final Class<T> interfaceClass, final Object key) throws
              IllegalArgumentException {
    // The unchecked generic cast from getPlugin means a wrong U is only detected when the caller
    // uses the returned value.
    final IPlugin<U> plugin = Registry.getPlugin(interfaceClass);
    final U value = plugin.valueOf(key);
    if (value != null) {
      return value;
    } else {
      // The exception message lists the available keys so a misspelled key can be diagnosed from
      // the error alone.
      throw new IllegalArgumentException("No plugin value for key " + key + ". Available ones are :" + plugin.keys());
    }
  }


  /**
   * Allows access to an IExtendedPlugin instance.
   *
   * @param interfaceClass the class of the interface defining the plugin
   * @param <T>            the type of the interface defining the plugin
   * @param <U>            the type of the plugin values
   * @return the corresponding plugin
   * @see #getExtendedPluginValue(Class, Object)
   */
  @SuppressWarnings("unchecked")
  public static <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(
      final Class<T> interfaceClass) {
    return RegistryUtils.getRegistry().getExtendedPlugin(interfaceClass);
  }


  /**
   * Provide a way to resolve an IExtendedPlugin of interfaceClass and look for the {@link IFactoryValue} matching the
   * specified key.
   *
   * @param interfaceClass the class of the interface defining the plugin
   * @param pluginKey      the key of the plugin value to return
   * @param <T>            the type of the interface defining the plugin
   * @param <U>            the type of the plugin values
   * @return the IFactoryValue corresponding to key registered for the interface interfaceClass
   * @throws IllegalArgumentException if no {@link IFactoryValue} matches the {@code pluginKey}.
   * @see IPlugin#valueOf(Object)
   */
  public static <T extends IExtendedPluginValue, U extends T> IFactoryValue<U> getExtendedPluginValue(final Class<T> interfaceClass,
                                                                                                      final Object pluginKey) {
    final IExtendedPlugin<U> plugin = getExtendedPlugin(interfaceClass);
    final IFactoryValue<U> value = plugin.valueOf(pluginKey);
    if (value != null) {
      return value;
    } else {
      throw new IllegalArgumentException("No extended plugin value for key " + pluginKey + ". "
          + "Available ones are :" + plugin.keys());
    }
  }


  /**
   * Creates a new instance using the factory registered under the specified key in the IExtendedPlugin
   * of {@code interfaceClass}.
   *
   * @param interfaceClass the class of the interface defining the plugin
   * @param pluginKey      the key of the plugin value to retrieve
   * @param args           the arguments given to the factory
   * @param <T>            the type of the interface defining the plugin
   * @param <U>            the type of the plugin values
   * @return the instance created by the factory registered under the key
   * @throws IxdaRoRuntimeException if the plugin does not exist, is empty, or does not know the key
   * @see IExtendedPlugin#valueOf(Object)
   */
  public static <T extends IExtendedPluginValue, U extends T> U createExtendedPluginValue(final Class<T> interfaceClass,
                                                                                          final Object pluginKey,
                                                                                          Object... args) throws
      IxdaRoRuntimeException {

    final IExtendedPlugin<U> plugin = getExtendedPlugin(interfaceClass);

    // A missing or empty plugin gets its own message, separate from an unknown key, so the two
    // cases can be told apart; keys() is called up to three times here.
    if (plugin == null || plugin.keys() == null || plugin.keys().isEmpty()) {
      throw new IxdaRoRuntimeException("The extended plugin associated with {0} does not exist or is empty.",
                                           interfaceClass);
    }

    // This path throws IxdaRoRuntimeException, whereas getExtendedPluginValue throws
    // IllegalArgumentException for the same missing key.
    final IFactoryValue<U> factoryValue = plugin.valueOf(pluginKey);
    if (factoryValue == null) {
      throw new IxdaRoRuntimeException(
          "Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.",
          pluginKey,
          interfaceClass,
          plugin.keys());
    }

    // The variadic args are passed to the factory as they are; how they are matched to a
    // constructor is left to the factory.
    return factoryValue.create(args);
  }



  /**
   * Initializes the registry once by providing the contributions.
   * @param contributions the classes to be contributed.
   */
  public static synchronized void initialize(final RegistryContributions contributions) {
    // Validation comes before any provider is built, so an invalid configuration leaves the
    // current contribution provider untouched.
    contributions.checkValidity();
    final IContributionProvider provider;
    // With no classes and no packages, scanning falls back to the no-argument classpath provider;
    // excluded packages are necessarily empty here, as checkValidity has already passed.
    if (contributions.isDefault()) {
      // All is default.
      provider = new ClasspathContributionProvider();
    }
    else if (contributions.isPureAnnotation()) {
      provider =
          new AnnotationContributionProvider(contributions.classes.toArray(new Class<?>[0]));
    }
    else if (contributions.isPureClassPath()) {
      provider =
          new ClasspathContributionProvider(
              contributions.packagesToScan.toArray(new String[0]),
              contributions.excludedPackages.toArray(new String[0])
          );
    }
    else {
      // Both classes and packages were given, so the annotation provider and the classpath
      // provider are chained in that order.
      provider =
          new ContributionProviderChain(
              new AnnotationContributionProvider(contributions.classes.toArray(new Class<?>[0])),
              new ClasspathContributionProvider(
                  contributions.packagesToScan.toArray(new String[0]),
                  contributions.excludedPackages.toArray(new String[0])
              )
          );
    }
    // The method is synchronized, so concurrent calls are serialized, but a later call still
    // replaces the provider set by an earlier one.
    RegistryUtils.setContributionProvider(provider);
  }


  /**
   * All three lists default to List.of(), so a builder with nothing set gives the default
   * classpath configuration.
   */
  @Builder
  @EqualsAndHashCode
  @ToString
  public static final class RegistryContributions {

    @Getter
    @Builder.Default
    final List<Class<?>> classes = List.of();

    @Getter
    @Builder.Default
    final List<String> packagesToScan = List.of();

    @Getter
    @Builder.Default
    final List<String> excludedPackages = List.of();

    private void checkValidity() {
      // Exclusions only narrow a scan, so excludedPackages without packagesToScan is rejected.
      if (packagesToScan.isEmpty() && !excludedPackages.isEmpty()) {
        throw new IxdaRoRuntimeException("You cannot exclude packages if you do not provide any packages to scan.");
      }
    }

    /**
     * The four predicates are decided only by whether classes and packagesToScan are empty;
     * excludedPackages plays no part in choosing the provider.
     */
    private boolean isDefault() {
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
