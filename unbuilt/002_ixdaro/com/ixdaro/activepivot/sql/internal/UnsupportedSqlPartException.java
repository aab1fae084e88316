package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * This exception is thrown when an unsupported SQL statement is encountered.
 *
 */
@Getter
@RequiredArgsConstructor
public class UnsupportedSqlPartException extends IxdaRoException {

  /** Code error. */
  private final ErrorCode errorCode;

  /** Description of the issue. */
  private final String description;

  /** Serialization version. */
  private static final long serialVersionUID = 60105L;
}
