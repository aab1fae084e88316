package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import java.io.Serializable;
import java.util.Properties;

/**
 * Parent interface of all OLAP cube elements like maesures, dimensions or hierarchies.
 */
public interface IOlapElement extends Serializable {

  /**
   * Description-related property set on this element.
   * The should be an XML-formatted String description of the element.
   */
  String XMLA_DESCRIPTION = "description";

  /**
   * Accessor to the human readable name
   *
   * @return human-readable name
   */
  String getName();

  /**
   * Accessor to the properties on the element, if set.
   *
   * @return the properties on this OLAP element
   */
  Properties getProperties();
}
