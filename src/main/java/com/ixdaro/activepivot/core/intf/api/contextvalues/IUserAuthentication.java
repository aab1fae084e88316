package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Authentication credentials of the user that queries ap.
 */
public interface IUserAuthentication extends IContextValue {

  /**
   * Returns the name of the current user.
   *
   * @return the name of the current user
   */
  String getName();

  /**
   * The return type is narrowed so that a clone is still an IUserAuthentication.
   */
  @Override
  IUserAuthentication clone();

}
