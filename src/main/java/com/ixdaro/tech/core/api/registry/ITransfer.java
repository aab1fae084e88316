package com.ixdaro.tech.core.api.registry;

/**
 * This interface provides the different abstraction methods needed for
 * an {@link ITransfer} implementation.
 *
 */
public interface ITransfer {

  /**
   * Transfers the given state to the new value.
   * @param state the state to transfer
   */
  void transfer(Object state);

  /**
   * Allow to check whether a component is activated or not.
   * @param componentKey the key of the component in the registry
   * @return true if the component is activated, false otherwise
   */
  boolean isActivated(String componentKey);

  /**
   * Interface method to inject a value at the given key
   * @param key the key to inject into
   * @param value the value to inject
   * @param <T> the type of the value to inject
   */
  <T> void inject(String key, T value);

  /**
   * Interface method to inject a value, with default key
   * @param value the value to inject
   * @param <T> the type of the value to inject
   */
  <T> void inject(T value);
}
