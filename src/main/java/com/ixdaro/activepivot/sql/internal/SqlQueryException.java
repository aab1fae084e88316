/*
 * Unchecked exception that pairs an ErrorCode with a description; the description also becomes the
 * message, and both are exposed through Lombok getters.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.Getter;

public class SqlQueryException extends IxdaRoRuntimeException {

  @Getter private final ErrorCode errorCode;

  @Getter private final String description;

  private static final long serialVersionUID = 60108L;

  public SqlQueryException(ErrorCode errorCode, String description) {
    super(description);
    this.errorCode = errorCode;
    this.description = description;
  }
}
