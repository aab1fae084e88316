package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.List;

/**
 * Interface for a dimension in a cube. A dimension is a collection of hierarchies. Get a dimension from a cube.
 */
public interface IDimension<H extends IHierarchy> extends IOlapElement {

  /**
   * This name matches IHierarchy.MEASURES and the measure hierarchy name.
   */
  String MEASURES = "Measures";

  /**
   * Read once when the class is initialised, with the legacy "Epoch" as the default. Changing the
   * property after the class has loaded has no effect, and EPOCH_HIERARCHY_NAME inherits this
   * value.
   */
  String EPOCH_DIMENSION_NAME =
      PropertyRegistry.getBoolean(IxdaRoProperty.EPOCH_DIMENSION_LEGACY_NAME_PROPERTY, true)
          ? "Epoch"
          : "Branch";

  /**
   * Returns the ordinal of the dimension inside the cube
   *
   * @return the ordinal of the dimension inside the cube
   */
  int getOrdinal();

  /**
   * returns the required informations on the dimension
   *
   * @return the required informations on the dimension
   */
  IDimensionInfo getDimensionInfo();

  /**
   * Retrieve hierarchies
   *
   * @return the hierarchies
   */
  List<? extends H> getHierarchies();

  /**
   * Retrieve the default hierarchy
   *
   * @return the default hierarchy
   */
  H getDefaultHierarchy();

  /**
   * Each type carries a fixed numeric code, returned by getCode. The codes are not contiguous, so
   * callers should not depend on ordinal().
   */
  enum DimensionType {
    TIME(1),
    MEASURE(2),
    REGULAR(3),
    GEOGRAPHY(17);

    private final int code;

    DimensionType(final int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }
}
