package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * An exception that must be thrown when a SQL query not supported by ActivePivot is encountered.
 *
 */
@Getter
public class UnsupportedSqlQueryException extends IxdaRoRuntimeException {

  /** The error code. */
  private final ErrorCode errorCode;

  /** The detailed description of the unsupported use case. */
  private final String description;

  /** Serialization version. */
  private static final long serialVersionUID = 60105L;

  /**
   * Shared formatter used only to lay out the query text in error messages.
   */
  private static final SqlFormatter.Formatter FORMATTER = SqlFormatter.of(Dialect.PostgreSql);

  /**
   * Constructor.
   *
   * @param sqlQuery The SQL query that caused the exception
   * @param errorCode The error code to use
   * @param description A description of the error
   */
  public UnsupportedSqlQueryException(
      String sqlQuery, ErrorCode errorCode, String description) {
    super(buildErrorMessage(errorCode.getCode(), description, sqlQuery));
    this.errorCode = errorCode;
    this.description = description;
  }

  /**
   * Constructor.
   *
   * @param sqlQuery The SQL query that caused the exception
   * @param errorCode The error code to use
   * @param description A description of the error
   * @param cause The cause of this exception
   */
  public UnsupportedSqlQueryException(
          String sqlQuery, ErrorCode errorCode, String description, Throwable cause) {
    super(buildErrorMessage(errorCode.getCode(), description, sqlQuery), cause);
    this.errorCode = errorCode;
    this.description = description;
  }

  /**
   * Wraps an {@link UnsupportedSqlPartException} to create a {@link UnsupportedSqlQueryException}.
   *
   * @param sqlQuery The SQL query that caused the exception
   * @param e The cause {@link UnsupportedSqlPartException}
   * @return The corresponding {@link UnsupportedSqlQueryException}.
   */
  public static UnsupportedSqlQueryException wrap(String sqlQuery, UnsupportedSqlPartException e) {
    return new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription(), e);
  }

  private static String buildErrorMessage(
          String postgresErrorCode,
          @Nullable String description,
          String sqlQuery
  ) {
    var sb = new StringBuilder();
    sb.append(postgresErrorCode);
    sb.append(" ");
    // The description may be null; then only the code and a space come before the query text.
    if (description != null) {
      sb.append(description).append(System.lineSeparator());
    }

    sb.append("The original SQL query was:").append(System.lineSeparator());
    // The query is shown reformatted in PostgreSQL style, not as typed, so its text may differ
    // from the input.
    sb.append(FORMATTER.format(sqlQuery));

    return sb.toString();
  }
}
