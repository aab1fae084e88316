package com.ixdaro.activepivot.core.impl.api.contextvalues.drillthrough;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.ResultConsumerDrillthroughPropertiesBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Drillthrough properties.
 */
public final class DrillthroughProperties extends AContextValue implements IDrillthroughProperties {

  private static final long serialVersionUID = 2L;

  private List<String> hiddenColumns;
  private IComparator<String> headersComparator;
  private List<ICalculatedDrillthroughColumnDescription> calculatedColumns;
  private List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets;
  private DrillthroughBehavior errorBehavior;
  private DrillthroughBehavior unknownColumnBehavior;
  private Integer maxRows;
  private Boolean ignoreQueriedMeasure;

  /** Constructor for serialization. */
  public DrillthroughProperties() {
    super();
  }

  /**
   * The given lists are stored as passed, not copied. Later changes made by the caller to those
   * lists are visible through this object.
   */
  public DrillthroughProperties(
      IComparator<String> headersComparator,
      List<String> hiddenColumns,
      List<ICalculatedDrillthroughColumnDescription> calculatedColumns,
      List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets) {
    super();
    this.hiddenColumns = hiddenColumns;
    this.headersComparator = headersComparator;
    this.calculatedColumns = calculatedColumns;
    this.calculatedColumnSets = calculatedColumnSets;
  }

  /**
   * Only maxRows is set. Every other property stays null, so an intersect with another instance
   * can fill it in.
   */
  public DrillthroughProperties(int maxRows) {
    super();
    this.maxRows = maxRows;
  }

  /**
   * Sets only the error behavior, the one returned by getBehavior. The unknown column behavior is
   * left unset.
   */
  public DrillthroughProperties(DrillthroughBehavior behavior) {
    super();
    this.errorBehavior = behavior;
  }

  public DrillthroughProperties(boolean ignoreQueriedMeasure) {
    super();
    this.ignoreQueriedMeasure = ignoreQueriedMeasure;
  }

  /**
   * Create a {@link ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder} with
   * its final result being a new {@link DrillthroughProperties}.
   *
   * @return a {@link ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder} that
   *     sets properties on an internal {@link IDrillthroughProperties}, which is returned at the
   *     end.
   */
  public static ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<IDrillthroughProperties>
      builder() {
    // Function.identity() makes the builder's final result the built properties object itself.
    return new ResultConsumerDrillthroughPropertiesBuilder<>(Function.identity());
  }

  @Override
  public Class<IDrillthroughProperties> getContextInterface() {
    return IDrillthroughProperties.class;
  }

  @Override
  public List<String> getHiddenColumns() {
    return this.hiddenColumns;
  }

  @Override
  public IComparator<String> getHeadersComparator() {
    return this.headersComparator;
  }

  @Override
  public List<ICalculatedDrillthroughColumnDescription> getCalculatedColumns() {
    return this.calculatedColumns;
  }

  @Override
  public List<ICalculatedDrillthroughColumnSetDescription> getCalculatedColumnSets() {
    return this.calculatedColumnSets;
  }

  @Override
  public DrillthroughBehavior getBehavior() {
    return this.errorBehavior;
  }

  @Override
  public DrillthroughBehavior getUnknownColumnBehavior() {
    return this.unknownColumnBehavior;
  }

  @Override
  public Integer getMaxRows() {
    return this.maxRows;
  }

  @Override
  public Boolean getIgnoreQueriedMeasure() {
    return this.ignoreQueriedMeasure;
  }

  /**
   * Sets a comparator to sort the drillthrough columns.
   *
   * @param headersComparator the comparator that will be used to order the headers.
   * @return {@code this}.
   */
  public DrillthroughProperties setHeadersComparator(final IComparator<String> headersComparator) {
    this.headersComparator = headersComparator;
    return this;
  }

  /**
   * Sets the columns to hide in a drillthrough.
   *
   * @param columns the list of columns to hide in a drillthrough, or {@code null} to stop hiding
   *     columns.
   * @return {@code this}.
   */
  public DrillthroughProperties setHiddenColumns(final List<String> columns) {
    this.hiddenColumns = columns;
    return this;
  }

  /**
   * Sets the calculated columns used in the drillthrough.
   *
   * @param calculatedColumns the list of calculated columns used in the drillthrough.
   * @return {@code this}.
   */
  public DrillthroughProperties setCalculatedColumns(
      final List<ICalculatedDrillthroughColumnDescription> calculatedColumns) {
    this.calculatedColumns = calculatedColumns;
    return this;
  }

  /**
   * Sets the calculated column sets used in the drillthrough.
   *
   * @param calculatedColumnSets the list of column set descriptions used in the drillthrough.
   * @return {@code this}.
   */
  public DrillthroughProperties setCalculatedColumnSets(
      final List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSets) {
    this.calculatedColumnSets = calculatedColumnSets;
    return this;
  }

  /**
   * Sets the behavior to adopt in case of error.
   *
   * @param behavior the behavior to adopt.
   * @return {@code this}.
   */
  public DrillthroughProperties setBehavior(final DrillthroughBehavior behavior) {
    this.errorBehavior = behavior;
    return this;
  }

  /**
   * Sets the behavior used for unknown columns, or null to leave it unset so that the default
   * applies.
   */
  public DrillthroughProperties setUnknownColumnBehavior(final DrillthroughBehavior behavior) {
    this.unknownColumnBehavior = behavior;
    return this;
  }

  /**
   * Sets the maximum number of rows to drillthrough.
   *
   * @param maxRows the maximum number of rows to drillthrough.<br>
   *     {@code null} for no limit.
   * @return {@code this}.
   */
  public DrillthroughProperties setMaxRows(final Integer maxRows) {
    this.maxRows = maxRows;
    return this;
  }

  /**
   * Sets whether the drillthrough should only return dimensions and calculated measure columns.
   *
   * @param ignore whether the drillthrough should not include the queried measure.
   * @return {@code this}.
   */
  public DrillthroughProperties setIgnoreQueriedMeasure(final Boolean ignore) {
    this.ignoreQueriedMeasure = ignore;
    return this;
  }

  /**
   * Returns a new {@link IDrillthroughProperties} combining {@code this} and {@code toIntersect}.
   *
   * <p>Calculated columns and column sets of both are merged, the ones of {@code this} taking
   * precedence. Every other property keeps the value of {@code this}, or takes the one of {@code
   * toIntersect} if not set in {@code this}.
   */
  @Override
  public IDrillthroughProperties intersect(final IDrillthroughProperties toIntersect) {
    // Working on a clone keeps both inputs unchanged. The clone holds its own lists, so the
    // setters below replace the result's fields without touching this instance.
    final DrillthroughProperties result = this.clone();

    // Merge both calculated columns and column sets, those of this taking precedence.
    if (result.getCalculatedColumns() != null || toIntersect.getCalculatedColumns() != null) {
      // Keyed by column name. Entries of toIntersect go in first and those of this second, so on a
      // shared name the put from this overwrites. For example, this {A1, B} and toIntersect {A2,
      // C} give {A1, B, C}.
      final Map<String, ICalculatedDrillthroughColumnDescription> ppColumns = new HashMap<>();

      if (toIntersect.getCalculatedColumns() != null) {
        for (final ICalculatedDrillthroughColumnDescription columnDescription :
            toIntersect.getCalculatedColumns()) {
          ppColumns.put(columnDescription.getName(), columnDescription);
        }
      }
      if (result.getCalculatedColumns() != null) {
        for (final ICalculatedDrillthroughColumnDescription columnDescription :
            result.getCalculatedColumns()) {
          ppColumns.put(columnDescription.getName(), columnDescription);
        }
      }
      // The merged list follows HashMap value order, not the order of either input. Any caller
      // that relies on column order cannot count on it after intersect.
      result.setCalculatedColumns(new ArrayList<>(ppColumns.values()));
    }
    // Column sets are merged the same way as calculated columns, but keyed by plugin key. Two sets
    // with the same plugin key therefore collapse into one, the entry from this winning.
    if (result.getCalculatedColumnSets() != null || toIntersect.getCalculatedColumnSets() != null) {
      final Map<String, ICalculatedDrillthroughColumnSetDescription> ppColumns = new HashMap<>();

      if (toIntersect.getCalculatedColumnSets() != null) {
        for (final ICalculatedDrillthroughColumnSetDescription columnDescription :
            toIntersect.getCalculatedColumnSets()) {
          ppColumns.put(columnDescription.getPluginKey(), columnDescription);
        }
      }
      if (result.getCalculatedColumnSets() != null) {
        for (final ICalculatedDrillthroughColumnSetDescription columnDescription :
            result.getCalculatedColumnSets()) {
          ppColumns.put(columnDescription.getPluginKey(), columnDescription);
        }
      }
      result.setCalculatedColumnSets(new ArrayList<>(ppColumns.values()));
    }

    // Take the values of toIntersect for the properties not set in this
    if (result.getHiddenColumns() == null && toIntersect.getHiddenColumns() != null) {
      result.setHiddenColumns(toIntersect.getHiddenColumns());
    }

    // Others
    if (result.getHeadersComparator() == null && toIntersect.getHeadersComparator() != null) {
      result.setHeadersComparator(toIntersect.getHeadersComparator());
    }

    if (result.getMaxRows() == null && toIntersect.getMaxRows() != null) {
      result.setMaxRows(toIntersect.getMaxRows());
    }

    if (result.getBehavior() == null && toIntersect.getBehavior() != null) {
      result.setBehavior(toIntersect.getBehavior());
    }

    // Only null means unset for every scalar property. A value such as maxRows -1 or
    // ignoreQueriedMeasure false in this still wins over toIntersect.
    if (result.getUnknownColumnBehavior() == null && toIntersect.getUnknownColumnBehavior() != null)
      result.setUnknownColumnBehavior(toIntersect.getUnknownColumnBehavior());

    if (result.getIgnoreQueriedMeasure() == null && toIntersect.getIgnoreQueriedMeasure() != null)
      result.setIgnoreQueriedMeasure(toIntersect.getIgnoreQueriedMeasure());

    return result;
  }

  @Override
  public DrillthroughProperties clone() {
    // super.clone gives a shallow copy. Every field is then reassigned so that the clone's lists
    // are independent of this instance.
    final DrillthroughProperties clone = (DrillthroughProperties) super.clone();
    // The hidden column names are copied into a new list, while the strings themselves are shared.
    clone.hiddenColumns =
        this.hiddenColumns == null ? null : new ArrayList<String>(this.hiddenColumns);
    // The comparator, behaviors and boxed values are shared by reference rather than copied.
    clone.headersComparator = this.headersComparator;
    // Each calculated column and column set description is cloned individually. Changing a
    // description in the clone therefore leaves this instance's descriptions as they were.
    clone.calculatedColumns =
        this.calculatedColumns == null
            ? null
            : this.calculatedColumns.stream()
                .map(IClone::clone)
                .collect(Collectors.toCollection(ArrayList::new));
    clone.calculatedColumnSets =
        this.calculatedColumnSets == null
            ? null
            : this.calculatedColumnSets.stream()
                .map(IClone::clone)
                .collect(Collectors.toCollection(ArrayList::new));
    clone.errorBehavior = this.errorBehavior;
    clone.unknownColumnBehavior = this.unknownColumnBehavior;
    clone.maxRows = this.maxRows;
    clone.ignoreQueriedMeasure = this.ignoreQueriedMeasure;
    return clone;
  }

  /**
   * Return the overridden {@code maxRows} or the default value : -1.
   *
   * @param dtProps the drillthrough properties.
   * @return the overridden {@code maxRows} or the default value : -1.
   */
  public static int getMaxRowsWithDefault(final IDrillthroughProperties dtProps) {
    // A null properties object or an unset maxRows both give -1. Callers must treat -1 as the
    // default value, not as a real row count.
    return dtProps != null && dtProps.getMaxRows() != null
        ? dtProps.getMaxRows().intValue()
        : -1;
  }

  /**
   * Return the overridden {@code behavior} or the default behavior.
   *
   * @param dtProps the drillthrough properties.
   * @return the overridden {@code behavior} or the default behavior.
   */
  public static DrillthroughBehavior getBehaviorWithDefault(final IDrillthroughProperties dtProps) {
    // Falls back to DEFAULT_BEHAVIOR both when dtProps is null and when no behavior has been set.
    return dtProps != null && dtProps.getBehavior() != null
        ? dtProps.getBehavior()
        : DEFAULT_BEHAVIOR;
  }

  public static DrillthroughBehavior getUnknownColumnBehaviorWithDefault(
      final IDrillthroughProperties dtProps) {
    // Falls back to DEFAULT_UNKOWN_COLUMN_BEHAVIOR both when dtProps is null and when no unknown
    // column behavior has been set.
    return dtProps != null && dtProps.getUnknownColumnBehavior() != null
        ? dtProps.getUnknownColumnBehavior()
        : DEFAULT_UNKOWN_COLUMN_BEHAVIOR;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class check is used rather than instanceof. Any other IDrillthroughProperties
    // implementation is therefore never equal to this one, even with identical values.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final DrillthroughProperties other = (DrillthroughProperties) obj;
    // The behaviors are compared by reference with !=, which matches equals when
    // DrillthroughBehavior is an enum.
    if (errorBehavior != other.errorBehavior) {
      return false;
    }
    if (unknownColumnBehavior != other.unknownColumnBehavior) {
      return false;
    }
    if (headersComparator == null) {
      if (other.headersComparator != null) {
        return false;
      }
    } else if (!headersComparator.equals(other.headersComparator)) {
      return false;
    }
    if (hiddenColumns == null) {
      if (other.hiddenColumns != null) {
        return false;
      }
    } else if (!equals(hiddenColumns, other.hiddenColumns)) {
      return false;
    }
    if (ignoreQueriedMeasure == null) {
      if (other.ignoreQueriedMeasure != null) {
        return false;
      }
    } else if (!ignoreQueriedMeasure.equals(other.ignoreQueriedMeasure)) {
      return false;
    }
    if (maxRows == null) {
      if (other.maxRows != null) {
        return false;
      }
    } else if (!maxRows.equals(other.maxRows)) {
      return false;
    }
    if (calculatedColumns == null) {
      if (other.calculatedColumns != null) {
        return false;
      }
    } else if (!equals(calculatedColumns, other.calculatedColumns)) {
      return false;
    }
    if (calculatedColumnSets == null) {
      if (other.calculatedColumnSets != null) {
        return false;
      }
    } else if (!equals(calculatedColumnSets, other.calculatedColumnSets)) {
      return false;
    }
    return true;
  }

  /**
   * Compares by size and then one-way containment, so element order is ignored: [a, b] equals [b,
   * a]. Duplicates are not counted, so [a, a, b] equals [a, b, b] because sizes match and each
   * element of one is found in the other. When c1 is a Set, c2's elements are looked up in c1 to
   * use the set's contains.
   */
  private static <T> boolean equals(final Collection<T> c1, final Collection<T> c2) {
    // A null collection counts as size 0, so null and an empty list compare equal here. The
    // callers in equals only reach this method when the first list is non-null.
    final int size1 = c1 != null ? c1.size() : 0;
    final int size2 = c2 != null ? c2.size() : 0;
    if (size1 != size2) {
      return false;
    }
    if (size1 == 0) {
      return true;
    }
    if (c1 instanceof Set<?>) {
      for (final T elem : c2) {
        if (!c1.contains(elem)) {
          return false;
        }
      }
    } else {
      for (final T elem : c1) {
        if (!c2.contains(elem)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (errorBehavior == null ? 0 : errorBehavior.hashCode());
    result = prime * result + (unknownColumnBehavior == null ? 0 : unknownColumnBehavior.hashCode());
    result = prime * result + (headersComparator == null ? 0 : headersComparator.hashCode());
    // List.hashCode depends on element order, while equals ignores it. Two instances that are
    // equal with lists in different orders can therefore hash differently, and changing one side
    // without the other affects hash-based lookups.
    result = prime * result + (hiddenColumns == null ? 0 : hiddenColumns.hashCode());
    result = prime * result + (ignoreQueriedMeasure == null ? 0 : ignoreQueriedMeasure.hashCode());
    result = prime * result + (maxRows == null ? 0 : maxRows.hashCode());
    result = prime * result + (calculatedColumns == null ? 0 : calculatedColumns.hashCode());
    result = prime * result + (calculatedColumnSets == null ? 0 : calculatedColumnSets.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "DrillthroughProperties"
        + " [hiddenColumns="
        + hiddenColumns
        + ", headersComparator="
        + headersComparator
        + ", calculatedColumns="
        + calculatedColumns
        + ", calculatedColumnSets="
        + calculatedColumnSets
        + ", errorBehavior="
        + errorBehavior
        + ", unknownColumnBehavior="
        + unknownColumnBehavior
        + ", maxRows="
        + maxRows
        + ", ignoreQueriedMeasure="
        + ignoreQueriedMeasure
        + "]";
  }
}
