/*
 * Describes the partitioning function that sends every input to one value. A private constructor
 * keeps one shared instance, toFunction returns the shared ConstantFunction from PartitioningUtil,
 * and both renderings are just the name.
 */
package com.ixdaro.tech.partitioning.api.function.impl;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import java.util.Collection;

/**
 * A constant function used to create a constant partitioning column. This function converts any
 * integer into the same value.
 */
public class ConstantFunctionDescription implements IPartitioningFunctionDescription {

  public static final ConstantFunctionDescription INSTANCE = new ConstantFunctionDescription();

  public static final String FUNCTION_NAME = "constant";

  private ConstantFunctionDescription() {
  }

  @Override
  public IntIntFunction toFunction() {
    return PartitioningUtil.ConstantFunction.INSTANCE;
  }

  @Override
  public String toHumanString(final Collection<String> fieldNames) {
    // Field names are ignored, so a constant over any fields reads simply as "constant".
    return FUNCTION_NAME;
  }

  @Override
  public String toString() {
    return FUNCTION_NAME;
  }

  @Override
  public boolean equals(final Object obj) {
    // The constructor is private, so INSTANCE is the only object this class creates and equality
    // reduces to reference identity.
    return obj == INSTANCE;
  }

}
