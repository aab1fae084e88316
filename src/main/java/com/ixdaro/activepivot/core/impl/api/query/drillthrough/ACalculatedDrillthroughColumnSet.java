package com.ixdaro.activepivot.core.impl.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumnSet;
import java.util.Properties;

/**
 * Base for a set of calculated drillthrough columns generated from properties.
 */
public abstract class ACalculatedDrillthroughColumnSet implements ICalculatedDrillthroughColumnSet {

  /** The properties the columns are generated from. */
  protected final Properties properties;

  /**
   * @param properties the properties the columns are generated from
   */
  protected ACalculatedDrillthroughColumnSet(final Properties properties) {
    // The properties object is stored as given, so changes made to it afterwards are seen by the
    // set.
    this.properties = properties;
  }
}
