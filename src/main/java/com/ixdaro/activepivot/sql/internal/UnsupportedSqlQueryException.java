/*
 * Unchecked exception whose message joins the error code, an optional description and the rejected
 * SQL query reformatted with the PostgreSQL dialect. The wrap factory turns a checked
 * UnsupportedSqlPartException into this exception once the query text is known, copying its code
 * and description and keeping it as the cause.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Exception thrown when trying to use a SQL query that the driver does not support.
 *
 * <p>Similar to {@link UnsupportedSqlPartException} but more specific since it contains the
 * original SQL query that was sent to the driver.
 */
public class UnsupportedSqlQueryException extends IxdaRoRuntimeException {

  @Getter private final ErrorCode errorCode;

  @Getter private final String description;

  private static final long serialVersionUID = 60105L;
  /**
   * Built once and shared by every instance; buildErrorMessage formats the query with it each time
   * an exception is created.
   */
  private static final SqlFormatter.Formatter FORMATTER = SqlFormatter.of(Dialect.PostgreSql);

  public UnsupportedSqlQueryException(
      String sqlQuery, ErrorCode errorCode, String description) {
    super(buildErrorMessage(errorCode.getCode(), description, sqlQuery));
    this.errorCode = errorCode;
    this.description = description;
  }

  public UnsupportedSqlQueryException(
      String sqlQuery, ErrorCode errorCode, String description, Throwable cause) {
    super(buildErrorMessage(errorCode.getCode(), description, sqlQuery), cause);
    this.errorCode = errorCode;
    this.description = description;
  }

  public static UnsupportedSqlQueryException wrap(String sqlQuery, UnsupportedSqlPartException cause) {
    return new UnsupportedSqlQueryException(
        sqlQuery, cause.getErrorCode(), cause.getDescription(), cause);
  }

  /**
   * The message is the code, a space, then the description and a line separator if the description
   * is non-null, then a fixed header line and the formatted query. For example, code X with a null
   * description gives "X " followed directly by the header.
   */
  private static String buildErrorMessage(
      String postgresErrorCode, @Nullable String description, String sqlQuery) {
    final var builder = new StringBuilder();
    builder.append(postgresErrorCode);
    builder.append(" ");
    if (description != null) {
      builder.append(description).append(System.lineSeparator());
    }
    builder
        .append("The original SQL query was:")
        .append(System.lineSeparator())
        .append(FORMATTER.format(sqlQuery));
    return builder.toString();
  }
}
