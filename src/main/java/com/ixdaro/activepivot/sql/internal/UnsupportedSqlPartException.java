package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import lombok.Getter;

/**
 * Exception thrown when trying to use a part of a SQL query that the driver does not support.
 */
public class UnsupportedSqlPartException extends IxdaRoException {

  /**
   * Checked exception, so callers must catch it; wrap() in UnsupportedSqlQueryException turns it
   * into an unchecked one with the query attached.
   */
  @Getter private final ErrorCode errorCode;

  @Getter private final String description;

  private static final long serialVersionUID = 60105L;

  public UnsupportedSqlPartException(ErrorCode errorCode, String description) {
    // The message is the bare description; the code is kept only in errorCode.
    super(description);
    this.errorCode = errorCode;
    this.description = description;
  }
}
