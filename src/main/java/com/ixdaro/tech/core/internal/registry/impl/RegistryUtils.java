package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.registry.IRegistry;
import com.ixdaro.tech.core.internal.registry.IRegistryFactory;

import java.lang.reflect.InvocationTargetException;

/**
 * Utility methods for the registry.
 *
 */
public final class RegistryUtils {

  private RegistryUtils() {
    // nothing
  }

  private static IRegistry instance = null;

  /**
   * Returns the global static Registry.
   * <p>
   * The registry is lazily created with the
   * {@link IRegistryFactory#create()} method
   *
   * @return the instance associated with this VM
   */
  public static synchronized IRegistry getRegistry() {

    if (instance == null) {
      // Reflection throws IxdaRoRuntimeException when the standard factory is missing, so
      // instance stays null and the next call retries.
      IRegistryFactory factory = getFactory();

      instance = factory.create();

    }

    return instance;
  }


  /**
   * Return a factory for the current registry creation logic.
   * <p>
   * The factory is the standard registry factory, loaded by reflection.
   *
   * @return the factory that will be used to create the registry
   */
  private static IRegistryFactory getFactory() {
    IRegistryFactory factory = null;
    try {
      // Loaded by name so this class has no compile-time dependency on the concrete factory.
      Class<IRegistryFactory> creatorClass = (Class<IRegistryFactory>) Class.forName("com.ixdaro.tech.core.internal.registry.impl.StandardRegistryFactory");
      factory = creatorClass.getConstructor().newInstance();
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
      throw new IxdaRoRuntimeException("Failed to create the registry", e);
    }
    return factory;
  }

  /**
   * Sets up a registry for delivering jars and plugin implementations to the desired module.
   * @param provider contribution provider
   */
  public static synchronized void setContributionProvider(IContributionProvider provider) {
    // Always replaces the current registry, including one already returned by getRegistry. Null
    // means a fresh default registry.
    if (provider == null) {
      instance = getFactory().create();
    } else {
      instance = getFactory().createFromProvider(provider);
    }
  }
}
