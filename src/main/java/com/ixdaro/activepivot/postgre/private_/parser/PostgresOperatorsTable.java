/*
 * Resolves SQL operator names for the Postgres dialect by checking a fixed set of custom functions
 * first and otherwise delegating to Calcite's combined POSTGRESQL and STANDARD library table. Each
 * lookup chooses its own matcher: case-insensitive for function categories and case-sensitive for
 * everything else. That matcher is used for the custom check and also passed on to the library
 * table. Custom operators are tried in two passes, first requiring name and syntax to match, then
 * name alone. getOperatorList merges the custom set with library operators whose names do not
 * clash with it.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.schema.impl.TableFunctionImpl;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.fun.SqlLibrary;
import org.apache.calcite.sql.fun.SqlLibraryOperatorTableFactory;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlNameMatcher;
import org.apache.calcite.sql.validate.SqlNameMatchers;
import org.apache.calcite.sql.validate.SqlUserDefinedFunction;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.jspecify.annotations.Nullable;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PostgresOperatorsTable implements SqlOperatorTable {

  public static final PostgresOperatorsTable INSTANCE = new PostgresOperatorsTable();

  /**
   * Fallback table, consulted only when no custom operator matches a lookup.
   */
  private static final SqlOperatorTable DEFAULT_POSTGRES_OPERATOR_TABLE =
      SqlLibraryOperatorTableFactory.INSTANCE.getOperatorTable(
          EnumSet.of(SqlLibrary.POSTGRESQL, SqlLibrary.STANDARD));
  /**
   * Shared metadata for the zero-argument functions: no operand families or types, parameters
   * named "arg0", "arg1" and so on, and none optional.
   */
  private static final SqlOperandMetadata NO_OPERAND_METADATA =
      OperandTypes.operandMetadata(List.of(), factory -> List.of(), i -> "arg" + i, integer -> false);
  private static final String CURRENT_SCHEMA_NAME = "CURRENT_SCHEMA";
  private static final String CURRENT_DATABASE_NAME = "CURRENT_DATABASE";
  private static final String VERSION_NAME = "VERSION";
  private static final String FORMAT_TYPE_NAME = "FORMAT_TYPE";
  private static final String KEYWORDS_NAME = "pg_get_keywords";
  private static final String PG_SLEEP_NAME = "pg_sleep";

  public static final SqlOperator CURRENT_SCHEMA_OPERATOR =
      new SqlUserDefinedFunction(
          new SqlIdentifier(CURRENT_SCHEMA_NAME, SqlParserPos.ZERO),
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000,
          null,
          NO_OPERAND_METADATA,
          CurrentSchemaFunction.INSTANCE);
  public static final SqlOperator CURRENT_DATABASE_OPERATOR =
      new SqlUserDefinedFunction(
          new SqlIdentifier(CURRENT_DATABASE_NAME, SqlParserPos.ZERO),
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000,
          null,
          NO_OPERAND_METADATA,
          CurrentDatabaseFunction.INSTANCE);
  public static final SqlOperator VERSION_OPERATOR =
      new SqlUserDefinedFunction(
          new SqlIdentifier(VERSION_NAME, SqlParserPos.ZERO),
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000,
          null,
          NO_OPERAND_METADATA,
          VersionFunction.INSTANCE);
  /**
   * FORMAT_TYPE takes two integer operands named "type" and "typemod". The second is declared
   * nullable, so a NULL typemod still validates.
   */
  public static final SqlOperator FORMAT_TYPE_OPERATOR =
      new SqlUserDefinedFunction(
          new SqlIdentifier(FORMAT_TYPE_NAME, SqlParserPos.ZERO),
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000,
          null,
          OperandTypes.operandMetadata(
              List.of(SqlTypeFamily.INTEGER, SqlTypeFamily.INTEGER),
              typeFactory ->
                  List.of(
                      typeFactory.createSqlType(SqlTypeName.INTEGER),
                      typeFactory.createTypeWithNullability(
                          typeFactory.createSqlType(SqlTypeName.INTEGER), true)),
              i -> i == 0 ? "type" : "typemod",
              integer -> false),
          FormatTypeFunction.INSTANCE);
  /**
   * A table function returning a cursor, whose implementation Calcite derives reflectively from
   * the KeywordsFunction class rather than from a singleton.
   */
  public static final SqlOperator KEYWORDS_OPERATOR =
      new SqlUserDefinedTableFunction(
          new SqlIdentifier(KEYWORDS_NAME, SqlParserPos.ZERO),
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.CURSOR,
          null,
          NO_OPERAND_METADATA,
          TableFunctionImpl.create(KeywordsFunction.class));
  /**
   * pg_sleep accepts any numeric operand, declares it as DOUBLE, and has a NULL result type, so it
   * yields no usable value.
   */
  public static final SqlOperator PG_SLEEP_OPERATOR =
      new SqlUserDefinedFunction(
          new SqlIdentifier(PG_SLEEP_NAME, SqlParserPos.ZERO),
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(tf -> tf.createSqlType(SqlTypeName.NULL)),
          null,
          OperandTypes.operandMetadata(
              List.of(SqlTypeFamily.NUMERIC),
              typeFactory ->
                  List.of(typeFactory.createSqlType(SqlTypeName.DOUBLE)),
              i -> "seconds",
              integer -> false),
          PgSleepFunction.INSTANCE);
  public static final SqlOperator CUSTOM_SUM_OPERATOR = CustomSumFunction.INSTANCE;
  public static final SqlOperator CUSTOM_CAST_OPERATOR = AtotiCastFunction.INSTANCE;


  /**
   * Source for getOperatorList only. KEYWORDS_OPERATOR is not in it, so it is resolvable by lookup
   * but not listed.
   */
  private static final Set<SqlOperator> CUSTOM_OPERATORS =
          Set.of(
              CURRENT_SCHEMA_OPERATOR,
              CUSTOM_SUM_OPERATOR,
              CURRENT_DATABASE_OPERATOR,
              VERSION_OPERATOR,
              FORMAT_TYPE_OPERATOR,
              PG_SLEEP_OPERATOR,
              CUSTOM_CAST_OPERATOR);
  /**
   * These match on name regardless of syntax, so they shadow any library operator with the same
   * name in every call form.
   */
  private static final Set<SqlOperator> OPERATORS_MATCHED_BY_NAME_ONLY =
      Set.of(
          CUSTOM_SUM_OPERATOR,
          CUSTOM_CAST_OPERATOR);
  private static final Set<SqlOperator> OPERATORS_FULLY_MATCHED =
      Set.of(
          CURRENT_SCHEMA_OPERATOR,
          CURRENT_DATABASE_OPERATOR,
          VERSION_OPERATOR,
          FORMAT_TYPE_OPERATOR,
          KEYWORDS_OPERATOR,
          PG_SLEEP_OPERATOR);



  /**
   * Adds at most one custom operator, and when one matches, the library table is not consulted at
   * all.
   */
  @Override
  public void lookupOperatorOverloads(
          final SqlIdentifier opName,
          final SqlFunctionCategory category,
          final SqlSyntax syntax,
          final List<SqlOperator> operatorList,
          final SqlNameMatcher nameMatcher) {

    // The nameMatcher parameter is ignored. For example, a null category gives a case-sensitive
    // match, so "Version" would not find VERSION here.
    final SqlNameMatcher matcher;
    if (category != null && category.isFunction()) {
      // functions are case insensitive, everything else shouldn't (A != a).
      matcher = SqlNameMatchers.withCaseSensitive(false);
    } else {
      matcher = SqlNameMatchers.withCaseSensitive(true);
    }
    final var matchedCustomOperator = tryMatchCustomOperator(opName, syntax, matcher);
    if (matchedCustomOperator != null) {
      operatorList.add(matchedCustomOperator);
    } else {
      DEFAULT_POSTGRES_OPERATOR_TABLE.lookupOperatorOverloads(
          opName, category, syntax, operatorList, matcher);
    }
  }

  @Override
  public List<SqlOperator> getOperatorList() {
      // The filter upper-cases only the library name, so custom names written in lower case, such
      // as "pg_sleep", never exclude a library operator.
      final List<SqlOperator> operatorList = new ArrayList<>(CUSTOM_OPERATORS);
      DEFAULT_POSTGRES_OPERATOR_TABLE.getOperatorList().stream()
              .filter(op -> !CUSTOM_OPERATORS.stream().map(SqlOperator::getName).toList().contains(op.getName().toUpperCase())).forEach(operatorList::add);
      return operatorList;
  }

  /**
   * The fully matched set is checked before the name-only set, so a syntax-aware custom operator
   * wins over a name-only one with the same name.
   */
  private static @Nullable SqlOperator tryMatchCustomOperator(
          final SqlIdentifier opName, final SqlSyntax syntax, final SqlNameMatcher nameMatcher) {
    for (final SqlOperator operator : OPERATORS_FULLY_MATCHED) {
      if (isOperatorFullyMatched(opName, syntax, nameMatcher, operator)) {
        return operator;
      }
    }
    for(final SqlOperator operator : OPERATORS_MATCHED_BY_NAME_ONLY) {
      if (isOperatorMatchedByNameOnly(opName, nameMatcher, operator)) {
        return operator;
      }
    }
    return null;
  }


  private static boolean isOperatorFullyMatched(
          final SqlIdentifier opName,
          final SqlSyntax syntax,
          final SqlNameMatcher nameMatcher,
          final SqlOperator toBeMatched) {
    // Only the last identifier segment is compared, so "pg_catalog.version" matches VERSION. The
    // syntax must also be identical, so a function-syntax operator is not returned for a lookup
    // made with another syntax.
    return nameMatcher.matches(opName.names.getLast(), toBeMatched.getName())
            && toBeMatched.getSyntax() == syntax
          && toBeMatched.getSyntax().family == syntax.family;
  }

  private static boolean isOperatorMatchedByNameOnly(
          final SqlIdentifier opName,
          final SqlNameMatcher nameMatcher,
          final SqlOperator toBeMatched) {

    return nameMatcher.matches(opName.names.getLast(), toBeMatched.getName());
  }
}
