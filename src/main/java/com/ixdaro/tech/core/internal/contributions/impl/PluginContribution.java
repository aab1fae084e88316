package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.internal.contributions.IPluginContribution;

/** Implementation of {@link IPluginContribution}. */
@SuppressWarnings({"PMD.AbstractMethodOrInterfaceMethodMustUseJavadoc", "unused"})
public class PluginContribution extends Contribution implements IPluginContribution {

  private static final long serialVersionUID = 60200L;

  /** Empty constructor. WARNING: it does not initialise the classes. */
  public PluginContribution() {
    // Leaves the interface and implementation unset, so they must be filled in before the
    // contribution is used.
    super();
  }

  /**
   * @param intf Contributed interface. It must not be {@code null}.
   * @param impl Class implementing the contributed interface. It must not be {@code null} and must
   *     implement the provided interface.
   * @param description Description of what the contribution is about.
   */
  public PluginContribution(Class<?> intf, Class<?> impl, String description) {
    super(intf, impl, description);
  }

  @Override
  public PluginContribution clone() {
    // The cast holds because the inherited clone keeps the runtime class; it throws if the parent
    // clone ever returns a different type.
    return (PluginContribution) super.clone();
  }

  @Override
  public String toString() {
    // Only the interface and implementation appear; the description is left out of the string.
    return "Plugin Contribution [" + intf + ", " + impl + "]";
  }
}
