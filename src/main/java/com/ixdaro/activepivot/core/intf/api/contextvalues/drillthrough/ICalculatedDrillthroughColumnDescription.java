package com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough;

import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.tech.core.api.util.IClone;

/**
 * Description of a calculated column for a drillthrough.
 * <p>
 * This object is used to expose possible calculated columns to add for drillthrough query to the
 * end user.
 *
 * <p>
 * Called through reflection by the query remarshaller and therefore should have getters for fields
 * that need to be exposed for remarshalling.
 */
public interface ICalculatedDrillthroughColumnDescription extends IPluginDefinition,
    IClone<ICalculatedDrillthroughColumnDescription> {

  /**
   * This comma is the separator used between entries of getUnderlyingFields, and no spaces are
   * allowed around it.
   */
  String SEPARATOR = ",";

  /**
   * @return column name
   */
  String getName();

  /**
   * When creating this description, if multiple pivot have columns that appear to be similar base
   * on their name those columns will be automatically merged.
   * <p>
   * This field is used to add information about the underlying fields that can be removed
   * calculation of this column.
   * <p>
   * The generic format of this String is:
   * <ul>
   * <li>Prefix the names of all fields used by the calculation of this column with the prefix of
   * the associated pivot, followed by a dot (.)</li>
   * <li>Separate each field with a comma (,) (do not add spaces)</li>
   * </ul>
   * <p>
   * e.g.:
   * <ul>
   * <li>a calculated column with no underlying fields will have an empty String</li>
   * <li>a calculated column with one underlying field will be e.g. pivot.field</li>
   * <li>a calculated column with two underlying field will be e.g. pivot1.field1,pivot2.field2</li>
   * </ul>
   * <p>
   * Imagine we add two tables here: <em>store</em> and <em>product</em> for a statistic towards a
   * product, this underlying field String would look like: {@code store.storeName,product.name}.
   * </p>
   * <p>
   * In order to prevent two different kind of {@code null} to appear (the design question being;
   * should the renaming hide every field i.e. make the String empty or hide nothing i.e. make the
   * String<code>null</code>), this field should never be <code>null</code>.
   * </p>
   *
   * @return underlying fields used by this calculated column concat by the above rules
   */
  String getUnderlyingFields();


}
