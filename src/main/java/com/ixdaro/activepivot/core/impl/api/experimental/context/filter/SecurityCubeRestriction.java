package com.ixdaro.activepivot.core.impl.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ISecurityCubeRestriction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/** Default implementation of {@link ISecurityCubeRestriction}. */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecurityCubeRestriction implements ISecurityCubeRestriction {

  private static final long serialVersionUID = 60100L;

  @NonNull
  ICubeRestriction restriction;

  /**
   * Creates a new {@link ISecurityCubeRestriction} with the provided {@link ICubeRestriction}.
   *
   * @param restriction An {@link ICubeRestriction}
   * @return The created instance or {@code null} if the {@link
   * FeatureFlagUtils.Features#NEW_CUBE_RESTRICTION}
   * feature is disabled
   */
  @Nullable
  public static ISecurityCubeRestriction create(final ICubeRestriction restriction) {
    // Callers must handle null: with the feature off no restriction is built at all.
    if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
      return null;
    }
    return new SecurityCubeRestriction(restriction);
  }

  /**
   * Clones this cube restriction. As this class is immutable, a shallow clone is used.
   *
   * @return Clone of this
   */
  @Override
  public SecurityCubeRestriction clone() {
    try {
      // Shallow copy is enough because the only field is final and the class is a value type.
      return (SecurityCubeRestriction) super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }


  @Override
  public ISecurityCubeRestriction intersect(final ISecurityCubeRestriction toIntersect) {
    // Equal restrictions intersect to themselves, which avoids nesting an AND of a restriction
    // with itself.
    if (restriction.equals(toIntersect.getRestriction())) {
      return this;
    }

    // A new instance is returned; neither operand is modified.
    return new SecurityCubeRestriction(
      ICubeRestriction.and(restriction, toIntersect.getRestriction()));
  }
}
