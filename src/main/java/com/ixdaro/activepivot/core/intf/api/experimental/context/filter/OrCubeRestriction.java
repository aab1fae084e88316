package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/** Implementation of {@link ICubeRestriction} for OR operator. */
@Value
// The hash code performs a deep hash of all sub-restrictions, so it is cached
@EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
public class OrCubeRestriction implements ICubeRestriction {

  @Serial
  private static final long serialVersionUID = 60100L;

  /**
   * The list is stored as given, not copied, and the lazy cached hash assumes its contents never
   * change afterwards.
   */
  List<? extends ICubeRestriction> subRestrictions;

  @Deprecated(since = "6.1.0", forRemoval = true)
  @InternalApi(since = "6.1.0")
  OrCubeRestriction(@NonNull List<? extends ICubeRestriction> subRestrictions) {
    this.subRestrictions = subRestrictions;
  }

  @Override
  public String toString() {
    return "OR"
        + subRestrictions.stream().map(ICubeRestriction::toString).collect(Collectors.joining(
            ", ", "{", "}"));
  }

  /**
   * Builder for disjunctions of conjunctions of basic filters.
   *
   * @param hierarchies the hierarchies to use
   * @return the builder
   * @see #disjunctionsOfConjunctions(List)
   * @see ICubeRestriction#equalPath(HierarchyIdentifier, Object[])
   */
  public static DijBuilder disjunctionsOfConjunctions(HierarchyIdentifier... hierarchies) {
    return disjunctionsOfConjunctions(List.of(hierarchies));
  }

  /**
   * Builder for disjunctions of conjunctions of basic filters.
   *
   * <p>Example:
   *
   * <pre>
   * final ICubeRestriction result =
   *     disjunctionsOfConjunctions(HIERARCHY1, HIERARCHY2)
   *         .add(new Object[]{LEVEL1MEMBER1, Level2Member1})
   *         .add(new Object[]{LEVEL1MEMBER1, Level2Member2})
   *         .add(new Object[]{LEVEL1MEMBER2, Level2Member3})
   *         .build();
   * </pre>
   *
   * @param hierarchies the hierarchies to use
   * @return the builder
   * @see #disjunctionsOfConjunctions(HierarchyIdentifier...)
   * @see ICubeRestriction#equalPath(HierarchyIdentifier, Object[])
   */
  public static DijBuilder disjunctionsOfConjunctions(List<HierarchyIdentifier> hierarchies) {
    return new DijBuilder(hierarchies);
  }

  /**
   * Builder for Disjunction of conjunctions of basic filters.
   *
   * @see OrCubeRestriction#disjunctionsOfConjunctions(List)
   * @see ICubeRestriction#equalPath(HierarchyIdentifier, Object[])
   * @see ICubeRestriction#and
   * @see ICubeRestriction#or
   */
  public static final class DijBuilder {

    private final List<HierarchyIdentifier> hierarchies;

    private final Stream.Builder<ICubeRestriction> conjunctions = Stream.builder();

    private DijBuilder(final List<HierarchyIdentifier> hierarchies) {
      // Duplicates are checked before the size check, so a list holding one hierarchy twice
      // reports duplication rather than too few hierarchies.
      if (new HashSet<>(hierarchies).size() != hierarchies.size()) {
        throw new BadArgumentException("The list contains duplicated hierarchies: " + hierarchies);
      }
      // A single hierarchy is rejected because a plain per-hierarchy filter covers that case
      // without building an OR of ANDs.
      if (hierarchies.size() < 2) {
        throw new BadArgumentException("Use %s or %s instead"
            .formatted(ICubeFilter.class.getSimpleName(),
                ISubCubeProperties.class.getSimpleName()));
      }
      // A defensive copy, so changing the caller's list later cannot shift the
      // position-to-hierarchy mapping.
      this.hierarchies = new ArrayList<>(hierarchies);
    }

    public DijBuilder add(final Object[]... memberPaths) {
      return add(Arrays.asList(memberPaths));
    }

    public DijBuilder add(final List<Object[]> memberPaths) {
      // Each call supplies exactly one path per hierarchy; for example two hierarchies need two
      // paths per add.
      if (memberPaths.size() != this.hierarchies.size()) {
        throw new BadArgumentException("Wrong number of paths: %d != %d"
            .formatted(memberPaths.size(), this.hierarchies.size()));
      }
      final List<ICubeRestriction> restrictions = new ArrayList<>(this.hierarchies.size());
      int i = 0;
      // Paths are matched to hierarchies by position: the i-th path restricts the i-th hierarchy
      // given to the builder.
      for (final Object[] path : memberPaths) {
        restrictions.add(ICubeRestriction.equalPath(this.hierarchies.get(i), path));
        i++;
      }
      // Each add contributes one AND term; build() ORs all terms together in the order they were
      // added.
      this.conjunctions.add(ICubeRestriction.and(restrictions));
      return this;
    }

    public ICubeRestriction build() {
      // The stream builder can only be built once, so a second call to build(), or an add after
      // build(), throws IllegalStateException.
      return ICubeRestriction.or(this.conjunctions.build().toList());
    }
  }
}
