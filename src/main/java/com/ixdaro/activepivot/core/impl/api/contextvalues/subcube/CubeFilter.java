package com.ixdaro.activepivot.core.impl.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.internal.context.impl.Context;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.IntersectedSubCubeProperties;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.impl.CubeFilterIntersection;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.ToStringFilterVisitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ICubeFilterIntersectionWithSubCube;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.filtering.impl.ToStringEqualCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

/**
 * An implementation of {@link ICubeFilter}.
 */
public final class CubeFilter extends AContextValue implements ICubeFilter {

  /** Serial UID */
  private static final long serialVersionUID = 60100L;

  /** message that indicates the usage of a subCube while an OR is present in a filter */
  private static final String UNSUP_ERROR_MSG =
      "This method is not supported when there are OR between hierarchies in the filters. "
          + "A new API will be added to handle this case in a future version.";

  /**
   * The underlying {@link ISubCubeProperties}: either a {@link SubCubeProperties} or an
   * {@link IntersectedSubCubeProperties} (result of an {@link #intersect(ICubeFilter)} between
   * filters).
   */
  private final ISubCubeProperties underlying;

  /** the HashCode. Initialized lazily */
  private int hash;

  /** Set to <code>true</code> when {@link #hash} is calculated */
  private volatile boolean hasHash = false;
  /** The last intersection computed with a sub-cube; not serialized. */
  transient ICubeFilterIntersectionWithSubCube cachedIntersection;

  /**
   * The default filter that has no effect. It is an empty {@link SubCubeProperties} build to have
   * no effect.
   */
  public static final ICubeFilter NO_FILTER = new CubeFilter();

  /**
   * The filter that prevents to access anything. It is an empty {@link SubCubeProperties} build to
   * deny everything.
   */
  public static final ICubeFilter NO_ACCESS = new CubeFilter(new SubCubeProperties(false));

  /** Builds a filter that has no effect */
  public CubeFilter() {
    this(new SubCubeProperties(true));
  }

  /**
   * Builds a filter on the given sub-cube.
   * 
   * @param underlying The underlying sub cube
   */
  public CubeFilter(ISubCubeProperties underlying) {
    // Only these two types are handled by the builder and by the deep clone; other implementations
    // would fail there on the casts.
    assert underlying instanceof SubCubeProperties
            || underlying instanceof IntersectedSubCubeProperties
        : "The underlying ISubCubeProperties must be either a SubCubeProperties or an IntersectedSubCubeProperties."
            + "Found: "
            + underlying.getClass().getSimpleName();
    this.underlying = Objects.requireNonNull(underlying);
  }

  /**
   * Creates a builder to create {@link ICubeFilter}.
   * 
   * @return A builder to create {@link ICubeFilter}.
   */
  public static ICubeFilterBuilder builder() {
    // Editing NO_FILTER gives a builder on a fresh grant-all sub-cube, so built filters never
    // share state with the constant.
    return NO_FILTER.edit();
  }

  /** @return The underlying {@link SubCubeProperties}. */
  private ISubCubeProperties getUnderlyingSubCube() {
    return this.underlying;
  }

  /**
   * Returns the {@link ISubCubeProperties} stored in a {@link ICubeFilter}.
   * 
   * @param filter The filter to get the {@link ISubCubeProperties} from.
   * @return The {@link ISubCubeProperties} stored in the filter, or <code>null</code> if
   *     <code>filter</code> is <code>null</code>.
   * @throws IllegalStateException if the filter is not a {@link CubeFilter}
   */
  public static ISubCubeProperties getUnderlyingSubCube(ICubeFilter filter) {
    // Null is checked after instanceof, which is fine because instanceof is false for null. Any
    // other ICubeFilter implementation is rejected.
    if (filter instanceof CubeFilter) {
      return ((CubeFilter) filter).getUnderlyingSubCube();
    } else if (filter == null) {
      return null;
    }
    throw new IllegalStateException("Filter class is not supported " + filter);
  }

  /**
   * Returns the {@link SubCubeProperties} from the context and throws exception if there is an OR
   * in the filters.
   * 
   * @param context The Context to get the {@link SubCubeProperties} from.
   * @return The {@link SubCubeProperties} from the context.
   * @throws UnsupportedOperationException if the context contains an OR between hierarchies
   */
  public static ISubCubeProperties getSubCubeFromContext(IContext context) {
    // This is checked before the sub-cube is read, because the returned sub-cube API cannot
    // express an OR between hierarchies.
    if (AllFilters.containOr(context)) {
      throw new UnsupportedOperationException(
          "This method is not supported when there are OR between hierarchies in the filters. "
              + "A new API will be added to handle this case in a future version.");
    }
    return CubeFilterUtil.getSubCubeFromContext(context);
  }

  /**
   * Computes the intersection of <code>filter</code> with the security of the given
   * <code>context</code>.
   * 
   * @param filter The filter to intersect.
   * @param context The context from which the security is retrieved.
   * @return The filter that results from the intersection.
   * @throws UnsupportedOperationException in case there is an OR in the context filters because it
   *         cannot be supported in the {@link ICubeFilter} API
   */
  public static ICubeFilter intersectWithSecurity(ICubeFilter filter, IContext context) {
    AllFilters allFilters = CubeFilterUtil.intersectWithSecurity(filter, context);
    if (allFilters.containsOr()) {
      throw new UnsupportedOperationException(
          "This method is not supported when there are OR between hierarchies in the filters. "
              + "A new API will be added to handle this case in a future version.");
    }
    return allFilters.getSecurityAndFilter();
  }

  /**
   * Intersects a sub-cube with a filter. In the case where <code>filter</code> is neither
   * {@link ICubeFilter#NO_FILTER} nor <code>null</code>, returns the underlying
   * {@link SubCubeProperties} of the intersection between the filter and the given sub-cube.
   * Otherwise, returns <code>subCube</code> itself. The returned value is not a clone !
   * 
   * @param subCube The sub cube to intersect filter with.
   * @param filter The filter to intersect the sub-cube with.
   * @return The <b>intersection from filter with the sub-cube</b>, not a cloned object !
   */
  public static ISubCubeProperties intersect(ISubCubeProperties subCube, ICubeFilter filter) {
    // Compared by identity: another filter that is equal to NO_FILTER but is not the constant
    // still goes through the full intersection below.
    if (filter == NO_FILTER || filter == null) {
      return subCube;
    }
    ISubCubeProperties filterSc = getUnderlyingSubCube(filter);
    if (subCube == null) {
      return filterSc;
    }

    // Use cache if available (should be faster)
    final ISubCubeProperties cached = filter.getCachedIntersectionFor(subCube);
    if (cached != null) {
      return cached;
    }
    // A filter whose underlying is null leaves the sub-cube unchanged. The result is not a copy
    // and may share state with its inputs.
    final ISubCubeProperties res = filterSc == null ? subCube : filterSc.intersect(subCube);
    filter.setCachedIntersection(subCube, res);
    return res;
  }

  /**
   * Computes the intersection of a filter with a sub-cube.
   * 
   * @param filter The filter to intersect with the sub-cube.
   * @param subCube The sub-cube to intersect the filter with.
   * @return The filter intersected with the sub-cube.
   */
  public static ICubeFilter intersect(ICubeFilter filter, ISubCubeProperties subCube) {
    if (subCube == null) {
      return filter;
    }
    if (filter == NO_FILTER) {
      return new CubeFilter(subCube);
    } else if (filter == NO_ACCESS || !subCube.isAccessGranted()) {
      return NO_ACCESS;
    } else {
      // Use cache if available (should be faster)
      final ISubCubeProperties cached = filter.getCachedIntersectionFor(subCube);
      if (cached != null) {
        return new CubeFilter(cached);
      }

      // The sub-cube is wrapped first so the instance method's identity shortcuts and equality
      // checks apply.
      return new CubeFilter(subCube).intersect(filter);
    }
  }

  @Override
  public ICubeFilter intersect(ICubeFilter toIntersect) {
    // The identity and NO_ACCESS checks come before NO_FILTER, so intersecting NO_FILTER with
    // NO_ACCESS gives NO_ACCESS.
    if (this == toIntersect) {
      // Intersecting with itself is a no-op
      return this;
    } else if (this == NO_ACCESS || toIntersect == NO_ACCESS) {
      return NO_ACCESS;
    } else if (this == NO_FILTER) {
      return toIntersect;
    } else if (toIntersect == NO_FILTER) {
      // Filters are immutable, so the current instance can be returned
      return this;
    } else if (this.equals(toIntersect)) {
      // We are the same, just return the current instance
      return this;
    }

    final ISubCubeProperties sc1 = this.underlying;
    final ISubCubeProperties sc2 = getUnderlyingSubCube(toIntersect);
    final ISubCubeProperties scRes = sc1.intersect(sc2);
    return new CubeFilter(scRes);
  }

  /**
   * Computes the intersection of a <code>filter</code> with the given security.
   * 
   * @param security The security sub-cube properties to intersect the filter with.
   * @param filter The filter to intersect with the security.
   * @return A filter built from the result of the intersection ({@link #intersect(ICubeFilter, ISubCubeProperties)}).
   */
  public static ICubeFilter computeSecurityAndFilter(ISubCubeProperties security,
      ICubeFilter filter) {
    return intersect(filter, security);
  }

  /**
   * Returns the {@link ICubeFilter} of a context. If there is no {@link ICubeFilter} in the
   * context, returns {@link #NO_FILTER}.
   * 
   * @param context The context to get the {@link ICubeFilter} from.
   * @return The {@link ICubeFilter} from the context or {@link #NO_FILTER}.
   */
  public static ICubeFilter getFromContext(IContextValueStore context) {
    if (context == null) {
      return NO_FILTER;
    } else {
      final ICubeFilter filter = context.get(ICubeFilter.class);
      return filter == null ? NO_FILTER : filter;
    }
  }

  /**
   * Puts a value in a context.
   * 
   * @param context The context to set <code>filter</code> into.
   * @param filter The filter to set in <code>context</code>.
   * @return The previous value set in the context for this value.
   */
  public static ICubeFilter setInContext(IContext context, ICubeFilter filter) {
    // Returns the value that was stored, which may be null, not NO_FILTER. This is unlike
    // getFromContext.
    ICubeFilter prev = context.get(ICubeFilter.class);
    context.set(ICubeFilter.class, filter);
    return prev;
  }

  /**
   * Computes the <b>negation</b> of a <code>filter</code>: each granted member path of each
   * restricted hierarchy of <code>filter</code> is excluded in the returned filter.
   * 
   * @param filter The filter to compute complement of.
   * @return The <code>filter</code> complement.
   */
  public static ICubeFilter complement(ICubeFilter filter) {
    final ISubCubeProperties sc =
        getUnderlyingSubCube(Objects.requireNonNull(filter, "No filter"));

    final CubeFilterBuilder filterBuilder = (CubeFilterBuilder) CubeFilter.builder();
    // Each granted path becomes its own exclusion, so the result grants only what none of the
    // source's granted paths grant on each restricted hierarchy. Unrestricted hierarchies and
    // measure grants are not carried over.
    for (final Map.Entry<String, Set<String>> dimension : sc.getRestrictedHierarchies().entrySet()) {
      for (final String hierarchy : dimension.getValue()) {
        final HierarchyIdentifier hierarchyIdentifier =
            new HierarchyIdentifier(dimension.getKey(), hierarchy);

        for (final List<?> gMembers : sc.getGrantedMembers(hierarchyIdentifier)) {
          filterBuilder.excludeMembersWithConditions(hierarchyIdentifier, gMembers.toArray());
        }
      }
    }

    return filterBuilder.build();
  }

  /**
   * Returns the filter from the context, intersected with the security information of the context.
   * 
   * @param context The Context business informations.
   * @return The security and filter from the context.
   * @throws UnsupportedOperationException if the context contains an OR between hierarchies
   */
  public static ICubeFilter getSecurityAndFilter(IContext context) {
    AllFilters allFitlers = CubeFilterUtil.getAll(context);
    if (allFitlers.containsOr()) {
      throw new UnsupportedOperationException(
          "This method is not supported when there are OR between hierarchies in the filters. "
              + "A new API will be added to handle this case in a future version.");
    }
    return allFitlers.getSecurityAndFilter();
  }

  /** {@inheritDoc} */
  @Override
  public Class<? extends IContextValue> getContextInterface() {
    return ICubeFilter.class;
  }

  /** Cloning is not necessary as this is immutable. */
  @Override
  public ICubeFilter clone() { // NOSONAR
    // Returning the same instance is fine because the filter never changes. Builders clone the
    // sub-cube themselves with deepClone.
    return this;
  }

  /**
   * Internal method that deep clones a {@link ISubCubeProperties}.
   * 
   * @param subcube The sub cube to clone.
   * @return The clone of <code>subcube</code>.
   */
  private static ISubCubeProperties clone(ISubCubeProperties subcube) {
    if (subcube == null) {
      return null;
    } else {
      // An intersection is cloned part by part and then put back together, so the clone shares no
      // mutable sub-cube with the source.
      if (subcube instanceof IntersectedSubCubeProperties) {
        return IntersectedSubCubeProperties
            .intersect(((IntersectedSubCubeProperties) subcube).getIntersectedSubCubeProperties()
                .stream().map(CubeFilter::clone).toArray(ISubCubeProperties[]::new));
      } else {
        return subcube.clone();
      }
    }
  }

  /**
   * Returns a deep clone copy of the underlying filter.
   * 
   * @return A clone copy of the underlying filter.
   */
  private CubeFilter deepClone() {
    return new CubeFilter(clone(this.underlying));
  }

  /**
   * Creates a {@link SubCubeAxisHierarchy sub-cube hierarchy} based on the
   * {@link SubCubeAxisHierarchy#getBaseHierarchy() base hierarchy} of the given
   * <code>baseHierarchy</code> and a {@link SubCubeProperties sub-cube properties} equal to the
   * intersection of the underlying sub cube properties and the given <code>baseHierarchy</code>
   * security. <br>
   * If <code>baseHierarchy</code> is not a {@link SubCubeAxisHierarchy}, a
   * {@link SubCubeAxisHierarchy} is still created but the applicable
   * {@link SubCubeProperties sub-cube security} is provided by the underlying sub cube properties.
   * 
   * @param baseHierarchy The hierarchy to add in-memory property checker for.
   * @return The correct implementation with the protection of in-memory security checker for
   *         <code>baseHierarchy</code>.
   */
  private IAxisHierarchy createSubCubeHierarchy(IAxisHierarchy baseHierarchy) {
    // A fresh context for each call, so the wrapper sees only the combined sub-cube and nothing
    // else from a caller's context.
    IContext newContext = new Context();
    ISubCubeProperties currentSecurity;
    IAxisHierarchy hierarchy;
    // If the hierarchy is already wrapped, the security of its context is combined with this
    // filter, and the base hierarchy is wrapped again instead of nesting wrappers.
    if (baseHierarchy instanceof SubCubeAxisHierarchy) {
      SubCubeAxisHierarchy subCubeAxisHierarchy = (SubCubeAxisHierarchy) baseHierarchy;
      currentSecurity =
          ISubCubeProperties.getFromContext(subCubeAxisHierarchy.getContext());
      hierarchy = subCubeAxisHierarchy.getBaseHierarchy();
    } else {
      currentSecurity = null;
      hierarchy = baseHierarchy;
    }
    ISubCubeProperties scToApply;
    if (currentSecurity != null) {
      scToApply = this.underlying.intersect(currentSecurity);
    } else {
      scToApply = this.underlying;
    }
    newContext.set(ISubCubeProperties.class, scToApply);
    return new SubCubeAxisHierarchy(newContext, hierarchy);
  }

  /** {@inheritDoc} */
  @Override
  public List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, int depth) {
    return createSubCubeHierarchy(hierarchy).retrieveMembers(depth);
  }

  /** {@inheritDoc} */
  @Override
  public List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, Object[] path) {
    return createSubCubeHierarchy(hierarchy).retrieveMembers(path);
  }

  /** {@inheritDoc} */
  @Override
  public List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, String[] path) {
    return createSubCubeHierarchy(hierarchy).retrieveMembers(path);
  }

  @Override
  public boolean deniesAll() {
    // If there is no access, it deny all
    return !getUnderlyingSubCube().isAccessGranted();
  }

  @Override
  public boolean isMeasureGranted(String measureName) {
    return getUnderlyingSubCube().isMeasureGranted(measureName);
  }

  @Override
  public boolean isHierarchyRestricted(@NonNull HierarchyIdentifier hierarchyIdentifier) {
    // A negative value from isHierarchyRestricted means not restricted; zero or more counts as
    // restricted.
    return getUnderlyingSubCube().isHierarchyRestricted(hierarchyIdentifier) >= 0;
  }

  @Override
  public ICubeFilterBuilder edit() {
    return new CubeFilterBuilder(this);
  }

  @Override
  public int hashCode() {
    // The hash is computed lazily. Computing it twice at the same time is harmless because the
    // result is deterministic. hasHash is volatile and is written after hash, so a reader that
    // sees true also sees the value.
    if (this.hasHash) {
      return this.hash;
    } else {
      return computeHashCode();
    }
  }

  /**
   * Calculates then returns {@link #hash}.
   * 
   * @return The value of {@link #hash}.
   */
  private int computeHashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (this.underlying == null ? 0 : this.underlying.hashCode());
    this.hash = result;
    this.hasHash = true;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final CubeFilter other = (CubeFilter) obj;
    if (this.underlying == null) {
      return other.underlying == null;
    } else if (this.hashCode() != other.hashCode()) {
      return false;
    } else {
      return this.underlying.equals(other.underlying);
    }
  }

  @Override
  public String toString() {
    return "CubeFilter#" + this.hashCode() + " with " + this.underlying;
  }

  /**
   * Returns a {@link String} representation of a {@link ICubeFilter}, based on the given
   * <code>hierarchies</code> and hierarchies mapping.
   * 
   * @param filter The filter to represent.
   * @param hierarchies The hierarchies of the cube referenced.
   * @param mapping A hierarchies (base or sub) mapping to identify hierarchies in the
   *        <code>filter</code> to their corresponding ordinal depending on sub cubes handled.
   * @return A {@link String} representation of a {@link ICubeFilter}.
   */
  public static String toString(
      ICubeFilter filter,
      List<? extends IHierarchy> hierarchies,
      IHierarchicalMapping mapping) {
    return FilterVisitHelper.visit(
        new AllFilters(filter, null),
        hierarchies,
        (IInternalHierarchicalMapping) mapping,
        new ToStringFilterVisitor());
  }

  /**
   * A {@link ICubeFilterBuilder} considering a mutable {@link SubCubeProperties} internally. The
   * {@link #underlying underlying sub-cube} is a deep clone of the sub-cube of the edited filter.
   */
  protected static class CubeFilterBuilder implements ICubeFilterBuilder {

    /** The underlying {@link SubCubeProperties}. */
    protected ISubCubeProperties underlying;

    /**
     * Builds a {@link CubeFilterBuilder} on the given <code>filter</code>. The editable underlying
     * sub-cube is a deep clone of the sub-cube present in <code>filter</code>.
     * 
     * @param filter The base filter that must be considered by the builder.
     */
    protected CubeFilterBuilder(CubeFilter filter) {
      // Works on a deep clone so edits never change the source filter, which may be shared.
      // Because of this, a builder from NO_FILTER does not hold NO_FILTER's own sub-cube.
      this.underlying = CubeFilter.getUnderlyingSubCube(filter.deepClone());
    }

    /** Checks that this builder can be edited (it has not been built). */
    protected void checkCanWrite() {
      if (this.underlying == null) {
        throw new IllegalStateException(
            "This builder has already been built, and cannot be reused. Please call ICubeFilter.edit() to create a new builder");
      }
    }

    @Override
    public ICubeFilterBuilder clear(HierarchyIdentifier hierarchyIdentifier) {
      checkCanWrite();
      // Builders made from NO_ACCESS keep its sub-cube instance, so an identity check is enough to
      // see that the builder denies all. In that case every edit is ignored and the builder stays
      // denied.
      if (this.underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS)) {
        return this;
      } else {
        this.underlying = this.underlying.removeRestriction(hierarchyIdentifier);
      }

      return this;
    }

    @Override
    public ICubeFilterBuilder includeMeasure(String measure) {
      checkCanWrite();
      if (this.underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS)) {
        return this;
      } else if (underlying instanceof IntersectedSubCubeProperties) {
        final IntersectedSubCubeProperties subCube =
            (IntersectedSubCubeProperties) underlying;
        for (final SubCubeProperties sc : subCube.getIntersectedSubCubeProperties()) {
          sc.grantMeasure(measure);
        }
        underlying = IntersectedSubCubeProperties.intersect(
            subCube.getIntersectedSubCubeProperties().toArray(new ISubCubeProperties[0]));
      } else {
        ((SubCubeProperties) this.underlying).grantMeasure(measure);
      }

      return this;
    }

    @Override
    public ICubeFilterBuilder includeMembersWithConditions(HierarchyIdentifier hierarchyIdentifier, Object... memberPath){
      checkCanWrite();
      if (this.underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS)) {
        return this;
      } else if (underlying instanceof IntersectedSubCubeProperties) {
        final IntersectedSubCubeProperties subCube =
            (IntersectedSubCubeProperties) underlying;
        for (final SubCubeProperties sc : subCube.getIntersectedSubCubeProperties()) {
          sc.grantMembers(hierarchyIdentifier, Arrays.asList(memberPath));
        }
        underlying = IntersectedSubCubeProperties.intersect(
            subCube.getIntersectedSubCubeProperties().toArray(new ISubCubeProperties[0]));
      } else {
        ((SubCubeProperties) this.underlying).grantMembers(hierarchyIdentifier, Arrays.asList(memberPath));
      }

      return this;
    }

    @Override
    public ICubeFilterBuilder excludeMembersWithConditions(HierarchyIdentifier hierarchyIdentifier, Object... memberPath) {

      checkCanWrite();

      if (underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS)) {
        return this;
      }
      SubCubeProperties denied;
      // Compute "inverse" of security
      denied = new SubCubeProperties(true);
      // Excluding a path means granting, at each depth i, the paths that keep the first i members
      // and negate member i. For a path (A, B) this grants (not A) and (A, not B), so only paths
      // under A/B are removed.
      for (int i = 0; i < memberPath.length; i++) {
        final Object[] toGrant = new Object[i + 1];
        // Copies only the first i members; slot i is filled just below with the negated condition.
        // For i = 0 the prefix is empty and the path is a single negated member.
        System.arraycopy(memberPath, 0, toGrant, 0, i);
        final Object memberPathPart = memberPath[i];
        // A null member becomes a FalseCondition, so its level grants nothing, and only the
        // shorter prefixes built at lower depths remain granted.
        if (memberPathPart == null) {
          toGrant[i] = new FalseCondition();
        } else if (memberPathPart instanceof ICondition) {
          toGrant[i] = new NotCondition((ICondition) memberPathPart);
        } else if (memberPathPart instanceof String) {
          final String strMemberPath = (String) memberPathPart;
          toGrant[i] = new NotCondition(new ToStringEqualCondition(strMemberPath));
        } else {
          toGrant[i] = new NotCondition(new EqualCondition(memberPathPart));
        }
        denied.grantMembers(hierarchyIdentifier, Arrays.asList(toGrant));
      }

      // The filter is intersected with the inverse instead of being edited in place, so
      // restrictions already present on the same hierarchy still apply.
      this.underlying = this.underlying.intersect(denied);
      return this;
    }


    @Override
    public ICubeFilterBuilder intersect(ICubeFilter filter) {
      checkCanWrite();
      // An empty branch on purpose: intersecting with NO_FILTER, or while already denied, leaves
      // the builder as it is.
      if (filter == CubeFilter.NO_FILTER || this.underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS)) {
        // Nothing to intersect
      } else if (filter == CubeFilter.NO_ACCESS) {
        this.underlying = CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS);
      } else {
        // Clone the sub-cube of the given filter so that it is never modified
        final ISubCubeProperties other = CubeFilter.clone(CubeFilter.getUnderlyingSubCube(filter));

        this.underlying = this.underlying.intersect(other);
      }

      return this;
    }

    @Override
    public ICubeFilter build() {
      checkCanWrite();

      final ICubeFilter filter;
      // The shared constants are returned by identity, so the == checks against NO_ACCESS and
      // NO_FILTER elsewhere keep working on built filters.
      if (this.underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_ACCESS)) {
        filter = CubeFilter.NO_ACCESS;
      } else if (this.underlying == CubeFilter.getUnderlyingSubCube(CubeFilter.NO_FILTER)) {
        filter = CubeFilter.NO_FILTER;
      } else {
        filter = new CubeFilter(this.underlying);
      }
      // Clearing the field makes checkCanWrite reject any later call. The built filter now owns
      // the sub-cube, and further edits would change it.
      this.underlying = null;
      return filter;
    }
  }

  @Override
  public ISubCubeProperties getCachedIntersectionFor(ISubCubeProperties subcube) {
    // Reads the field once into a local so the check and the returned result come from the same
    // cache entry, even if another thread replaces it in between.
    final ICubeFilterIntersectionWithSubCube cache = cachedIntersection;
    // The match is by identity, not equals: only the exact sub-cube instance that was cached gets
    // a hit, and a different instance with equal content is recomputed.
    if (cache != null && cache.intersectedWith() == subcube) {
      return cache.intersectionResult();
    }
    return null;
  }

  @Override
  public void setCachedIntersection(ISubCubeProperties intersectedWith,
      ISubCubeProperties intersectResult) {
    // One entry per filter: each call replaces the previous one, so alternating between two
    // sub-cubes misses every time. The field is transient, so a deserialized filter starts with an
    // empty cache.
    cachedIntersection = new CubeFilterIntersection(intersectedWith, intersectResult);
  }

}
