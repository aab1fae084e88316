package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An entry of the continuous query registry: the aggregates of a measure at a location, watched by
 * the registered continuous queries.
 *
 * <p>The entry of a measure that the cube defines is shared by every query watching it at that
 * location. The entry of an additional measure, which only exists within the query defining it,
 * also holds that query.
 */
public final class AggregatesEntry {

  /** The location of the aggregates. */
  private final ILocation location;

  /** The name of the measure. */
  private final String measure;

  /** The query defining the measure when it is an additional measure, else {@code null}. */
  private final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery;

  /**
   * Entry of a measure of the cube.
   *
   * @param location the location of the aggregates
   * @param measure the name of the measure
   */
  public AggregatesEntry(final ILocation location, final String measure) {
    // A null query marks the entry of a cube measure; equals and hashCode treat it like any other
    // value.
    this(location, measure, null);
  }

  /**
   * Entry of an additional measure.
   *
   * @param location the location of the aggregates
   * @param measure the name of the measure
   * @param registeredContinuousQuery the query defining the measure
   */
  public AggregatesEntry(
      final ILocation location,
      final String measure,
      final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery) {
    this.location = location;
    this.measure = measure;
    this.registeredContinuousQuery = registeredContinuousQuery;
  }

  /** @return the location of the aggregates */
  public ILocation getLocation() {
    return this.location;
  }

  /** @return the name of the measure */
  public String getMeasure() {
    return this.measure;
  }

  /** @return the query defining the measure if it is an additional measure, else {@code null} */
  public IRegisteredGetAggregatesContinuousQuery getRegisteredContinuousQuery() {
    return this.registeredContinuousQuery;
  }

  /**
   * @param mapping the mapping of the hierarchies of the cube
   * @return the measure and the location, with the names of the levels of its coordinates
   */
  public String toHumanMessage(final IHierarchicalMapping mapping) {
    final List<HierarchyAndLevelInfo> hierarchies = new ArrayList<>();
    // Hierarchies are taken from ordinal 1 up, so ordinal 0 is never passed to the printer. With a
    // hierarchy count of 1 or less the list is empty.
    for (int ordinal = 1; ordinal < mapping.getHierarchyCount(); ordinal++) {
      final IHierarchyInfo hierarchy = mapping.getHierarchy(ordinal);
      // The levels are copied into a new list, so the info built here does not share the mapping's
      // own list.
      hierarchies.add(new HierarchyAndLevelInfo(hierarchy, new ArrayList<ILevelInfo>(mapping.getLevels(ordinal))));
    }
    final StringBuilder sb = new StringBuilder(this.measure).append(" at [");
    InternalLocationUtil.printLocation(sb, this.location, hierarchies, IHierarchyInfo::getOrdinal);
    return sb.append(']').toString();
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.location, this.measure, this.registeredContinuousQuery);
  }

  @Override
  public boolean equals(final Object obj) {
    // The query is compared by identity, not by equals. Two cube-measure entries with the same
    // location and measure are equal, since both queries are null. Additional-measure entries
    // match only for the very same query instance.
    return this == obj
        || obj instanceof AggregatesEntry other
            && Objects.equals(this.location, other.location)
            && Objects.equals(this.measure, other.measure)
            && this.registeredContinuousQuery == other.registeredContinuousQuery;
  }
}
