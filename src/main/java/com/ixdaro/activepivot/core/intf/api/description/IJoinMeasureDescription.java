package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Collection;

/**
 * Describes a measure that will be injected in the cube description during the cube creation. In
 * opposition to {@link com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription}
 * which use a field to aggregate, it aggregates a field from a joined store.
 *
 */
public interface IJoinMeasureDescription extends IBasicAggregatedMeasureDescription {

  /**
   * Returns the name of the store to search the {@link #getFieldPath()} field.
   *
   * @return {@link String}
   */
  String getStore();

  /** @return the {@link FieldPath} to use. */
  FieldPath getFieldPath();

  /** @return {@code true} if the measure has a default value if no value can be found */
  boolean isDefaultValueDefined();

  /** @return the default value to use if no value can be found */
  Object getDefaultValue();

  /**
   * Returns the mapping defining the joining criteria. AKA, when aggregating the measure, for every
   * fact, from the current cube we know the field value defined by the first argument (and the
   * {@link FieldPath} in the description of the store if it navigates). For every record from then
   * {@link #getStore()}, finds the field defined by {@link LevelToField#asField()} and join on this
   * value.
   *
   * @return {@link Collection} of {@link LevelToField}
   */
  Collection<LevelToField> getMappingToCube();

  /** @return the join type. */
  String getJoinType();

  /**
   * Narrows the inherited clone to return the join measure type, so callers of a copy need no
   * cast.
   */
  @Override
  IJoinMeasureDescription clone();
}
