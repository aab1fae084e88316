/*
 * Describes a request for the drillthrough headers of one pivot. The pivot id, measures, locations
 * and context values are protected fields that Lombok exposes through getters and fills either
 * through a no-argument constructor or through an all-arguments constructor taking them in
 * declaration order: pivotId, measures, locations, contextValues. The type string from getType is
 * the key under which QueryExtendedPlugin registers this class. toString renders every field even
 * when some of them are null.
 */
package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughHeadersQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.tech.core.api.query.impl.AListQuery;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/** Implementation of {@link IDrillthroughHeadersQuery}. */
@FieldDefaults(level = AccessLevel.PROTECTED)
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class DrillthroughHeadersQuery extends AListQuery<IDrillthroughHeader>
    implements IDrillthroughHeadersQuery {

  /** Serial version UID. */
  private static final long serialVersionUID = 8218430469200304303L;

  /** {@inheritDoc} */
  @Override
  public String getType() {
    // Must stay equal to the DRILLTHROUGH_HEADERS key used when this class is registered in
    // QueryExtendedPlugin.
    return "DRILLTHROUGH_HEADERS";
  }

  /* ---------- Query fields ---------- */

  /** Identifier of the pivot. */
  String pivotId;

  /** The requested measures. */
  Collection<String> measures;

  /** The requested locations. */
  Collection<ILocation> locations;

  /** The requested context values. */
  List<? extends IContextValue> contextValues;

  /**
   * Null collections print as empty lists, so a partly filled query built with the no-argument
   * constructor can still be logged.
   */
  @Override
  public String toString() {
    final String locationString;
    if (locations == null) {
      locationString = "[]";
    } else if (this.pivotId == null) {
      // With no pivot id to format against, each location is formatted on its own and the results
      // are collected into a list.
      locationString = locations.stream().map(InternalLocationUtil::locationToString).toList().toString();
    } else {
      locationString = InternalLocationUtil.locationsToStrings(this.locations, this.pivotId).toString();
    }
    return new ToStringBuilder(this)
        .append("pivotId", this.pivotId)
        .append("locations", locationString)
        .append("measures", Objects.requireNonNullElse(this.measures, List.of()))
        .append("contextValues", Objects.requireNonNullElse(this.contextValues, List.of()))
        .toString();
  }
}
