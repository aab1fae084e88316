package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.internal.contributions.ITypeContribution;

/** Implementation of {@link ITypeContribution}. */
@SuppressWarnings({"PMD.AbstractMethodOrInterfaceMethodMustUseJavadoc", "unused"})
public class TypeContribution extends Contribution implements ITypeContribution {

  private static final long serialVersionUID = 60200L;

  /** Empty constructor. WARNING: it does not initialise the classes. */
  public TypeContribution() {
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
  public TypeContribution(Class<?> intf, Class<?> impl, String description) {
    super(intf, impl, description);
  }

  @Override
  public TypeContribution clone() {
    // The cast relies on the inherited clone keeping the runtime class of this object.
    return (TypeContribution) super.clone();
  }

  @Override
  public String toString() {
    // The arrow marks the mapping from the contributed type to its implementation.
    return "Type Contribution [" + intf + " -> " + impl + "]";
  }
}
