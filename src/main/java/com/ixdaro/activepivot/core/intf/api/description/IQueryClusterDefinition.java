package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.Collections;
import java.util.List;

/**
 * The definition of all the elements required to describe a query (or analysis) cluster.
 *
 */
public interface IQueryClusterDefinition
    extends IClone<IQueryClusterDefinition>, IClusterDefinition {

  /** Key of the horizontal data duplication property. */
  String HORIZONTAL_DATA_DUPLICATION_PROPERTY = "horizontalDataDuplication";

  /**
   * Returns the applications being served by this query cluster.
   *
   * <b>!CAUTION!</b>: The returned list is internally used! Use the setter to update
   * it. Do not perform push and pop on the returned list.
   *
   * @return list of applications being served
   */
  List<IDistributedApplicationDefinition> getApplications();

  /**
   * Sets the applications served by this query cluster.
   *
   * @param applications list of applications being served
   */
  void setApplications(List<IDistributedApplicationDefinition> applications);

  /** Contains the application definition */
  interface IDistributedApplicationDefinition
      extends IDescription, IClone<IDistributedApplicationDefinition> {
    /**
     * Separator used to write distributing levels as Strings.
     *
     * @deprecated Since <code>6.1.3</code>, use {@link #getDistributingLevels()} instead.
     */
    @Deprecated(since = "6.1.3", forRemoval = true)
    String DISTRIBUTING_FIELD_SEPARATOR = ",";

    /**
     * Returns this application's identifying name.
     *
     * @return this application's identifying name
     */
    String getApplicationId();

    /**
     * Returns distributing fields included in the analysis cluster.
     *
     * @return list of distributing levels
     * @deprecated Since <code>6.1.3</code>, use {@link #getDistributingLevels()} instead
     */
    @Deprecated(since = "6.1.3", forRemoval = true)
    List<String> getDistributingFields();

    /**
     * Returns distributing levels included in the query cluster.
     *
     * @return list of distributing levels identifier
     */
    default List<LevelIdentifier> getDistributingLevels() {
      // Default returns an empty list, so implementations that only fill the deprecated string
      // fields report no distributing levels here.
      return Collections.emptyList();
    }
  }
}
