package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.database.api.IDatabaseAware;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

/**
 * A database aware ActivePivot Hierarchy.
 *
 * @see IDatabaseAware
 */
public interface IAnalysisHierarchy extends IDatabaseAware, IExtendedPluginValue {

  /**
   * Initialization of the hierarchy (for instance, after we have asserted that its underlying
   * database elements are well defined in the datastore's XSD). This must set all the information
   * needed for the hierarchy to be build (currently, a list of {@link ILevelInfo}).
   */
  void init();
}
