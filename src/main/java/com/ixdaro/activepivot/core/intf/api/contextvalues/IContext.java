package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Defines a context for an MDX query evaluation.
 *
 * Stores the various context values.
 */
public interface IContext extends IContextValueStore {
  /**
   * Adds an {@link IContextValue} shared among the local query and the distributed queries
   * where it will be propagated.
   *
   * @param contextInterface Context value address
   * @param contextValue Context value
   * @param <T> Type of the context interface implemented
   */
  <T extends IContextValue> void setShared(Class<? extends T> contextInterface, T contextValue);

  /**
   * Gets an {@link IContextValue} shared among the local query and the distributed queries
   * where it will be propagated.
   *
   * @param contextInterface Context value address
   * @param <T> Type of the context interface implemented
   * @return the shared context value
   */
  <T extends IContextValue> T getShared(Class<T> contextInterface);

  /**
   * Saves the value
   *
   * @param contextInterface address of the added value in case of inheritance (here it is equal)
   * @param contextValue filter context
   */
  <T extends IContextValue> void set(Class<? extends T> contextInterface, T contextValue);

  /**
   * Sets all the {@link IContextValue} in {@code context}.
   * This context cannot be empty.
   *
   * @param context Context to set
   */
  void setAll(IContextSnapshot context);

  /**
   * Gets the snapshot of all the values in this object.
   *
   * @return The internal context snapshot
   */
  IContextSnapshot getAll();

  /**
   * Returns a snapshot of the context containing the {@link ITransientContextValue} stored in it.
   *
   * @return A {@link IContextSnapshot} of the context containing only {@link ITransientContextValue}
   */
  IContextSnapshot getAllUser();

  // ~ Utility Methods

  /**
   * Clears this object from any context value it may contain.
   */
  void clear();

  /**
   * Restrict access to this context to the local API only.
   *
   * Meant to forbid broadcasting this context to remote nodes.
   */
  void restrictToLocalAccess();

  /**
   * Replaces the {@link IContextValue} currently in this object with the ones in {@code
   * contextToSet}.
   *
   * @param contextToSet Context to set
   *
   * @return {@link IContextSnapshot} containing the previous state of the updated parameters
   */
  default IContextSnapshot apply(IContextSnapshot contextToSet) {
    // Only transient user values are captured here, so restore can bring back only those values
    // after the call.
    IContextSnapshot previousContext = getAllUser();
    // The context is cleared before the new values are set, so nothing from the old context
    // survives unless contextToSet carries it again.
    clear();

    // setAll must not receive an empty snapshot, so a null or empty snapshot simply leaves the
    // context cleared.
    if (null != contextToSet && !contextToSet.isEmpty()) {
      setAll(contextToSet);
    }
    return previousContext;
  }

  /**
   * Restores a previous context. The context values that were not initialized are cleared.
   * 
   * @param previousContext The non transient values that need to be restored
   */
  default void restore(IContextSnapshot previousContext) {
    // Clear
    clear();

    // Then restore
    if (previousContext != null) {
      // A null previous context leaves the context fully cleared, with no values set.
      setAll(previousContext);
    }
  }
}
