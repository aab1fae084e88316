/*
 * Pairs a client's Parse message with its prepared SQL, and reads the statement's name, query text
 * and parameter types from that Parse message rather than storing copies.
 */
package com.ixdaro.activepivot.postgre.private_.query;

import com.ixdaro.activepivot.postgre.internal.messages.Parse;
import com.ixdaro.activepivot.sql.internal.IPreparedSql;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/** Represents a PostgreSQL prepared statement. */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
@AllArgsConstructor
public final class PreparedStatement {
  /**
   * One-byte tag for statements, distinct from the 'P' tag that Portal uses.
   */
  public static final byte TYPE = 'S';

  /**
   * Sole source for getName, getSqlQuery and getParameterTypes below.
   */
  Parse parse;

  /** The prepared SQL associated to the query. */
  IPreparedSql preparedSql;

  public String getName() {
    return parse.getName();
  }

  public String getSqlQuery() {
    return parse.getSqlQuery();
  }

  public int[] getParameterTypes() {
    return parse.getParameterTypes();
  }

  @Override
  public String toString() {
    // Describes the statement by its Parse fields only; preparedSql is left out.
    return ToStringBuilder.describe(this)
        .append("name", getName())
        .append("query", getSqlQuery())
        .append("parameterTypes", getParameterTypes())
        .toString();
  }
}
