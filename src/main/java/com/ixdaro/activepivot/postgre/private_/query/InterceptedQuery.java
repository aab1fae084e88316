package com.ixdaro.activepivot.postgre.private_.query;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.postgre.internal.SessionContext;
import com.ixdaro.activepivot.postgre.internal.messages.CommandComplete;
import com.ixdaro.activepivot.postgre.internal.messages.DataRow;
import com.ixdaro.activepivot.postgre.internal.messages.IPgServerMessage;
import com.ixdaro.activepivot.postgre.internal.messages.NoData;
import com.ixdaro.activepivot.postgre.internal.messages.RowDescription;
import com.ixdaro.activepivot.postgre.internal.types.ArrayVarCharType;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.FieldDescription;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.jspecify.annotations.Nullable;

/**
 * Represents a query response that will be sent directly instead of being sent to Calcite.
 *
 * <p>This class is used to check if the query must be handled with a hard-coded response. If it is
 * the case, it produces an intercepted query containing the response messages.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class InterceptedQuery {
  /** The SQL query. */
  private final String sqlQuery;

  /** The row description for the result of the query, or empty if no data is returned. */
  private final Optional<RowDescription> rowDescription;

  /** Rows to return, or empty if no data. */
  private final List<DataRow> dataRows;

  /**
   * Indicates why this command was intercepted.
   *
   * <p>When sending the response, it will also be used in {@link
   * com.ixdaro.activepivot.postgre.internal.messages.CommandComplete CommandComplete}.
   */
  private final CommandComplete commandComplete;

  /**
   * Shared by all hard-coded responses to build the Calcite types of their field descriptions.
   */
  private static final RelDataTypeFactory typeFactory = new JavaTypeFactoryImpl();

  /**
   * Returns the row description of this response if present, or a {@link NoData} message
   * otherwise.
   *
   * @return the row description or a {@link NoData} message
   */
  public IPgServerMessage rowDescriptionOrNoData() {
    // A response without rows must still answer a Describe, and does so with NoData instead of a
    // row description.
    return rowDescription.isPresent() ? rowDescription.get() : new NoData();
  }

  /**
   * Returns an {@link InterceptedQuery} if the SQL has a hard-coded response, or {@code null} if
   * not. Uses the default format codes (text for all fields).
   *
   * @see #from(String, SessionContext, short[])
   * @param sqlQuery the SQL query string.
   * @param sessionContext the session context.
   * @return an {@link InterceptedQuery}, or {@code null} if SQL has no hard-coded response.
   */
  public static @Nullable InterceptedQuery from(String sqlQuery, SessionContext sessionContext) {
    // Default format codes: text encoding (0) for all fields.
    return from(sqlQuery, sessionContext, new short[0]);
  }

  /**
   * Returns an {@link InterceptedQuery} if the SQL has a hard-coded response, or {@code null} if
   * not.
   *
   * @param sqlQuery the SQL query string
   * @param sessionContext the session context
   * @param requestedFormatCodes the format codes requested by the client (from the Bind message).
   * @return an {@link InterceptedQuery}, or {@code null} if SQL has no hard-coded response.
   */
  public static @Nullable InterceptedQuery from(
      String sqlQuery, SessionContext sessionContext, short[] requestedFormatCodes) {
    // Exact, case-sensitive match; any other spelling or extra whitespace falls through to normal
    // handling.
    if (sqlQuery.equals("SHOW search_path")) {
      return showSearchPath(sqlQuery, requestedFormatCodes);
    } else if (sqlQuery.startsWith("CREATE LOCAL TEMPORARY TABLE")) {
      // Temporary table creation is acknowledged without doing anything, so clients that stage
      // data in temp tables can proceed.
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.createTableComplete());
    } else if (sqlQuery.startsWith("INSERT INTO")
        || SELECT_INTO_PATTERN.matcher(sqlQuery).find()) {
      // Inserts and SELECT INTO TEMPORARY TABLE are acknowledged as inserting one row, whatever
      // the statement would really insert.
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.insertComplete(1));
    } else if (sqlQuery.startsWith("CREATE INDEX")) {
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.createIndexComplete());
    } else if (sqlQuery.startsWith("DROP TABLE")) {
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.dropTableComplete());
    } else if (sqlQuery.startsWith(
        "select string_agg(word, ',') from pg_catalog.pg_get_keywords()")) {
      // Prefix match, so any trailing clause after the keyword call is ignored and the same
      // single-row answer is returned.
      return selectKeywords(sqlQuery, requestedFormatCodes);
    } else if (sqlQuery.startsWith("BEGIN")) {
      // Transaction commands update the session state before replying; the order of these checks
      // matters because every branch is a prefix test on the raw query.
      sessionContext.beginTransaction();
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.beginComplete());
    } else if (sqlQuery.startsWith("COMMIT")) {
      sessionContext.commitTransaction();
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.commitComplete());
    } else if (sqlQuery.startsWith("ROLLBACK")) {
      sessionContext.rollbackTransaction();
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.rollbackComplete());
    } else if (sqlQuery.startsWith("DISCARD ALL")) {
      // Resets the session state, then reports DISCARD ALL as completed.
      sessionContext.resetSession();
      return new InterceptedQuery(
          sqlQuery, Optional.empty(), List.of(), CommandComplete.discardAllComplete());
    }
    // Null tells the caller the query has no hard-coded response and must go through normal
    // planning.
    return null;
  }

  /**
   * Case-insensitive and searched anywhere in the query; the separator class also admits backslash
   * and the letter n, so a literal "\n" in the text still matches.
   */
  private static final Pattern SELECT_INTO_PATTERN =
      Pattern.compile("(?i)select[\\s\\\\n]*\\*[\\s\\\\n]*into[\\s\\\\n]+temporary[\\s\\\\n]+table");

  private static InterceptedQuery showSearchPath(String sqlQuery, short[] requestedFormatCodes) {
    // One text-array column; the element type of the field description must agree with this data
    // type for the row to encode.
    final List<IPgDataType> dataTypes = List.of(ArrayVarCharType.INSTANCE);
    final List<FieldDescription> fieldDescriptions =
        List.of(
            new FieldDescription(
                "search_path",
                typeFactory.createArrayType(typeFactory.createSqlType(SqlTypeName.VARCHAR), -1)));
    // Format codes are sized to the single column so a client asking for binary gets it
    // consistently in the description and the row.
    final List<FormatCode> formatCodes =
        FormatCode.getFormatCodes(fieldDescriptions.size(), requestedFormatCodes);
    return new InterceptedQuery(
        sqlQuery,
        Optional.of(new RowDescription(fieldDescriptions, formatCodes)),
        List.of(new DataRow(new Object[] {new String[] {"atoti"}}, dataTypes, formatCodes)),
        CommandComplete.showComplete(1));
  }

  private static InterceptedQuery selectKeywords(String sqlQuery, short[] requestedFormatCodes) {
    final List<IPgDataType> dataTypes = List.of(VarCharType.INSTANCE);
    final List<FieldDescription> fieldDescriptions =
        List.of(new FieldDescription("word", typeFactory.createSqlType(SqlTypeName.VARCHAR)));
    final List<FormatCode> formatCodes =
        FormatCode.getFormatCodes(fieldDescriptions.size(), requestedFormatCodes);
    return new InterceptedQuery(
        sqlQuery,
        Optional.of(new RowDescription(fieldDescriptions, formatCodes)),
        List.of(new DataRow(new Object[] {""}, dataTypes, formatCodes)),
        CommandComplete.selectComplete(0));
  }
}
