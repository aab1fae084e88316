package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IStandardMemberResolver;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * An implementation of {@link INoAccessCubeFilter} for which some {@link HierarchyFilterDefinition}
 * have been given.
 */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public final class NoAccessCubeFilter extends AContextValue implements INoAccessCubeFilter {

  @Serial private static final long serialVersionUID = 60_101L;

  /** Representation of a {@link HierarchyIdentifier} filter. */
  public record HierarchyFilterDefinition(List<List<Object>> include, List<List<Object>> exclude) {}

  /**
   * The map is transient and serialization throws, so rules only ever come from the factory or
   * from clone.
   */
  @Getter(AccessLevel.PROTECTED)
  private transient Map<HierarchyIdentifier, NoAccessHierarchyFilter> rules;

  /**
   * Creates a filter.
   *
   * @param filterPerHierarchy Per {@link HierarchyIdentifier}, the {@link HierarchyFilterDefinition}
   *     to apply.
   * @return the {@linkplain INoAccessCubeFilter no access filter} definition configured.
   */
  public static NoAccessCubeFilter createNoAccessCubeFilter(
      Map<HierarchyIdentifier, HierarchyFilterDefinition> filterPerHierarchy) {

    return new NoAccessCubeFilter(convertToFilters(filterPerHierarchy));
  }

  private static Map<HierarchyIdentifier, NoAccessHierarchyFilter> convertToFilters(
      @NonNull Map<HierarchyIdentifier, HierarchyFilterDefinition> rules) {
    // toUnmodifiableMap throws on a null key or value, and each filter constructor throws if a
    // definition has neither inclusions nor exclusions.
    return rules.entrySet().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                Entry::getKey,
                e ->
                    new NoAccessHierarchyFilter(e.getValue().include(), e.getValue().exclude())));
  }

  @Serial
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Serialization is refused outright, because the transient rules would be lost and the filter
    // would come back with no rules.
    throw new UnsupportedOperationException("This class does not support serialization");
  }

  @Serial
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    throw new UnsupportedOperationException("This class does not support serialization");
  }

  @Override
  public boolean isGranted(
      HierarchyIdentifier hierarchy,
      List<?> memberPath,
      IStandardMemberResolver memberResolver) {
    // A hierarchy with no rule is unrestricted, so any member path on it is granted.
    var filter = rules.get(hierarchy);
    if (filter == null) {
      return true;
    }
    List<?> effectiveMemberPath = memberPath;
    // In case of drillthrough, the memberPath used is the one of the coordinate at the bottom
    // level. However the no access rules specify all the members they don't grant the access for
    // (including intermediary aggregated members).
    // Therefore we need to check if a parent member should be excluded. The easiest way is to
    // convert the member path into the standard member path and check the path we got like a
    // regular member path.
    if (!memberPath.isEmpty()) {
      // Only the last member is resolved. If the resolver knows it, its standard path replaces the
      // whole given path, so rules set on its ancestors still apply.
      var memberName = memberPath.get(memberPath.size() - 1);
      var standardMemberPath = memberResolver.getStandardMemberPath(hierarchy, memberName);
      if (standardMemberPath.isPresent()) {
        // The standard path is wrapped as a single element, so the hierarchy filter looks up the
        // root child keyed by that whole path.
        effectiveMemberPath = List.of(standardMemberPath.orElseThrow());
      }
    }
    return filter.isGranted(effectiveMemberPath);
  }

  @Override
  public boolean isGranted(
      Map<HierarchyIdentifier, List<?>> memberPaths, IStandardMemberResolver memberResolver) {
    /*
     * We need to test each rule against its corresponding hierarchy.
     * If one of the filters fails this test, then the access is not granted as the combination of all the filters is applied.
     */
    for (var hierarchy : rules.keySet()) {
      // Only restricted hierarchies are looked up. Extra entries in memberPaths are ignored, but a
      // missing one is an error rather than an implicit grant.
      var memberPath = memberPaths.get(hierarchy);
      if (memberPath == null) {
        throw new IxdaRoRuntimeException(
            "A member path must be provided for each restricted hierarchy."
                + " Restricted hierarchies are "
                + rules.keySet()
                + " but member paths were provided for the hierarchies "
                + memberPaths.keySet());
      }
      // Rules combine with AND: the first hierarchy that denies access decides the result.
      if (!isGranted(hierarchy, memberPath, memberResolver)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isRestricted(HierarchyIdentifier hierarchy) {
    return rules.containsKey(hierarchy);
  }

  @Override
  public NoAccessCubeFilter clone() {
    NoAccessCubeFilter clone = (NoAccessCubeFilter) super.clone();
    // The rules are copied into a mutable HashMap with cloned trees, so the clone shares no nodes
    // with the original.
    clone.rules = cloneFilters(rules);
    return clone;
  }

  private static Map<HierarchyIdentifier, NoAccessHierarchyFilter> cloneFilters(
      Map<HierarchyIdentifier, NoAccessHierarchyFilter> filters) {
    Map<HierarchyIdentifier, NoAccessHierarchyFilter> clone = new HashMap<>(filters.size());
    for (Entry<HierarchyIdentifier, NoAccessHierarchyFilter> entry : filters.entrySet()) {
      clone.put(entry.getKey(), (NoAccessHierarchyFilter) entry.getValue().clone());
    }
    return clone;
  }

  @Override
  public INoAccessCubeFilter intersect(INoAccessCubeFilter toIntersect) {
    // Intersecting two equal filters returns this, so repeated intersections with the same filter
    // do not nest.
    if (toIntersect instanceof NoAccessCubeFilter noAccessCubeFilter) {
      if (equals(toIntersect)) {
        return this;
      }

      return new IntersectedNoAccessCubeFilter(Set.of(this, noAccessCubeFilter));
    } else {
      // Any other implementation is asked to intersect with this one, so composite filters handle
      // the merge themselves.
      return toIntersect.intersect(this);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NoAccessCubeFilter that = (NoAccessCubeFilter) o;
    return Objects.equals(rules, that.rules);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(rules);
  }

  /**
   * Extracts from a {@link NoAccessCubeFilter filter} instance whether a drillthrough can be
   * performed for the given coordinates.
   *
   * @param filter The filter to process.
   * @param location The location to test.
   * @param pivot The pivot to test against.
   * @return True if it is allowed to drill through the given coordinates, false otherwise.
   */
  public static boolean getDrillthroughHasAccessFromFilter(
      @Nullable INoAccessCubeFilter filter, ILocation location, IActivePivotVersion pivot) {
    if (filter == null) {
      return true;
    } else if (filter instanceof NoAccessCubeFilter noAccessCubeFilter) {
      return getDrillthroughHasAccessFromFilter(noAccessCubeFilter, location, pivot);
    }
    // Anything that is neither null nor a plain filter is assumed to be composite and is cast.
    // Each underlying filter is evaluated recursively, and the composite's match decides how the
    // results combine.
    return ((ACompositeNoAccessCubeFilter) filter)
        .match(
            underlying ->
                getDrillthroughHasAccessFromFilter(
                    underlying, location, pivot));
  }

  public static boolean getDrillthroughHasAccessFromFilter(
      @Nullable NoAccessCubeFilter filter, ILocation location, IActivePivotVersion pivot) {
    if (filter == null) {
      return true;
    }

    Map<HierarchyIdentifier, List<?>> memberPaths = new HashMap<>();
    Object[][] locationAsArray = location.arrayCopy();
    for (HierarchyIdentifier hierarchy : filter.rules.keySet()) {
      // Ordinals are offset by one against the location array, so an ordinal of 1 maps to index 0.
      int index = HierarchiesUtil.getHierarchy(pivot, hierarchy).getOrdinal() - 1;

      var path = locationAsArray[index];
      if (path.length == 1) {
        // A single-member path on a hierarchy with an all member is the all member: no access
        if (HierarchiesUtil.isAllMember(HierarchiesUtil.getHierarchy(pivot, hierarchy))) {
          // Drilling through at the all member of a restricted hierarchy is always denied, without
          // consulting the rules.
          return false;
        }
      }
      // The location's member path is wrapped as one element. This matches how resolved standard
      // paths are keyed in isGranted.
      memberPaths.put(hierarchy, List.of(locationAsArray[index]));
    }
    // The noop resolver is used so the location paths are checked exactly as built above.
    return filter.isGranted(memberPaths, IStandardMemberResolver.noop());
  }

  public static final String NO_ACCESS_VALUE = "No Access";
}
