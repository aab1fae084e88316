package com.ixdaro.activepivot.core.intf.internal.context;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception thrown when trying to add context values which can only be placed arbitrarily in the
 * user context to a context not allowing this.
 */
public class UserContextRestrictionException extends IxdaRoRuntimeException {

  /**
   * Serial version for this exception; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 60109L;

  /**
   * Null when all user context values are out of scope rather than a single type.
   */
  protected final Class<? extends IContextValue> contextType;

  /** Constructs an exception for the case we want to access ALL user context values. */
  public UserContextRestrictionException() {
    // Global-access case: no single type is involved, so contextType stays null.
    super(
        "The current execution context does not allow global access to user context values.");
    this.contextType = null;
  }

  /**
   * Constructs an exception for the case we want to access user context values with a given
   * context type.
   *
   * @param contextType the type to access.
   */
  public UserContextRestrictionException(final Class<? extends IContextValue> contextType) {
    // Calls getCanonicalName, so a null contextType throws here; use the no-argument constructor
    // for global access.
    super(
        "The current execution context does not allow access to context values of type: "
            + contextType.getCanonicalName());

    this.contextType = contextType;
  }

  /**
   * @return the type of user context value which should not have been accessed by a scoped context
   *     value. <code>null</code> if all user context values are out of scope.
   */
  public Class<? extends IContextValue> getContextType() {
    return this.contextType;
  }
}
