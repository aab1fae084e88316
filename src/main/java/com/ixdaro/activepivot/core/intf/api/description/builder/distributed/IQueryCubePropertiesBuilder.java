package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveProperty;

/**
 * Interface to a builder of an {@link IQueryCubeDescription}.
 */
public interface IQueryCubePropertiesBuilder extends ICanHaveProperty<IQueryCubeDescriptionBuilder> {

  /**
   * Set the property used to configure the replication of the (distributed) cube and its data.
   *
   * @param datareplication The wanted data replication value.
   * @return The builder for method chaining.
   */
  default IQueryCubeDescriptionBuilder withDataReplication(final String datareplication) {
    // Stored as the plain "dataReplication" property. The value is passed through unchanged and is
    // not checked here.
    return this.withProperty("dataReplication", datareplication);
  }

  /**
   * Enable the replication of all the measures of the (distributed) cube (instead of only the application ones).
   *
   * @return The builder for method chaining.
   */
  default IQueryCubeDescriptionBuilder enableReplicationAllMeasures() {
    // An empty value for "measuresWithoutReplication" is what enables replication of all measures.
    // The property is set, not left out.
    return this.withProperty("measuresWithoutReplication", "");
  }

  /**
   * Manage the visibility of all measure groups of the (distributed) cube (instead of only the application ones).
   *
   * @param display The visibility of all the measure groups of the (distributed) cube (instead of only the application
   *                ones).
   * @return The builder for method chaining.
   */
  default IQueryCubeDescriptionBuilder withApplicationMeasureGroups(boolean display) {
    // The flag is stored in text form, so true becomes "true" and false becomes "false".
    return this.withProperty("applicationMeasureGroups", Boolean.toString(display));
  }

  /**
   * Manage the restriction of the visibility of all measure names of the (distributed) cube to the only the measures
   * allowed for the query node.
   *
   * @param useIt Whether to use the application measure names.
   * @return The builder for method chaining.
   */
  default IQueryCubeDescriptionBuilder withApplicationMeasureNames(boolean useIt) {
    // Sets "useApplicationMeasureNames" to the text form of the flag.
    return this.withProperty("useApplicationMeasureNames", Boolean.toString(useIt));
  }

  /**
   * Manage the use of the application suffix in the measure group names of the (distributed) cube.
   *
   * @param removeSuffix Value of the {@code useApplicationMeasureGroupsSuffix} property.
   * @return The builder for method chaining.
   */
  default IQueryCubeDescriptionBuilder withApplicationMeasureGroupsSuffix(boolean removeSuffix) {
    // The parameter is called removeSuffix, but its value is written unchanged to
    // "useApplicationMeasureGroupsSuffix".
    return this.withProperty("useApplicationMeasureGroupsSuffix", Boolean.toString(removeSuffix));
  }
}
