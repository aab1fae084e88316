package com.ixdaro.activepivot.core.intf.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;

import java.io.Serializable;
import java.util.Map;

/**
 * Read/Write access to the {@link IContextValue} contained in a context snapshot.
 */
public interface IContextSnapshot extends IContextValueStore, IIntersectable<IContextSnapshot>,
    Serializable {

  /**
   * @return {@link Map} containing the {@link IContextValue} indexed by their related interface.
   */
  Map<Class<? extends IContextValue>, IContextValue> getContextValues();

  /**
   * Returns the values from this context that have been modified with respect to another context.
   *
   * @param intersectingContext The context this {@link IContextSnapshot} should be intersected
   * with
   * @return The updated values of this {@link IContextSnapshot}
   * @implNote This method returns a copy of {@code this} with only the modified values
   */
  @Override
  IContextSnapshot intersect(IContextSnapshot intersectingContext);

  /**
   * @return <code>true</code> if the collection is null or empty
   */
  boolean isEmpty();
}
