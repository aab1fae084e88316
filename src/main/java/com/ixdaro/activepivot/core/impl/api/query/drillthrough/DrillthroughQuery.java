package com.ixdaro.activepivot.core.impl.api.query.drillthrough;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.query.impl.AListQuery;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.With;

@Getter
@With
@EqualsAndHashCode(callSuper = true)
public final class DrillthroughQuery extends AListQuery<IDrillthroughRow>
    implements IDrillthroughQuery {

  /** UID. */
  private static final long serialVersionUID = 8218430469200304303L;

  /**
   * The name of the pivot to execute the drillthrough query on.
   *
   * @see IDrillthroughQuery#getPivotId()
   */
  private String pivotId;

  /**
   * Locations specifying the set of facts to return.
   * @see IDrillthroughQuery#getLocations()
   */
  private Collection<ILocation> locations;

  /**
   * Values of the context at the moment the constraints are evaluated.
   * @see IDrillthroughQuery#getContextValues()
   */
  private List<? extends IContextValue> contextValues;

  /**
   * Names of the measures to return.
   * @see IDrillthroughQuery#getMeasures()
   */
  private Collection<String> measures;

  /**
   * Optional MDX query to apply on the set of facts.
   * @see IDrillthroughQuery#getMdx()
   */
  private String mdx;

  /**
   * True to return the formatted values of the cells, false to return raw values.
   * @see IDrillthroughQuery#getIsFormatted()
   */
  private boolean isFormatted = true;

  /**
   * @deprecated Creates a drillthrough query to get a set of facts from the pivot, formatted and
   *     without any MDX query to filter the results.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery() {
    // Leaves every field null except isFormatted, which keeps its initialiser value of true.
    super();
  }

  /**
   * @deprecated Creates a drillthrough query to get a set of facts from the pivot, formatted and
   *     without any MDX query to filter the results.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(final Collection<ILocation> locations) {
    this(locations, (String) null);
  }

  /**
   * @deprecated Creates a drillthrough query to get a set of facts from the pivot. This query does not use any
   *     MDX query to filter the results.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final Collection<ILocation> locations, final String measure) {
    // A null measure becomes a null collection rather than a set holding null.
    this(locations, null, measure != null ? Collections.singleton(measure) : null);
  }

  /**
   * @deprecated Creates a drillthrough query to get a set of facts from the pivot. This query does not use any
   *     MDX query to filter the results.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final Collection<ILocation> locations, final Collection<String> measures) {
    this(locations, null, measures);
  }

  /**
   * @deprecated Creates a drillthrough query to get a set of facts from the pivot. This query does not use any
   *     MDX query to filter the results.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final Collection<ILocation> locations,
      final List<? extends IContextValue> contextValues,
      final String measure) {
    this(locations, contextValues, measure != null ? Collections.singleton(measure) : null);
  }

  /**
   * @deprecated Creates a drillthrough query to get a set of facts from the pivot. This query does not use any
   *     MDX query to filter the results.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final Collection<ILocation> locations,
      final List<? extends IContextValue> contextValues,
      final Collection<String> measures) {
    // Paging keeps whatever defaults the parent no-argument constructor gives.
    this.locations = locations;
    this.contextValues = contextValues;
    this.measures = measures;
  }

  /**
   * @deprecated Creates a query to get a set of facts from the pivot.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final Collection<ILocation> locations,
      final int firstResult,
      final int maxResults,
      final String measure,
      final boolean isFormatted) {
    this(
        locations,
        firstResult,
        maxResults,
        measure != null ? Collections.singleton(measure) : null,
        isFormatted);
  }

  /**
   * @deprecated Creates a query to get a set of facts from the pivot.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final Collection<ILocation> locations,
      final int firstResult,
      final int maxResults,
      final Collection<String> measures,
      final boolean isFormatted) {
    // isFormatted passed here overrides the field initialiser; pivotId, mdx and contextValues stay
    // null.
    super(firstResult, maxResults);
    this.locations = locations;
    this.measures = measures;
    this.isFormatted = isFormatted;
  }

  /**
   * Constructor.
   *
   * @param pivotId The name of the pivot to execute the drillthrough query on.
   * @param locations the locations of the fact to look for
   * @param measure name of the measure to get the values of
   * @param contextValues the context used to apply the query
   * @param isFormatted is the result expected to be formatted or not
   * @param firstResult number of skipped rows
   * @param maxResults maximum number of returned rows
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final String pivotId,
      final Collection<ILocation> locations,
      final String measure,
      final List<? extends IContextValue> contextValues,
      final boolean isFormatted,
      final int firstResult,
      final int maxResults) {
    this(
        pivotId,
        locations,
        measure != null ? Collections.singleton(measure) : null,
        contextValues,
        isFormatted,
        firstResult,
        maxResults);
  }

  /**
   * Constructor.
   *
   * @param pivotId The name of the pivot to execute the drillthrough query on.
   * @param locations the locations of the fact to look for
   * @param measures names of the measures to return
   * @param contextValues the context used to apply the query
   * @param isFormatted is the result expected to be formatted or not
   * @param firstResult number of skipped rows
   * @param maxResults maximum number of returned rows
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final String pivotId,
      final Collection<ILocation> locations,
      final Collection<String> measures,
      final List<? extends IContextValue> contextValues,
      final boolean isFormatted,
      final int firstResult,
      final int maxResults) {
    // A null mdx means no MDX query is applied on the facts.
    this(null, pivotId, locations, measures, contextValues, isFormatted, firstResult, maxResults);
  }

  /**
   * Constructor.
   *
   * @param mdx Optional MDX query to apply on the set of facts.
   * @param pivotId The name of the pivot to execute the drillthrough query on.
   * @param locations the locations of the fact to look for
   * @param measures names of the measures to return
   * @param contextValues the context used to apply the query
   * @param isFormatted is the result expected to be formatted or not
   * @param firstResult number of skipped rows
   * @param maxResults maximum number of returned rows
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final String mdx,
      final String pivotId,
      final Collection<ILocation> locations,
      final Collection<String> measures,
      final List<? extends IContextValue> contextValues,
      final boolean isFormatted,
      final int firstResult,
      final int maxResults) {
    super(firstResult, maxResults);
    this.mdx = mdx;
    this.locations = locations;
    this.measures = measures;
    this.isFormatted = isFormatted;
    this.contextValues = contextValues;
    this.pivotId = pivotId;
  }

  /**
   * Constructor.
   *
   * @param pivotId The name of the pivot to execute the drillthrough query on.
   * @param locations the locations of the fact to look for
   * @param contextValues the context used to apply the query
   * @param measures names of the measures to return
   * @param mdx the MDX query to apply on the facts
   * @param isFormatted is the result expected to be formatted or not
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public DrillthroughQuery(
      final String pivotId,
      final Collection<ILocation> locations,
      final List<? extends IContextValue> contextValues,
      final Collection<String> measures,
      final String mdx,
      final boolean isFormatted) {
    // Paging keeps the parent defaults, since this constructor does not call super with values.
    this.pivotId = pivotId;
    this.locations = locations;
    this.contextValues = contextValues;
    this.measures = measures;
    this.mdx = mdx;
    this.isFormatted = isFormatted;
  }

  /**
   * Creates a query, replacing missing optional values by their defaults: no context values,
   * formatted, no skipped rows and no row limit.
   */
  @Builder(toBuilder = true)
  private static DrillthroughQuery fullConstructorWithChecks(
      String mdx,
      String pivotId,
      @NonNull Collection<ILocation> locations,
      Collection<String> measures,
      List<? extends IContextValue> contextValues,
      @Builder.ObtainVia(field = "isFormatted") Boolean formatted,
      Integer firstResult,
      Integer maxResults) {
    // Locations must be non-null, enforced by @NonNull before this line. Unset optional values
    // become an empty context list, formatted output, zero skipped rows and maxResults of -1,
    // which stands for no row limit. mdx, pivotId and measures may stay null.
    return new DrillthroughQuery(
        mdx,
        pivotId,
        locations,
        measures,
        Objects.requireNonNullElse(contextValues, List.of()),
        Objects.requireNonNullElse(formatted, true),
        Objects.requireNonNullElse(firstResult, 0),
        Objects.requireNonNullElse(maxResults, -1));
  }

  public DrillthroughQuery withPivotId(final String pivotId) {
    return this.pivotId == pivotId
        ? this
        : withPaging(
            new DrillthroughQuery(pivotId, locations, contextValues, measures, mdx, isFormatted));
  }

  public DrillthroughQuery withLocations(final Collection<ILocation> locations) {
    return this.locations == locations
        ? this
        : withPaging(
            new DrillthroughQuery(pivotId, locations, contextValues, measures, mdx, isFormatted));
  }

  public DrillthroughQuery withContextValues(final List<? extends IContextValue> contextValues) {
    return this.contextValues == contextValues
        ? this
        : withPaging(
            new DrillthroughQuery(pivotId, locations, contextValues, measures, mdx, isFormatted));
  }

  public DrillthroughQuery withMeasures(final Collection<String> measures) {
    return this.measures == measures
        ? this
        : withPaging(
            new DrillthroughQuery(pivotId, locations, contextValues, measures, mdx, isFormatted));
  }

  public DrillthroughQuery withMdx(final String mdx) {
    return this.mdx == mdx
        ? this
        : withPaging(
            new DrillthroughQuery(pivotId, locations, contextValues, measures, mdx, isFormatted));
  }

  public DrillthroughQuery withFormatted(final boolean isFormatted) {
    return this.isFormatted == isFormatted
        ? this
        : withPaging(
            new DrillthroughQuery(pivotId, locations, contextValues, measures, mdx, isFormatted));
  }

  /** Copies the skipped row count and row limit of this query onto the given copy. */
  private DrillthroughQuery withPaging(final DrillthroughQuery copy) {
    copy.setFirstResult(getFirstResult());
    copy.setMaxResults(getMaxResults());
    return copy;
  }

  /**
   * Set the locations on which the drillthrough will be performed.
   *
   * @param locations the locations to set
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setLocations(final Collection<ILocation> locations) {
    this.locations = locations;
  }

  /**
   * Sets the name of the pivot to host the query.
   *
   * @param pivotId name of the pivot to host the query
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setPivotId(final String pivotId) {
    this.pivotId = pivotId;
  }

  /**
   * Set the list of measures on which the query will be performed.
   *
   * @param measures the measures under interest
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setMeasures(final Collection<String> measures) {
    this.measures = measures;
  }

  /**
   * Set the list of context values to be put on the cell before computation of the underlying
   * measures.
   *
   * @param contextValues the context used to apply the query
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setContextValues(final List<? extends IContextValue> contextValues) {
    this.contextValues = contextValues;
  }

  @Override
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setFirstResult(int skippedRowCount) {
    super.setFirstResult(skippedRowCount);
  }

  @Override
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setMaxResults(int maxResults) {
    super.setMaxResults(maxResults);
  }

  /**
   * @return is the result expected to be formatted or not
   */
  @Override
  public boolean getIsFormatted() {
    return this.isFormatted;
  }

  /**
   * Sets whether the result should be formatted.
   *
   * @param isFormatted The new value.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setIsFormatted(boolean isFormatted) {
    this.isFormatted = isFormatted;
  }

  /**
   * Sets the MDX query to apply on the facts.
   *
   * @param mdx the MDX query to apply on the facts
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public void setMdx(final String mdx) {
    this.mdx = mdx;
  }

  @Override
  public String getType() {
    return "DRILLTHROUGH";
  }

  @Override
  public String toString() {
    String locationString;
    // Null locations print as "[]" so toString never fails on a partly built query.
    if (locations == null) {
      locationString = "[]";
    } else {
      if (pivotId == null) {
        // Without a pivot id each location is rendered on its own; with one, the pivot-aware
        // helper is used.
        locationString =
            locations.stream().map(InternalLocationUtil::locationToString).toList().toString();
      } else {
        locationString = InternalLocationUtil.locationsToStrings(locations, pivotId).toString();
      }
    }
    return new ToStringBuilder(this)
        .append("pivotId", pivotId)
        .append("locations", locationString)
        .append("measures", Objects.requireNonNullElse(measures, List.of()))
        .append("formatted", isFormatted)
        .append("contextValues", Objects.requireNonNullElse(contextValues, List.of()))
        .toString();
  }

  @Override
  public void collectAdditionalSpanAttributes(final BiConsumer<String, String> consumer) {
    consumer.accept("query.type", "DRILLTHROUGH_QUERY");
    consumer.accept("measures", getQueryMeasures());
  }

  /**
   * Joins the query measures into a single comma separated string.
   *
   * @return comma separated query measures, or an empty string if there are none
   */
  private String getQueryMeasures() {
    if (measures != null) {
      // For measures [a, b] the span attribute is "a,b"; an empty collection also gives "".
      return String.join(",", measures);
    } else {
      return "";
    }
  }
}
