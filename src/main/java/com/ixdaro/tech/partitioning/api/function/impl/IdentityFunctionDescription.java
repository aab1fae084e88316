/*
 * Describes the partitioning function that keeps each value as is. A single shared instance hands
 * out PartitioningUtil's IdentityFunction and renders itself with its name and the fields it
 * reads.
 */
package com.ixdaro.tech.partitioning.api.function.impl;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import java.util.Collection;
import java.util.Objects;

/**
 * An identity function used to create a simple partitioning column. This function converts every
 * integer into itself.
 */
public class IdentityFunctionDescription implements IPartitioningFunctionDescription {

  public static final IdentityFunctionDescription INSTANCE = new IdentityFunctionDescription();

  public static final String FUNCTION_NAME = "value";

  private IdentityFunctionDescription() {
  }

  @Override
  public IntIntFunction toFunction() {
    return PartitioningUtil.IdentityFunction.INSTANCE;
  }

  @Override
  public String toHumanString(final Collection<String> fieldNames) {
    // String concatenation calls toString, so the fields ["a", "b"] give "value(a, b)".
    return this + "(" + String.join(", ", fieldNames) + ")";
  }

  @Override
  public String toString() {
    return FUNCTION_NAME;
  }

  @Override
  public boolean equals(final Object obj) {
    // Objects.equals returns true at once for the singleton and false for null, and otherwise
    // defers to obj's own equals against INSTANCE.
    return Objects.equals(obj, INSTANCE);
  }

}
