package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;

/**
 * A operationInfo for a simple operation.
 */
public class SimpleCallOperationInfo
  extends OperationInfo
  implements IOperationInfo {

  /**
   * Default constructor.
   *
   * @param name        name of the operation
   * @param description the self description
   */
  public SimpleCallOperationInfo(final String name, final String description) {
    // A null return type is passed through to OperationInfo unchanged.
    this(name, description, null);
  }

  /**
   * Constructor with return type
   *
   * @param name        name of the operation
   * @param description the self description
   * @param returnType  the class for return type
   */
  public SimpleCallOperationInfo(final String name, final String description, final Class<?> returnType) {
    // Simple calls take no parameters, so both parameter name and type arrays are empty.
    super(name, description,
      new String[] {},
      new Class<?>[] {},
      returnType
    );
  }
}
