package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * User choice for the branch on which a new copy will be created.
 */
public interface IBranch extends ITransientContextValue {

  /**
   * Returns the name of the branch that the user has chosen.
   *
   * @return the name of the branch that the user has chosen
   */
  String getName();

  /**
   * Fetches the chosen branch in a <b>user context</b>.
   *
   * @param context a user context
   *
   * @return the chosen branch
   */
  static IBranch getFromContext(final IContext context) {
    // The lookup key is IBranch.class itself, so a branch stored under a subinterface key is not
    // found here.
    return context.get(IBranch.class);
  }

  /**
   * Fetches the chosen branch in a <b>user context</b>.
   *
   * @param context a user context
   *
   * @return the chosen branch
   */
  static IBranch getFromContext(final IContextSnapshot context) {
    return context.get(IBranch.class);
  }

  /**
   * Sets the chosen branch in a <b>user context</b>.
   *
   * @param context a user context
   * @param branch the chosen branch
   */
  static void setInContext(final IContext context, final IBranch branch) {
    // The value is stored under IBranch.class, which is the key the getFromContext methods read.
    context.set(IBranch.class, branch);
  }

}
