package com.ixdaro.activepivot.core.impl.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughColumn;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Base for a drillthrough column computed from other columns named in a comma separated "fields"
 * string. Equality and hash code rest on the column name and concrete class only, so two columns
 * with the same name and class are equal whatever their fields or properties.
 */
public abstract class ACalculatedDrillthroughColumn implements ICalculatedDrillthroughColumn {

  private static final long serialVersionUID = -2740723163151059923L;
  protected final String name;
  protected final Properties properties;

  /** Collection of column which are underlying fields of the calculated column. LinkedHashSet for consistent Iteration order. */
  protected final Collection<String> fields;

  protected final TObjectIntMap<String> indexedFields;

  protected Map<String, IDrillthroughColumn> availableColumns;

  protected ACalculatedDrillthroughColumn(
          final String name,
          final String fields,
          final Properties properties) {
    this.name = name;
    this.properties = properties;
    if (fields != null) {
      // Expected fields are a list separated with a ","
      this.fields = new LinkedHashSet<>(Arrays.asList(fields.split(",")));
      // Indexes follow the iteration order of the set, so with "x,y" evaluate receives {value of
      // x, value of y}. A lookup of an unknown name returns -1.
      this.indexedFields = new QObjectIntMap<>(-1);
      int index = 0;
      for (String field : this.fields) {
        this.indexedFields.put(field, index++);
      }
    } else {
      this.fields = null;
      this.indexedFields = null;

    }

  }

  @Override
  public Object compute(final Object[] tuple) {
    // Without fields, evaluate is called with an empty array rather than skipped.
    if(fields != null && indexedFields != null) {
      //Thread safe by construction
      final Object[] underlyingFields = new Object[fields.size()];
      for (final String field : this.fields) {
        final Object underlyingValue = this.computeUnderlyingField(tuple, field);
        underlyingFields[this.indexedFields.get(field)] = underlyingValue;
      }
      return this.evaluate(underlyingFields);
    } else {
      return this.evaluate(new Object[0]);
    }
  }

  /**
   * Compute the field from a tuple using the provided field name.
   *
   * @param tuple Tuple containing {@link #availableColumns}
   * @param name Name of the requested field
   * @return Computed value of the field
   * @see IDrillthroughColumn#compute(Object[])
   */
  protected Object computeUnderlyingField(final Object[] tuple, final String name) {
    try {
      // Needs setComputeHelper to have been called first. A name missing from the helper map gives
      // a NullPointerException here, which is then suppressed or rethrown like any other error.
      return this.availableColumns.get(name).compute(tuple);
    } catch (final Exception e) {
      // With the default of true, a failing field becomes null and evaluate still runs.
      if (this.suppressErrorOnComputation()) {
        return null;
      } else {
        throw e;
      }
    }
  }

  /**
   * Evaluate the computed column from underlying fields.
   *
   * @param underlyingValues values of the underlying fields, in the order of the fields
   * @return Computed column
   */
  public abstract Object evaluate(Object[] underlyingValues);

  @Override
  public INFO getInfo() {
    return IDrillthroughColumn.INFO.CALCULATED;
  }

  @Override
  public void setComputeHelper(final Map<String, IDrillthroughColumn> availableColumns) {
    this.availableColumns = availableColumns;
  }

  @Override
  public Map<String, IDrillthroughColumn> getComputeHelper() {
    return this.availableColumns;
  }

  @Override
  public String getColumnName() {
    return this.name;
  }

  @Override
  public Collection<String> getUnderlyingFields() {
    return this.fields;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the name is hashed, consistent with equals.
    result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison: a subclass instance never equals its parent even with the same name.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ACalculatedDrillthroughColumn other = (ACalculatedDrillthroughColumn) obj;
    if (this.name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!this.name.equals(other.name)) {
      return false;
    }
    return true;
  }

  /**
   * Whether an error raised while computing an underlying field is suppressed (the field is then
   * null) or rethrown.
   *
   * @return True if the calculation of the column should never raise exceptions
   */
  protected boolean suppressErrorOnComputation() {
    return true;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ": " + "[name=" + this.name + ", underlyingFields=" + this.fields + ", properties=" + this.properties + "]";
  }

  /**
   * Build the string for the "fields" entry based on the list of underlying columns needed for this calculated column.
   * @param fields names of the underlying columns needed for this calculated column
   * @return a comma separated string of underlying columns
   */
  public static String buildFieldProperty(final String... fields) {
    if (fields == null) {
      return null;
    }

    // Null input gives null, an empty array gives "" and one element gives that element alone, so
    // {"a","b"} gives "a,b". This is the format the constructor splits on.
    int iMax = fields.length - 1;
    if (iMax == -1)
      return "";

    StringBuilder b = new StringBuilder();
    for (int i = 0; ; i++) {
      b.append(fields[i]);
      if (i == iMax)
        return b.toString();
      b.append(",");
    }
  }

  /**
   * Deduces whether errors should be suppressed from the other calculated columns available to the
   * given column: true if there are no available columns, or if all the other calculated columns
   * suppress their errors.
   *
   * <p>It is replaced by the method {@link ACalculatedDrillthroughColumn#suppressErrorOnComputation()}.
   *
   * @param column A calculated column that needs to know if should ignore an exception or stop the
   *     process
   * @since 6.1.2
   * @return True if the calculation should suppress exceptions, false otherwise
   */
  @Deprecated(since = "6.1.2", forRemoval = true)
  @InternalApi(since = "6.1.2")
  public static boolean deduceSupressErrorOnComputationFromAvailableColumns(
      final ACalculatedDrillthroughColumn column) {

    // Fails with a NullPointerException if no compute helper has been set.
    if (column.availableColumns.isEmpty()) {
      return true;
    }

    // The column itself is left out, so only the other calculated columns decide; non-calculated
    // columns are ignored.
    return column.availableColumns.values().stream()
        .filter(ACalculatedDrillthroughColumn.class::isInstance)
        .filter(col -> col != column)
        .map(ACalculatedDrillthroughColumn.class::cast)
        .allMatch(ACalculatedDrillthroughColumn::suppressErrorOnComputation);
  }

}
