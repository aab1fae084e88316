package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Interface for user defined context values that are know to keep track of all user settings, but
 * whose some can be suppressed while allowing the user to come back to its former options.
 */
public interface ITransientContextValue extends IContextValue {
  // NOP
}
