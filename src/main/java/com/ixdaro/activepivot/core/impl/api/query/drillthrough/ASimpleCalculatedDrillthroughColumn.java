package com.ixdaro.activepivot.core.impl.api.query.drillthrough;

import java.util.Properties;

/**
 * Base for a drillthrough column computed from the value of a single underlying column: the value
 * of its first field.
 */
public abstract class ASimpleCalculatedDrillthroughColumn extends ACalculatedDrillthroughColumn {

  private static final long serialVersionUID = 4815690541722914542L;

  /**
   * @param name the name of the column
   * @param fields the underlying field of the column
   * @param properties the properties of the column
   */
  protected ASimpleCalculatedDrillthroughColumn(
      final String name,
      final String fields,
      final Properties properties) {
    // The underlying field is given as one string, passed unchanged to the base column.
    super(name, fields, properties);
  }

  /**
   * Only the first underlying value is used and later ones are ignored; a null array throws
   * NullPointerException, unlike an empty one.
   */
  @Override
  public Object evaluate(final Object[] underlyingValues) {
    // A column without field has no value to compute from.
    return evaluate(underlyingValues.length == 0 ? null : underlyingValues[0]);
  }

  /**
   * Evaluates the column from the value of its underlying field.
   *
   * @param value the value of the underlying field
   * @return the value of the column
   */
  protected abstract Object evaluate(Object value);
}
