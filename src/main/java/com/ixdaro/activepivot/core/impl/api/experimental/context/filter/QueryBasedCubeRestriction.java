package com.ixdaro.activepivot.core.impl.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/** Default implementation of {@link IQueryBasedCubeRestriction}. */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class QueryBasedCubeRestriction implements IQueryBasedCubeRestriction {

  /**
   * Shared value with the security restriction class; changing it breaks reading previously
   * serialized instances.
   */
  private static final long serialVersionUID = 60100L;

  @NonNull
  ICubeRestriction restriction;

  /**
   * Creates a new {@link IQueryBasedCubeRestriction} with the provided {@link ICubeRestriction}.
   *
   * @param restriction An {@link ICubeRestriction}
   * @return The created instance or {@code null} if the {@link
   * FeatureFlagUtils.Features#NEW_CUBE_RESTRICTION}
   * feature is disabled
   */
  @Nullable
  public static QueryBasedCubeRestriction create(final ICubeRestriction restriction) {
    // Callers must handle null: with the feature off no restriction is built at all.
    if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
      return null;
    }
    return new QueryBasedCubeRestriction(restriction);
  }

  /**
   * Clones this cube restriction. As this class is immutable, a shallow clone is used.
   *
   * @return Clone of this
   */
  @Override
  public QueryBasedCubeRestriction clone() {
    try {
      // Shallow copy is enough because the only field is final and the class is a value type.
      return (QueryBasedCubeRestriction) super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public QueryBasedCubeRestriction intersect(final IQueryBasedCubeRestriction toIntersect) {
    // Equal restrictions intersect to themselves, which avoids nesting an AND of a restriction
    // with itself.
    if (restriction.equals(toIntersect.getRestriction())) {
      return this;
    }

    // A new instance is returned; neither operand is modified.
    return new QueryBasedCubeRestriction(
      ICubeRestriction.and(restriction, toIntersect.getRestriction()));
  }

  /**
   * Sets a restriction in a context, as {@link IQueryBasedCubeRestriction#setInContext} does.
   *
   * @param context the context
   * @param value the restriction, null to remove it
   * @return the previous restriction, or null (always null if the feature is disabled)
   */
  public static IQueryBasedCubeRestriction setInContext(
      final IContext context, final IQueryBasedCubeRestriction value) {
    return IQueryBasedCubeRestriction.setInContext(context, value);
  }
}
