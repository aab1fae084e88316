package com.ixdaro.activepivot.core.intf.internal.context.filter;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ISecurityCubeRestriction;
import com.ixdaro.activepivot.core.intf.private_.context.filter.CubeRestrictionOptimizer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Holder of the security AND filter and the query cube restriction.
 *
 * <p>Query filters can only be expressed on the query cube, and security filters only on the
 * security cube, it not possible to change this. There is no way to express a query restriction for
 * a cross join action.
 *
 */
@EqualsAndHashCode
public final class AllFilters implements Serializable {

  /**
   * Serial version; equality and hash come from both fields through Lombok.
   */
  @Serial private static final long serialVersionUID = 60100L;

  /** Combination of all AND filters. May be null if the are no filters. */
  @Nullable @Getter private final ICubeFilter securityAndFilter;

  /** Restriction for the query cube as defined by query filters. */
  @Nonnull private final ICubeRestriction restriction;

  public AllFilters(
      @Nullable final ICubeFilter securityAndFilter, @Nullable ICubeRestriction restriction) {
    // Null means there is no AND filter, and deniesAll and intersect treat it as not filtering.
    this.securityAndFilter = securityAndFilter;
    // A null restriction becomes the shared true restriction, so containsOr can compare by
    // reference and getOr never returns null.
    this.restriction = restriction != null ? restriction : ICubeRestriction.trueRestriction();
  }

  /**
   * Intersect this with a query filters, creating a single set of filters able to describe both
   * sets.
   *
   * @param other The query only filters created from a query locator.
   * @return A new instance of filters matching this and other.
   */
  public AllFilters intersect(QueryFilters other) {

    // A null side is an absent filter, so the other side is kept as is; intersect is called only
    // when both are present.
    final ICubeFilter intersectedFilter;
    if (securityAndFilter == null) {
      intersectedFilter = other.getFilter();
    } else if (other.getFilter() == null) {
      intersectedFilter = securityAndFilter;
    } else {
      intersectedFilter = securityAndFilter.intersect(other.getFilter());
    }
    // Both OR restrictions are joined through the optimizer, so the result may be the true or
    // false restriction singleton.
    return new AllFilters(
        intersectedFilter,
        CubeRestrictionOptimizer.and(Arrays.asList(this.restriction, other.getOr())));
  }

  public boolean deniesAll() {
    // Reference comparison: a restriction that is false but not the singleton is not caught here.
    return (securityAndFilter != null && securityAndFilter.deniesAll())
        || restriction == ICubeRestriction.falseRestriction();
  }

  /**
   * Returns the query filters as a CubeRestriction with an OR operator.
   *
   * @return the query filters of this combination.
   */
  @Nonnull
  public ICubeRestriction getOr() {
    return this.restriction;
  }

  /**
   * Returns <code>true</code> if this intent has an OR restriction on the query cube.
   *
   * @return <code>true</code> if this intent has an OR restriction on the query cube.
   */
  public boolean containsOr() {
    // Reference check against the singleton, so any restriction other than the shared true
    // instance counts as an OR.
    return this.restriction != ICubeRestriction.trueRestriction();
  }

  /**
   * Throw an exception if an OR restriction is present on the own query cube.
   *
   * @throws UnsupportedOperationException if an OR restriction is present.
   */
  public void ensureNoOr() {
    if (containsOr()) {
      CubeRestrictionUtil.throwUnsupported(null);
    }
  }

  /**
   * Throw an exception if an OR restriction is present in the given context.
   *
   * @param context Context of the query.
   * @throws UnsupportedOperationException if an OR restriction is present.
   */
  public static void ensureNoOr(final IContextValueStore context)
      throws UnsupportedOperationException {
    if (containOr(context)) {
      CubeRestrictionUtil.throwUnsupported(null);
    }
  }

  /**
   * Throw an exception if any hierarchy in the given context presents OR restriction on the given
   * hierarchies.
   *
   * @param context The context of the query
   * @param hierarchies The hierarchies that must not be part of an OR restriction.
   * @throws UnsupportedOperationException if any of these hierarchies is OR-ed.
   */
  public static void ensureNoOrOn(
      IContext context, final HierarchyIdentifier... hierarchies)
      throws UnsupportedOperationException {
    // With no hierarchies there is nothing to check, so the context is not even read.
    if (hierarchies.length == 0) {
      return;
    }
    // Null when the context holds neither a query nor a security restriction; the util then
    // returns at once.
    final ICubeRestriction restriction = CubeRestrictionUtil.getRestriction(context);
    CubeRestrictionUtil.ensureNoOrOn(restriction, hierarchies);
  }

  /**
   * Throw an exception if the restriction of this instance presents OR restriction on the given
   * hierarchies.
   *
   * @param hierarchies The hierarchies that must not be part of an OR restriction.
   * @throws UnsupportedOperationException if any of these hierarchies is OR-ed.
   */
  public void ensureNoOrOn(final HierarchyIdentifier... hierarchies) {
    // Unlike the static form, there is no early return on empty varargs; the visit finds nothing
    // and does not throw.
    CubeRestrictionUtil.ensureNoOrOn(restriction, hierarchies);
  }

  /**
   * Check if the context presents an OR restriction on the query or the security cube.
   *
   * @param context The context to examine.
   * @return <code>true</code> if there is an OR restriction.
   */
  public static boolean containOr(final IContextValueStore context) {
    final IQueryBasedCubeRestriction queryRestriction = IQueryBasedCubeRestriction.getFromContext(context);
    if (queryRestriction != null) {
      // Only the shared true instance counts as no OR; any other restriction returns true here.
      if (queryRestriction.getRestriction() != ICubeRestriction.trueRestriction()) {
        return true;
      }
    }
    final ISecurityCubeRestriction securityRestriction = ISecurityCubeRestriction.getFromContext(context);
    // The query side had no OR, so the answer now rests on the security restriction alone.
    if (securityRestriction != null) {
      return securityRestriction.getRestriction() != ICubeRestriction.trueRestriction();
    }
    return false;
  }

  /**
   * Checks if the context grants access to the main cube.
   *
   * @param context The context to examine.
   * @return <code>true</code> iff the access is granted.
   */
  public static boolean isAccessGranted(IContext context) {
    ISubCubeProperties subCube = ISubCubeProperties.getFromContext(context);
    // With no sub-cube properties in the context, access is granted.
    return subCube == null || subCube.isAccessGranted();
  }
}
