package com.ixdaro.tech.core.api.registry;

/**
 * Interface for {@link IPlugin} values that are factories.
 *
 * @param <T> the type of the Factory result
 */
public interface IFactoryValue<T> extends IPluginValue, IFactory<T> {

  /**
   * Returns the class of the instance that the factory will create
   *
   * @return the class the factory will create
   */
  Class<? extends T> getImplementationClass();

  /**
   * Returns the {@link ITransfer} for this {@link IFactoryValue}.
   *
   * @return the {@link ITransfer} for this {@link IFactoryValue}
   */
  ITransfer getStateTransfer();
}
