package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Implemented by objects that store {@link IContextValue} indexed by their Class.
 *
 */
public interface IContextValueStore {

  /**
   * Returns the {@link IContextValue} from its {@link Class}.
   *
   * @param aClass Class to access to the value
   * @param <T> Generic type of the requested value
   *
   * @return The associated object if found
   */
  public <T extends IContextValue> T get(Class<T> aClass);

  /**
   * @return true if this object can only be accessed locally (on the current JVM)
   */
  public boolean isRestrictedToLocalAccess();
}
