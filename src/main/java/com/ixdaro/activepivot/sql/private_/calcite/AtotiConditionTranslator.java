package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.impl.api.experimental.context.filter.QueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import jakarta.annotation.Nullable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.calcite.DataContexts;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexExecutable;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;
import org.apache.calcite.util.TimestampWithTimeZoneString;
import org.apache.commons.lang3.ClassUtils;

/**
 * Translates a calcite condition (e.g. the part between WHERE and GROUP BY) into an atoti cube
 * restriction.
 */
public class AtotiConditionTranslator {

  /** The list of the atoti levels which form the atoti table. */
  private final List<ILevelInfo> atotiRowTypeLevels;

  /** The corresponding pivot. */
  private final IActivePivotVersion pivot;

  private final Function<String, Object> dynamicParameterRetriever;

  /** The root node of the calcite condition. */
  private final RexNode condition;

  /** A function allowing to query the store to execute the subqueries of the condition. */
  private final Function<LogicalPlanWithFieldOrigins, PhysicalPlanWithResult> queryExecutor;

  /**
   * A map which contains functions allowing to build the atoti cube restriction corresponding to a
   * calcite operator.
   */
  private final Map<SqlKind, Function<CubeRestrictionParameters, ICubeRestriction>>
      restrictionBuilders = new EnumMap<>(SqlKind.class);

  /**
   * Constructs an {@link AtotiConditionTranslator}.
   *
   * @param atotiRowTypeLevels The final atoti levels
   * @param pivot The corresponding pivot
   * @param dynamicParameterRetriever A function retrieving the values of the dynamic conditions
   *     (e.g. `WHERE a = ?1`).
   * @param condition The root node of the expression tree of the Calcite condition
   * @param queryExecutor A function allowing to query the store to test conditions (e.g. WHERE
   *     fieldA = (SELECT ...)).
   */
  public AtotiConditionTranslator(
      List<ILevelInfo> atotiRowTypeLevels,
      IActivePivotVersion pivot,
      Function<String, Object> dynamicParameterRetriever,
      RexNode condition,
      Function<LogicalPlanWithFieldOrigins, PhysicalPlanWithResult> queryExecutor) {
    this.atotiRowTypeLevels = atotiRowTypeLevels;
    this.pivot = pivot;
    this.dynamicParameterRetriever = dynamicParameterRetriever;
    this.condition = condition;
    this.queryExecutor = queryExecutor;
    this.initRestrictionBuilders();
  }

  /** Initializes all the {@link #restrictionBuilders} with their corresponding function. */
  private void initRestrictionBuilders() {
    this.restrictionBuilders.put(
        SqlKind.EQUALS, AtotiConditionTranslator::buildEqualRestriction);
    // NOT_EQUALS is the negation of the equal path restriction on the same level and value,
    // except for an empty subquery result, which matches nothing.
    this.restrictionBuilders.put(
        SqlKind.NOT_EQUALS,
        cubeRestrictionParameters ->
            cubeRestrictionParameters.condition() == SubQueryResult.NO_RESULT
                ? ICubeRestriction.falseRestriction()
                : ICubeRestriction.not(
                    AtotiConditionTranslator.buildEqualRestriction(cubeRestrictionParameters)));
    // Ordering comparisons scan every member of the level and keep those for which the predicate
    // holds against the literal; members that are not Comparable are dropped.
    this.restrictionBuilders.put(
        SqlKind.LESS_THAN,
        cubeRestrictionParameters ->
            this.buildComparisonRestriction(cubeRestrictionParameters, (a, b) -> a.compareTo(b) < 0));
    this.restrictionBuilders.put(
        SqlKind.LESS_THAN_OR_EQUAL,
        cubeRestrictionParameters ->
            this.buildComparisonRestriction(
                cubeRestrictionParameters, (a, b) -> a.compareTo(b) <= 0));
    this.restrictionBuilders.put(
        SqlKind.GREATER_THAN,
        cubeRestrictionParameters ->
            this.buildComparisonRestriction(cubeRestrictionParameters, (a, b) -> a.compareTo(b) > 0));
    this.restrictionBuilders.put(
        SqlKind.GREATER_THAN_OR_EQUAL,
        cubeRestrictionParameters ->
            this.buildComparisonRestriction(
                cubeRestrictionParameters, (a, b) -> a.compareTo(b) >= 0));
    // IS NULL on a field is answered with a false restriction, consistent with translateIsNull.
    this.restrictionBuilders.put(SqlKind.IS_NULL, params -> ICubeRestriction.falseRestriction());
    this.restrictionBuilders.put(SqlKind.LIKE, this::buildLikeRestriction);
  }

  /** A record which contains the level and the value needed to make the restriction. */
  public record CubeRestrictionParameters(ILevelInfo level, Object condition) {}

  private static final RexBuilder REX_BUILDER = new RexBuilder(new JavaTypeFactoryImpl());

  private enum SubQueryResult {
    /** Marker meaning that the subquery yielded no result. */
    NO_RESULT;
  }

  /**
   * Translates a Calcite condition (e.g. the part between WHERE and GROUP BY).
   *
   * @return An atoti cube restriction.
   * @throws UnsupportedSqlPartException If a part of the condition cannot be supported by Atoti.
   */
  public IQueryBasedCubeRestriction translate() throws UnsupportedSqlPartException {
    return QueryBasedCubeRestriction.create(this.translateCondition(this.condition));
  }

  /**
   * Translates a calcite condition, potentially nested (e.g. "condition1 AND condition2 OR
   * condition3").
   *
   * @param toTranslate The Calcite condition to translate.
   * @return The equivalent Atoti cube restriction.
   * @throws UnsupportedSqlPartException If a part of the condition cannot be supported by Atoti.
   */
  private ICubeRestriction translateCondition(RexNode toTranslate)
      throws UnsupportedSqlPartException {
    if (toTranslate instanceof RexLiteral toTranslateLiteral
        && toTranslateLiteral.getTypeName() == SqlTypeName.BOOLEAN) {
      return translateConstantCondition(toTranslateLiteral);
    }
    if (toTranslate instanceof RexCall toTranslateCondition) {
      if (toTranslateCondition.isA(SqlKind.NOT)) {
        return this.translateNotCondition(toTranslateCondition);
      } else if (toTranslateCondition.isA(SqlKind.AND)) {
        return this.translateAndConditions(RelOptUtil.conjunctions(toTranslateCondition));
      } else if (toTranslateCondition.isA(SqlKind.OR)) {
        return this.translateOrConditions(RelOptUtil.disjunctions(toTranslateCondition));
      } else if (toTranslate instanceof RexSubQuery subQuery && subQuery.isA(SqlKind.IN)) {
        return this.translateInSubQuery(subQuery);
      } else {
        return this.translateAtomicCondition(toTranslateCondition);
      }
    } else {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED, "Unable to parse the given condition " + toTranslate);
    }
  }

  /**
   * Translates any atomic calcite condition. See {@link
   * AtotiConditionTranslator.AtotiBiOperandConditionTranslator
   * AtotiConditionTranslator.AtotiBiOperandConditionTranslator} for its pecularities.
   *
   * @param condition The condition to translate.
   * @return The equivalent Atoti restriction.
   * @throws UnsupportedSqlPartException If a part of the condition cannot be supported by Atoti.
   */
  private ICubeRestriction translateAtomicCondition(RexCall condition)
      throws UnsupportedSqlPartException {
    if (condition.isA(SqlKind.IS_NULL)) {
      return this.translateIsNull(condition);
    }
    // AND and OR are handled by translateCondition; reaching here with one means the tree was not
    // split into atoms.
    if (condition.getKind().belongsTo(List.of(SqlKind.AND, SqlKind.OR))) {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED, "The condition " + condition + " is not atomic.");
    }
    // Anything other than exactly two operands cannot form a field-versus-literal comparison.
    if (condition.getOperands().size() != 2) {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED,
          "An atomic condition should be bi-operand: it should contain a field and a literal. The given condition has the following operands: "
              + condition.getOperands());
    }
    AtotiBiOperandConditionTranslator biOperandConditionTranslator =
        new AtotiBiOperandConditionTranslator(this);
    return biOperandConditionTranslator.translate(condition);
  }

  /**
   * Translates the conditions contained in a NOT calcite condition.
   *
   * @param notCondition The not condition to translate.
   * @return The equivalent ICubeRestriction.
   * @throws UnsupportedSqlPartException If a part of the condition cannot be supported by Atoti.
   */
  private ICubeRestriction translateNotCondition(RexCall notCondition)
      throws UnsupportedSqlPartException {
    RexNode conditionToNegate = getFirstOperand(notCondition);
    ICubeRestriction conditionToNegateTranslation = this.translateCondition(conditionToNegate);
    return ICubeRestriction.not(conditionToNegateTranslation);
  }

  /**
   * Translates a list of conditions found inside a OR calcite condition.
   *
   * @param orConditions The list of conditions.
   * @return The equivalent ICubeRestriction.
   * @throws UnsupportedSqlPartException If a part of the condition cannot be supported by Atoti.
   */
  private ICubeRestriction translateOrConditions(List<RexNode> orConditions)
      throws UnsupportedSqlPartException {
    List<ICubeRestriction> translatedConditions = new ArrayList<>();
    for (RexNode orCondition : orConditions) {
      // Each disjunct is split into its conjunctions, so OR of ANDs is translated as a whole tree.
      List<RexNode> andConditions = RelOptUtil.conjunctions(orCondition);
      ICubeRestriction andConditionsTranslation = this.translateAndConditions(andConditions);
      translatedConditions.add(andConditionsTranslation);
    }
    return ICubeRestriction.or(translatedConditions);
  }

  /**
   * Translates the conditions contained in a AND calcite condition.
   *
   * @param andConditions The conditions to translate.
   * @return The equivalent ICubeRestriction.
   * @throws UnsupportedSqlPartException If a part of the condition cannot be supported by Atoti.
   */
  private ICubeRestriction translateAndConditions(List<RexNode> andConditions)
      throws UnsupportedSqlPartException {
    List<ICubeRestriction> translatedAndConditions = new ArrayList<>();
    for (RexNode andCondition : andConditions) {
      // Only calls are accepted in a conjunction; bare literals or references in an AND raise an
      // exception.
      if (andCondition instanceof RexCall rexCall) {
        ICubeRestriction filter = this.translateCondition(rexCall);
        translatedAndConditions.add(filter);
      } else {
        throw new UnsupportedOperationException("Unsupported operand " + andCondition);
      }
    }
    return ICubeRestriction.and(translatedAndConditions);
  }

  /**
   * Translates an "IN (subquery)" condition.
   *
   * @param subQuery The subquery.
   * @return An ICubeRestriction volunteering to find records for which the field (e.g.
   *     productName) is equal to the value computed by the subquery (e.g. "Watch"), for each
   *     returned row (e.g. "Necklace").
   * @throws UnsupportedSqlPartException If the condition built from the subquery result cannot be
   *     supported by Atoti.
   */
  private ICubeRestriction translateInSubQuery(RexSubQuery subQuery)
      throws UnsupportedSqlPartException {
    List<List<String>> fieldOrigins = buildFieldOriginsFromSubQuery(subQuery);
    LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins =
        new LogicalPlanWithFieldOrigins(subQuery.rel, fieldOrigins);
    PhysicalPlanWithResult physicalPlanWithResult =
        this.queryExecutor.apply(logicalPlanWithFieldOrigins);
    List<Object[]> subQueryResult = physicalPlanWithResult.result().toList();
    List<RelDataType> subQueryResultTypes =
        physicalPlanWithResult.physicalPlan().getRowType().getFieldList().stream()
            .map(RelDataTypeField::getType)
            .toList();
    // Each result row becomes an AND of equalities between the IN operands and that row's values,
    // and the rows are ORed together. An empty result composes to a false literal, so nothing
    // matches.
    List<RexNode> andCalls = new ArrayList<>();
    for (Object[] subResult : subQueryResult) {
      List<RexNode> subResultConditions = new ArrayList<>();
      for (int i = 0; i < subResult.length; i++) {
        // Column i of the row is paired with operand i, so the subquery must return as many
        // columns as the IN has operands.
        RexLiteral literal = REX_BUILDER.makeLiteral(subResult[i], subQueryResultTypes.get(i));
        subResultConditions.add(
            REX_BUILDER.makeCall(SqlStdOperatorTable.EQUALS, subQuery.getOperands().get(i), literal));
      }
      andCalls.add(RexUtil.composeConjunction(REX_BUILDER, subResultConditions));
    }
    RexNode calciteCondition = RexUtil.composeDisjunction(REX_BUILDER, andCalls);

    // The built condition is translated like any other, so field-to-literal equalities go through
    // the EQUALS builder.
    return this.translateCondition(calciteCondition);
  }

  /**
   * Translates an IS NULL calcite condition.
   *
   * @param isNullCondition The IS NULL condition
   * @return An ICubeRestriction
   * @throws UnsupportedSqlPartException If the operand (e.g. "field" in 'field IS NULL') cannot be
   *     translated.
   */
  private ICubeRestriction translateIsNull(RexCall isNullCondition)
      throws UnsupportedSqlPartException {
    IOperand operand = this.translateOperand(getFirstOperand(isNullCondition));
    // A level member is never null here, so IS NULL on a field matches nothing.
    if (operand instanceof Field) { // This is always going to be false
      return ICubeRestriction.falseRestriction();
    }
    throw new UnsupportedSqlPartException(
        ErrorCode.FEATURE_NOT_SUPPORTED, "Unsupported operand " + operand);
  }

  /**
   * Translates a calcite operand (e.g. "field1" or "2023-06-29").
   *
   * @param operand The operand to translate.
   * @return An operand, either a literal or a field.
   * @throws UnsupportedSqlPartException If the operand cannot be translated by Atoti.
   */
  private IOperand translateOperand(RexNode operand) throws UnsupportedSqlPartException {
    if (operand instanceof RexLiteral literal) {
      return new Literal(literal);
    } else if (operand instanceof RexInputRef inputRef) {
      // The input reference index addresses the atoti levels in row-type order, so that list must
      // line up with the columns of the condition's input.
      return new Field(this.atotiRowTypeLevels.get(inputRef.getIndex()));
    } else if (operand instanceof RexDynamicParam dynamicParam) { // e.g. `?2`
      return new Literal(convertDynamicParamToLiteral(dynamicParam));
    } else if (operand instanceof RexSubQuery subQuery) {
      return new Literal(this.executeScalarSubQuery(subQuery));
    } else if (operand.isA(SqlKind.CAST)
        && getFirstOperand((RexCall) operand) instanceof RexInputRef castInputRef) {
      return new Field(this.atotiRowTypeLevels.get(castInputRef.getIndex()));
    } else if (operand.isA(SqlKind.CAST)
        && getFirstOperand((RexCall) operand) instanceof RexDynamicParam castDynamicParam) {
      // A cast around a dynamic parameter is rebuilt as a cast around its value literal and
      // translated again, which ends up evaluated by Calcite.
      return this.translateOperand(
          REX_BUILDER.makeCast(operand.getType(), convertDynamicParamToLiteral(castDynamicParam)));
    } else if (operand instanceof RexCall call && RexUtil.containsInputRef(operand)) {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED,
          "The condition operand "
              + call.getOperator()
              + " applied on a field is not supported by Atoti.");
    }
    // If the operand does not fit into any of the previous categories,
    // we evaluate it with Calcite.
    try {
      return new Literal(this.evaluateRexNodeWithCalcite(operand));
    } catch (RuntimeException e) {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED,
          "The condition operand " + operand + " is not supported by Atoti.");
    }
  }

  /**
   * Converts a dynamic parameter to a Calcite literal.
   *
   * @param dynamicParam The dynamic parameter to convert.
   * @return A Calcite literal.
   */
  private RexLiteral convertDynamicParamToLiteral(RexDynamicParam dynamicParam) {
    Object dynamicValue = this.dynamicParameterRetriever.apply(dynamicParam.getName());

    if (dynamicValue instanceof LocalDate localDate) {
      // Temporal parameter values are turned into Calcite date and time literals explicitly; other
      // values rely on the declared parameter type.
      return REX_BUILDER.makeDateLiteral(DateString.fromDaysSinceEpoch((int) localDate.toEpochDay()));
    } else if (dynamicValue instanceof LocalTime localTime) {
      return REX_BUILDER.makeTimeLiteral(
          TimeString.fromMillisOfDay((int) (localTime.toNanoOfDay() / 1_000_000)), 0);
    } else if (dynamicValue instanceof LocalDateTime localDateTime) {
      return REX_BUILDER.makeTimestampLiteral(buildTimestampString(localDateTime), 0);
    } else if (dynamicValue instanceof ZonedDateTime zonedDateTime) {
      TimestampWithTimeZoneString ts =
          new TimestampWithTimeZoneString(
              buildTimestampString(zonedDateTime.toLocalDateTime()),
              TimeZone.getTimeZone(zonedDateTime.getZone()));
      return REX_BUILDER.makeTimestampTzLiteral(ts, 0);
    }

    return REX_BUILDER.makeLiteral(dynamicValue, dynamicParam.getType());
  }

  /**
   * Builds a TimestampString from a LocalDateTime.
   *
   * @param localDateTime The date to build
   * @return A TimestampString.
   */
  private TimestampString buildTimestampString(LocalDateTime localDateTime) {
    TimestampString ts =
        new TimestampString(
            localDateTime.getYear(),
            localDateTime.getMonthValue(),
            localDateTime.getDayOfMonth(),
            localDateTime.getHour(),
            localDateTime.getMinute(),
            localDateTime.getSecond());
    // Nanoseconds are set separately because the constructor takes whole seconds only.
    return ts.withNanos(localDateTime.getNano());
  }

  /**
   * Evaluates a RexNode with Calcite.
   *
   * @param node The RexNode to evaluate.
   * @return A calcite literal holding the evaluated value of the constant expression (e.g. REX
   *     CALL (CAST) '2023-06-13' AS DATE).
   * @throws UnsupportedSqlPartException If a nested part of the node cannot be evaluated.
   */
  private RexLiteral evaluateRexNodeWithCalcite(RexNode node) throws UnsupportedSqlPartException {
    RelDataTypeFactoryImpl relDataTypeFactory = new JavaTypeFactoryImpl();
    RelDataType nodeRelDataType = relDataTypeFactory.builder().add("literal", node.getType()).build();

    // String-to-date casts are first reformatted into a layout Calcite can parse; when no
    // reformatting applies the node is evaluated as is.
    RexNode dateAndTimeNode = this.convertDateAndTimeToCalciteFormat(node, relDataTypeFactory);
    RexNode nodeToEvaluate = (dateAndTimeNode == null) ? node : dateAndTimeNode;
    RexExecutable conditionExecutable =
        RexExecutorImpl.getExecutable(REX_BUILDER, List.of(nodeToEvaluate), nodeRelDataType);
    conditionExecutable.setDataContext(DataContexts.EMPTY);
    // The executable yields one value per expression; only one expression was passed, so index 0
    // is its result.
    Object literalValue = Objects.requireNonNull(conditionExecutable.execute())[0];
    return REX_BUILDER.makeLiteral(literalValue, nodeToEvaluate.getType());
  }

  /**
   * If the given RexNode is a cast between a string literal and a time/date-related type,
   * calculates the formatted date or time.
   *
   * @param node The RexNode to convert.
   *     <p>Example: if representing {@code CAST('2023-01-01' AS TIMESTAMP)}, outputs the
   *     corresponding {@code VARCHAR} literal: '2023-01-01 00:00:00'. Else, outputs null.
   * @param relDataTypeFactory The relDataTypeFactory used to create the new type of the RexNode.
   * @return A RexNode with a corrected type (e.g. VARCHAR) and a correct format, or null.
   */
  @Nullable
  private RexNode convertDateAndTimeToCalciteFormat(
      RexNode node, RelDataTypeFactoryImpl relDataTypeFactory) throws UnsupportedSqlPartException {
    if (node instanceof RexCall call && call.isA(SqlKind.CAST)) {
      SqlTypeName sqlType = call.getType().getSqlTypeName();

      RexNode innerOperand = getFirstOperand(call);
      // Sometimes, Calcite does nested casts.
      // e.g. CAST(CAST('2014-02-03' as TIME) as DATETIME)
      RexNode singleCastOperand =
          innerOperand.isA(SqlKind.CAST) ? this.evaluateRexNodeWithCalcite(innerOperand) : innerOperand;
      String toFormat =
          ((RexLiteral) singleCastOperand).computeDigest(RexDigestIncludeType.NO_TYPE);

      if (CalciteDateAndTimeFormatter.SUPPORTED_TYPES.contains(sqlType)) {
        try {
          return REX_BUILDER.makeCast(
              node.getType().getSqlTypeName() == SqlTypeName.TIMESTAMP_TZ
                  ? relDataTypeFactory.createSqlType(SqlTypeName.VARCHAR)
                  : node.getType(),
              REX_BUILDER.makeLiteral(
                  CalciteDateAndTimeFormatter.format(toFormat, sqlType),
                  relDataTypeFactory.createSqlType(SqlTypeName.VARCHAR)));
        } catch (RuntimeException e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Converts a LIKE pattern to a regex pattern, suitable for {@link Pattern}.
   *
   * @param likePattern The LIKE pattern to convert (e.g. "]H%%]%_")
   * @return The corresponding regex (e.g. {@code ^\]H.*.*\].*.$})
   */
  public static String translateLikeToRegex(String likePattern) {
    StringBuilder regex = new StringBuilder();
    // Anchors make the regex match the whole member string, as LIKE does, rather than a substring.
    regex.append("^");

    boolean escapeNextCharacter = false;

    for (int i = 0; i < likePattern.length(); ) {
      char c = likePattern.charAt(i);
      switch (c) {
        case '%' -> regex.append(".*");
        case '_' -> regex.append(".");
        case '\\' -> {
          if (i + 1 < likePattern.length()) {
            escapeNextCharacter = true;
            regex.append("\\").append(likePattern.charAt(i + 1));
          }
        }
        default -> {
          // Regex metacharacters other than the LIKE wildcards are escaped so that, for example,
          // "a.b" matches only a literal dot. Example: "]H%%]%_" becomes "^\]H.*.*\].*.$".
          if ("\\.[]{}()*+?^$|".indexOf(c) != -1) {
            regex.append("\\");
          }
          regex.append(c);
        }
      }
      // A backslash consumes two input characters: the escaped one is copied verbatim after a
      // regex backslash, so "\%" becomes "\%" and matches a literal percent. A trailing lone
      // backslash emits nothing and is dropped.
      i = escapeNextCharacter ? i + 2 : i + 1;
      escapeNextCharacter = false;
    }

    regex.append("$");
    return regex.toString();
  }

  /**
   * Executes a RexSubQuery and turns it into a Calcite literal.
   *
   * @param subQuery The subquery to execute.
   * @return A Calcite literal holding the subquery result. E.g. "value" if the result of the
   *     subquery was VALUES 'value'.
   * @throws UnsupportedSqlPartException If more than one row was returned by the subquery.
   */
  private RexLiteral executeScalarSubQuery(RexSubQuery subQuery) throws UnsupportedSqlPartException {
    List<List<String>> fieldOrigins = buildFieldOriginsFromSubQuery(subQuery);
    LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins =
        new LogicalPlanWithFieldOrigins(subQuery.rel, fieldOrigins);
    PhysicalPlanWithResult subQueryResult = this.queryExecutor.apply(logicalPlanWithFieldOrigins);
    List<Object[]> values = subQueryResult.result().toList();
    // A scalar subquery must yield at most one row; zero rows is allowed and handled below.
    if (values.size() > 1) {
      throw new UnsupportedSqlPartException(
          ErrorCode.INTERNAL_ERROR,
          "More than one row returned by a subquery used as an expression.");
    }
    // An empty subquery result is represented by the NO_RESULT marker, carried as a SYMBOL
    // literal; every restriction builder maps it to a restriction matching nothing. Only the first
    // column of the single row is used.
    Object value = values.isEmpty() ? SubQueryResult.NO_RESULT : values.get(0)[0];
    return REX_BUILDER.makeLiteral(
        value,
        value == SubQueryResult.NO_RESULT
            ? REX_BUILDER.getTypeFactory().createSqlType(SqlTypeName.SYMBOL)
            : subQuery.getType());
  }

  /**
   * Translates a Boolean literal condition.
   *
   * @param constantCondition The Boolean literal.
   * @return True if the literal is true, false otherwise.
   */
  private static ICubeRestriction translateConstantCondition(RexLiteral constantCondition) {
    return Boolean.TRUE.equals(constantCondition.getValueAs(Boolean.class))
        ? ICubeRestriction.trueRestriction()
        : ICubeRestriction.falseRestriction();
  }

  /**
   * Translates an atomic condition made of two operands (e.g. "field = 'value'"). A condition on
   * two fields is not supported, and a condition between two literals is evaluated by Calcite.
   */
  @RequiredArgsConstructor
  private class AtotiBiOperandConditionTranslator {

    private final AtotiConditionTranslator outerConditionTranslator;

    private ICubeRestriction translate(RexCall biOperandCondition)
        throws UnsupportedSqlPartException {
      IOperand leftOperand = translateOperand(getFirstOperand(biOperandCondition));
      IOperand rightOperand = translateOperand(biOperandCondition.getOperands().get(1));
      if (leftOperand instanceof Field leftField) {
        if (rightOperand instanceof Field rightField) {
          throw new UnsupportedSqlPartException(
              ErrorCode.FEATURE_NOT_SUPPORTED,
              "Multi-fields atomic conditions are not supported by Atoti. There is an atomic condition on fields "
                  + leftField.levelInfo()
                  + " and "
                  + rightField.levelInfo()
                  + ". ");
        }
        if (rightOperand instanceof Literal rightLiteral) {
          return this.translateBiOperandPredicateCondition(
              biOperandCondition.getKind(), leftField, rightLiteral);
        }
      } else if (leftOperand instanceof Literal leftLiteral) {
        if (rightOperand instanceof Field rightField) {
          // The field is on the right side, so the comparison is mirrored
          return this.translateBiOperandPredicateCondition(
              biOperandCondition.getKind().reverse(), rightField, leftLiteral);
        }
        if (rightOperand instanceof Literal) {
          // Two literals form a constant expression; Calcite evaluates it to a Boolean which then
          // becomes a true or false restriction.
          RexLiteral evaluatedConstant = evaluateRexNodeWithCalcite(biOperandCondition);
          return translateConstantCondition(evaluatedConstant);
        }
      }
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED, "The bi-operand condition could not be translated.");
    }

    private ICubeRestriction translateBiOperandPredicateCondition(
        SqlKind conditionKind, Field field, Literal literal) throws UnsupportedSqlPartException {
      // Kinds with no builder, for example BETWEEN-like or unknown operators, are reported as
      // unsupported.
      if (!this.outerConditionTranslator.restrictionBuilders.containsKey(conditionKind)) {
        throw new UnsupportedSqlPartException(
            ErrorCode.FEATURE_NOT_SUPPORTED, conditionKind + " condition is not supported.");
      }
      Object constant =
          this.convertLiteralToProperType(literal.rexLiteral(), field.levelInfo(), conditionKind);
      CubeRestrictionParameters restrictionParameters =
          new CubeRestrictionParameters(field.levelInfo(), constant);
      return this.outerConditionTranslator
          .restrictionBuilders
          .get(conditionKind)
          .apply(restrictionParameters);
    }

    private Object convertLiteralToProperType(
        RexLiteral literal, ILevelInfo levelInfo, SqlKind sqlKind) {
      // The NO_RESULT marker is passed through untouched so the builders can recognise it by
      // identity instead of failing a type conversion.
      if (literal.getValue2() == SubQueryResult.NO_RESULT) {
        return SubQueryResult.NO_RESULT;
      }
      // LIKE patterns are always matched as strings
      Class<?> atotiType =
          sqlKind == SqlKind.LIKE
              ? String.class
              : ClassUtils.primitiveToWrapper(levelInfo.getDataType().getDataClass());
      return RexLiteralToAtotiLiteral.translate(literal, atotiType);
    }
  }

  /**
   * Determines whether a calcite node is either a pre-computed field (e.g. a field already
   * calculated inside the Atoti datastore) or a literal (e.g. 'value' or 1).
   */
  private sealed interface IOperand {}

  /**
   * A calcite field made of an atoti level. The atoti level can have been calculated from the
   * datastore.
   */
  private record Field(ILevelInfo levelInfo) implements IOperand {}

  /** A calcite literal (e.g. "value" or 1). */
  private record Literal(RexLiteral rexLiteral) implements IOperand {}

  /**
   * Retrieves the first operand of a RexCall. Example : <code>CAST(CAST('2023-01-01' AS TIME) AS
   * TIMESTAMP(0))</code> becomes <code>CAST('2023-01-01' AS TIME)</code>. In some cases, this node
   * can represent an input field.
   *
   * @param call The node to retrieve the operand from.
   * @return The first operand of the call.
   */
  private static RexNode getFirstOperand(RexCall call) {
    return call.getOperands().get(0);
  }

  /**
   * Retrieves all the members of a level.
   *
   * @param level The level to retrieve the members from.
   * @return A stream of the level members.
   */
  private Stream<Object> retrieveLevelMembers(ILevelInfo level) {
    // The hierarchy is looked up by its ordinal in the pivot's hierarchy list and assumed to be an
    // axis hierarchy.
    IAxisHierarchy hierarchy =
        (IAxisHierarchy) this.pivot.getHierarchies().get(level.getHierarchyInfo().getOrdinal());
    Iterator<? extends IAxisMember> iterator = hierarchy.membersIterator(level.getOrdinal());
    return StreamUtil.toStream(iterator).map(IAxisMember::getDiscriminator);
  }

  /**
   * Creates a restriction on the path corresponding to the given level and value.
   *
   * @param parameters The cube restriction parameters.
   * @return The cube restriction on the path.
   */
  public static ICubeRestriction buildEqualRestriction(CubeRestrictionParameters parameters) {
    return buildPathRestriction(parameters.level(), parameters.condition());
  }

  /**
   * Finds all the path matching the LIKE pattern. Returns the path restriction corresponding to
   * the corresponding path. Implements the LIKE operator for calcite conditions.
   *
   * @param parameters The cube restriction parameters.
   * @return The path restriction.
   */
  private ICubeRestriction buildLikeRestriction(CubeRestrictionParameters parameters) {
    if (parameters.condition() == SubQueryResult.NO_RESULT) {
      return ICubeRestriction.falseRestriction();
    }
    String regexString = translateLikeToRegex((String) parameters.condition());
    Pattern regexPattern = Pattern.compile(regexString);
    Stream<Object> levelMembers = this.retrieveLevelMembers(parameters.level());
    List<Object> filteredMembers =
        levelMembers
            .filter(member -> regexPattern.matcher(member.toString()).matches())
            .toList();
    return buildPathRestriction(parameters.level(), filteredMembers);
  }

  /**
   * Finds all the paths matching the comparison with the given level, comparator and value.
   *
   * @param parameters The cube restriction parameters
   * @param comparator The comparator (e.g. "less than")
   * @return The restriction on the filtered members
   */
  @SuppressWarnings("unchecked")
  private ICubeRestriction buildComparisonRestriction(
      CubeRestrictionParameters parameters,
      BiPredicate<Comparable<Object>, Comparable<Object>> comparator) {
    if (parameters.condition() == SubQueryResult.NO_RESULT) {
      return ICubeRestriction.falseRestriction();
    }
    if (parameters.condition() instanceof Comparable<?> rawToCompare) {
      Comparable<Object> toCompare = castToComparableObject(rawToCompare);
      Stream<Object> levelMembers = this.retrieveLevelMembers(parameters.level());

      List<Object> filteredMembers =
          levelMembers
              .filter(
                  member ->
                      member instanceof Comparable<?> comparableMember
                          && comparator.test(castToComparableObject(comparableMember), toCompare))
              .toList();

      return buildPathRestriction(parameters.level(), filteredMembers);
    }
    throw new IllegalArgumentException(
        "It is impossible to make a comparison on the level " + parameters.level().getName());
  }

  /**
   * Casts a comparable to a comparable of type Object (e.g. Comparable to Comparable of Object).
   *
   * @param value The value to cast
   * @return The cast value
   */
  @SuppressWarnings("unchecked")
  private static Comparable<Object> castToComparableObject(Comparable<?> value) {
    return (Comparable<Object>) value;
  }

  /**
   * Builds an {@link ICubeRestriction} for a path. If the value is {@link
   * SubQueryResult#NO_RESULT}, the subquery returned no record, so the restriction matches
   * nothing.
   *
   * @param levelInfo The corresponding level.
   * @param value The value filtered by the given level.
   * @return The cube restriction.
   */
  private static ICubeRestriction buildPathRestriction(ILevelInfo levelInfo, Object value) {
    if (value == SubQueryResult.NO_RESULT) {
      return ICubeRestriction.falseRestriction();
    }
    HierarchyIdentifier hierarchy = levelInfo.getIdentifier().getHierarchy();
    int ordinal = levelInfo.getOrdinal();
    // The path has the level's ordinal plus one slots; only the slot at that ordinal is filled,
    // leaving the upper levels null. The value may be a single member or a list of members.
    Object[] memberPath = new Object[ordinal + 1];
    memberPath[ordinal] = value;
    return ICubeRestriction.inPath(hierarchy, memberPath);
  }

  /**
   * Builds the list of the origins of each field in a RexSubQuery.
   *
   * @param subQuery The subquery to retrieve information from.
   * @return The list of the columns origins (e.g. ('DATABASE_SALES', 'PRODUCTS', 'PRODUCT_NAME')).
   *     Returns null for a column when its origin is undetermined.
   */
  private static List<List<String>> buildFieldOriginsFromSubQuery(RexSubQuery subQuery) {
    RelNode logicalPlan = subQuery.rel;
    return IntStream.range(0, logicalPlan.getRowType().getFieldCount())
        .mapToObj(i -> RelMetadataQuery.instance().getColumnOrigin(logicalPlan, i))
        .map(
            colOrigin -> {
              // Derived or unknown columns get a null origin rather than failing.
              if (colOrigin == null || colOrigin.isDerived()) {
                return null;
              }
              RelOptTable originTable = colOrigin.getOriginTable();
              // Origin is the table's qualified name followed by the column name, copied so the
              // table's list is not modified.
              List<String> fieldOrigin = new ArrayList<>(originTable.getQualifiedName());
              fieldOrigin.add(
                  originTable.getRowType().getFieldNames().get(colOrigin.getOriginColumnOrdinal()));
              return fieldOrigin;
            })
        .toList();
  }
}
