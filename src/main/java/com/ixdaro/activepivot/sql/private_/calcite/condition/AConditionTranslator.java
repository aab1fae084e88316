package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.activepivot.sql.private_.calcite.RexLiteralToAtotiLiteral;
import com.ixdaro.activepivot.sql.private_.calcite.SqlLevelTypes;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Extracts the slicing coordinates and builds predicates from a relational expression.
 *
 * @param <TargetFilterT> The class on which the predicates relies
 * @param <ParametersT> A POJO containing the information as to which type of filters should be built
 */
public abstract class AConditionTranslator<TargetFilterT, ParametersT> {

  /**
   * Intermediary structure to build the filter after having visited the whole expression. Especially
   * useful when the condition is composed of more than one operation. For example, <code>
   * fruits = 'apple' AND price &lt 3</code> will have the coordinate <code>[Fruit->apple]</code>,
   * and the predicate <code>[PriceLevel &lt 3]</code>.
   */
  protected final HashMap<LevelIdentifier, Object> slicingCoordinates = new HashMap<>();

  protected final ConditionTranslationContext context;

  protected static final RexBuilder REX_BUILDER = new RexBuilder(new JavaTypeFactoryImpl());
  private static final RexSimplify REX_SIMPLIFY =
      new RexSimplify(REX_BUILDER, RelOptPredicateList.EMPTY, RexUtil.EXECUTOR);

  private static final Set<SqlKind> TEXT_COMPARISONS =
      EnumSet.of(
          SqlKind.EQUALS,
          SqlKind.NOT_EQUALS,
          SqlKind.LESS_THAN,
          SqlKind.LESS_THAN_OR_EQUAL,
          SqlKind.GREATER_THAN,
          SqlKind.GREATER_THAN_OR_EQUAL);

  protected sealed interface IOperand {}

  protected record Literal(RexLiteral rexLiteral) implements IOperand {}

  protected record Field(ILevelInfo levelInfo) implements IOperand {}

  protected record FieldComparison(Field field, Literal value) implements IOperand {}

  protected AConditionTranslator(ConditionTranslationContext context) {
    this.context = context;
  }

  /**
   * Simplifies the condition and expands all invocation of {@link SqlKind#SEARCH} into a tree of
   * {@link SqlKind#OR} and {@link SqlKind#AND}.
   */
  static RexNode simplifyCondition(RexNode condition) {
    // Simplifying first folds constant parts and can merge comparisons into SEARCH ranges. The
    // expansion that follows restores the plain comparisons that the rest of the translator
    // recognises.
    final RexNode simplified = REX_SIMPLIFY.simplify(condition);
    // The simplification may produce SEARCH calls: expand them back into plain conditions.
    return RexUtil.expandSearch(REX_BUILDER, null, simplified);
  }

  /** Converts the condition into a list of conditions separated by logical OR. */
  static List<RexNode> toDnfDisjunctions(RexNode condition) {
    // A DNF conversion can grow exponentially: (a OR b) AND (c OR d) becomes four disjuncts.
    return RelOptUtil.disjunctions(RexUtil.toDnf(REX_BUILDER, condition));
  }

  public abstract List<ConditionTranslation<TargetFilterT>> translate(RexNode node)
      throws UnsupportedSqlPartException;

  /**
   * Builds a {@link ConditionTranslation} from each logical branch of a cross-hierarchy disjunction
   * (one branch per entry in {@code branches}).
   *
   * <p>The {@link #slicingCoordinates} field is reset before each branch is processed: its final
   * value is copied into the body of the corresponding {@link ConditionTranslation}, so the caller
   * can split a disjunction like {@code (A AND B) OR (C AND D)} into independent predicate/slicing
   * coordinate pairs.
   */
  protected final List<ConditionTranslation<TargetFilterT>> buildCrossHierarchyOrTranslations(
      List<RexNode> branches) throws UnsupportedSqlPartException {
    final List<ConditionTranslation<TargetFilterT>> results = new ArrayList<>(branches.size());
    for (RexNode branch : branches) {
      // The coordinates are shared instance state, so they must be cleared before each branch.
      // Without the clear, coordinates from earlier branches would leak into later ones. The copy
      // is taken after translation because translateCondition fills the map as a side effect.
      slicingCoordinates.clear();
      TargetFilterT translated = translateCondition(branch);
      // Map.copyOf freezes the branch's coordinates, so the clear on the next iteration does not
      // empty a result already returned.
      results.add(new ConditionTranslation<>(translated, Map.copyOf(slicingCoordinates)));
    }
    return results;
  }

  /**
   * Builds a map from each hierarchy identifier that appears in one of the conjuncts of {@code
   * branch} (identified via {@link RelOptUtil#conjunctions}) to the set of RexNode atoms that
   * reference a level from that hierarchy.
   */
  protected final Map<HierarchyIdentifier, Set<RexNode>> buildBranchHierarchyMap(RexNode branch) {
    final Map<HierarchyIdentifier, Set<RexNode>> map = new HashMap<>();
    for (RexNode conjunct : RelOptUtil.conjunctions(branch)) {
      // Only the first input reference found in each conjunct decides its hierarchy. A conjunct
      // with no field, or one that is an IS NULL call, is left out of the map.
      findInputRefInAtomicNode(conjunct)
          .map(inputRef -> context.getCurrentLevels().get(inputRef.getIndex()))
          .ifPresent(
              level ->
                  map.computeIfAbsent(level.getIdentifier().getHierarchy(), hi -> new HashSet<>())
                      .add(conjunct));
    }
    return map;
  }

  /**
   * Returns {@code true} if any branch in {@code branchMaps} contributes a different set of atoms
   * for {@code hierarchy} than the first branch.
   *
   * <p>Branches where {@code hierarchy} is completely absent are treated as contributing an empty
   * set, which differs from any non-empty set of the first branch.
   */
  protected final boolean variesAcrossBranches(
      HierarchyIdentifier hierarchy, List<Map<HierarchyIdentifier, Set<RexNode>>> branchMaps) {
    // The caller must pass at least one branch map; getFirst throws on an empty list. The first
    // branch also matches itself, so only the other branches can yield true.
    final Set<RexNode> baseline = branchMaps.getFirst().getOrDefault(hierarchy, Set.of());
    return branchMaps.stream()
        .anyMatch(m -> !m.getOrDefault(hierarchy, Set.of()).equals(baseline));
  }

  /**
   * Traverses an atomic condition and returns the {@link RexInputRef} to the table field it
   * references, if any.
   *
   * <p><strong>IS NULL guard:</strong> if the node is a {@link SqlKind#IS_NULL} call, returns empty
   * rather than descending further.
   */
  protected static Optional<RexInputRef> findInputRefInAtomicNode(RexNode node) {
    if (node instanceof RexInputRef inputRef) {
      return Optional.of(inputRef);
    }
    if (node instanceof RexCall call) {
      // The search stops at IS NULL, so a field that is only tested for null does not tie its
      // conjunct to a hierarchy.
      if (call.getKind() == SqlKind.IS_NULL) {
        return Optional.empty();
      }
      // A depth-first search over the operands returns the first field reached, so for an atom
      // that mentions several fields only the leftmost one counts.
      return call.getOperands().stream()
          .flatMap(op -> findInputRefInAtomicNode(op).stream())
          .findFirst();
    }
    return Optional.empty();
  }

  /**
   * Translates a condition from a RexNode to a target filter. For example: {@code x = 3}, {@code
   * LIKE(field, "foo")}. This method is called recursively to build the predicate.
   *
   * @param toTranslate The condition to translate.
   * @return The translated condition.
   * @throws UnsupportedSqlPartException If the condition cannot be translated.
   */
  protected TargetFilterT translateCondition(RexNode toTranslate)
      throws UnsupportedSqlPartException {
    // Only boolean literals count as constant conditions. Other literals fall through to the final
    // error.
    if (toTranslate instanceof RexLiteral toTranslateLiteral
        && toTranslateLiteral.getTypeName() == SqlTypeName.BOOLEAN) {
      return translateConstantCondition(toTranslateLiteral);
    } else if (toTranslate instanceof RexCall toTranslateCondition) {
      if (toTranslateCondition.isA(SqlKind.NOT)) {
        return translateNotCondition(toTranslateCondition);
      } else if (toTranslateCondition.isA(SqlKind.AND)) {
        return translateAndConditions(RelOptUtil.conjunctions(toTranslateCondition));
      } else if (toTranslateCondition.isA(SqlKind.OR)) {
        return translateOrConditions(RelOptUtil.disjunctions(toTranslateCondition));
      } else if (toTranslate instanceof RexSubQuery subQuery && subQuery.isA(SqlKind.IN)) {
        return translateCondition(context.getSubQueryEvaluator().translateInSubQuery(subQuery));
      } else {
        var parameters = translateAtomicCondition(toTranslateCondition);
        return buildFilterFromParameters(parameters);
      }
    } else if (toTranslate instanceof RexInputRef inputRef
        && inputRef.getType().getSqlTypeName() == SqlTypeName.BOOLEAN) {
      var booleanCondition =
          REX_BUILDER.makeCall(
              SqlStdOperatorTable.EQUALS,
              inputRef,
              REX_BUILDER.makeLiteral(Boolean.TRUE, inputRef.getType(), false));
      return translateCondition(booleanCondition);
    } else {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED, "Unable to parse the given condition " + toTranslate);
    }
  }

  protected ParametersT translateAtomicCondition(RexCall condition)
      throws UnsupportedSqlPartException {
    if (condition.isA(SqlKind.IS_NULL)) {
      return translateIsNull(condition);
    } else if (condition.isA(SqlKind.NOT)) {
      ParametersT innerCondition =
          translateBiOperandCondition((RexCall) condition.getOperands().getFirst());
      return complementAtomicTranslation(innerCondition);
    } else if (condition.getOperands().size() == 2) {
      return translateBiOperandCondition(condition);
    } else {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED,
          "An atomic condition should be bi-operand: it should contain a field and a literal."
              + " The given condition has the following operands: "
              + condition.getOperands());
    }
  }

  protected ParametersT translateIsNull(RexCall condition) throws UnsupportedSqlPartException {
    IOperand operand = translateOperand(condition.getOperands().getFirst());
    // IS NULL on a field always maps to the false filter, because level members here are treated
    // as never null.
    if (operand instanceof Field) {
      return getFalseConditionFilterParameters();
    } else {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED, "Unsupported operand " + operand);
    }
  }

  protected ParametersT translateIsInString(RexCall condition) throws UnsupportedSqlPartException {
    assert condition.getOperands().size() == 2;
    assert condition.getOperands().getFirst().isA(SqlKind.POSITION);
    IOperand leftOp = translateOperand(condition.getOperands().getFirst());
    IOperand rightOp = translateOperand(condition.getOperands().getLast());
    // The POSITION call carries the substring as its first operand and the field as its last. The
    // literal on the other side is the position value that the comparison kind is checked against.
    if (leftOp instanceof FieldComparison(
            Field field, Literal(RexLiteral subStringLiteral)) // substring
        && rightOp instanceof Literal(RexLiteral rexLiteral)) {
      final String conditionValue =
          SqlPatternUtils.translatePositionToRegex(
              subStringLiteral, condition.getKind(), rexLiteral);
      // The slicing coordinates are updated before the parameters are built, mirroring the order
      // used for ordinary predicates.
      updateSlicingCoordinatesForCondition(
          SqlKind.POSITION, field.levelInfo(), conditionValue); // It's like a like(...)
      return buildFilterParametersFromBiOperandPredicateCondition(
          SqlKind.POSITION, // It's like a LIKE(...)
          field.levelInfo(),
          conditionValue);
    } else {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED, "Unsupported operand " + condition);
    }
  }

  protected abstract TargetFilterT translateNotCondition(RexCall condition)
      throws UnsupportedSqlPartException;

  protected abstract TargetFilterT translateOrConditions(List<RexNode> conditions)
      throws UnsupportedSqlPartException;

  protected abstract TargetFilterT translateAndConditions(List<RexNode> conditions)
      throws UnsupportedSqlPartException;

  protected abstract TargetFilterT translateConstantCondition(RexLiteral condition);

  abstract ParametersT complementAtomicTranslation(ParametersT parameters);

  abstract TargetFilterT buildFilterFromParameters(ParametersT parameters);

  protected abstract boolean isConditionKindSupported(SqlKind conditionKind);

  abstract ParametersT buildFilterParametersFromBiOperandPredicateCondition(
      SqlKind conditionKind, ILevelInfo levelInfo, Object value);

  abstract ParametersT buildFilterParametersFromMembers(
      ILevelInfo levelInfo, List<Object> members);

  abstract ParametersT getTrueConditionFilterParameters();

  abstract ParametersT getFalseConditionFilterParameters();

  /**
   * Translates a RexNode to an IOperand object.
   *
   * @param operand The operand to translate.
   * @return The built operand.
   * @throws UnsupportedSqlPartException If the operand cannot be translated.
   */
  protected IOperand translateOperand(RexNode operand) throws UnsupportedSqlPartException {
    if (operand instanceof RexLiteral literal) {
      return new Literal(literal);
    } else if (operand instanceof RexInputRef inputRef) {
      // Input-reference indexes are resolved against the current levels of the context, so the
      // index must be within that list.
      return new Field(context.getCurrentLevels().get(inputRef.getIndex()));
    } else if (operand instanceof RexDynamicParam dynamicParam) {
      return new Literal(convertDynamicParamToLiteral(dynamicParam));
    } else if (operand instanceof RexSubQuery subQuery) {
      return new Literal(context.getSubQueryEvaluator().executeScalarSubQuery(subQuery));
    } else if (operand.isA(SqlKind.CAST)
        && ((RexCall) operand).getOperands().getFirst() instanceof RexInputRef inputRef) {
      return new Field(context.getCurrentLevels().get(inputRef.getIndex()));
    } else if (operand.isA(SqlKind.CAST)
        && ((RexCall) operand).getOperands().getFirst() instanceof RexDynamicParam dynamicParam) {
      // A cast over a dynamic parameter is rebuilt around the bound literal and translated again,
      // so it ends in the constant-evaluation branch.
      return translateOperand(
          REX_BUILDER.makeCast(operand.getType(), convertDynamicParamToLiteral(dynamicParam)));
    } else if (operand.isA(SqlKind.POSITION)
        && ((RexCall) operand).getOperands().getLast() instanceof RexInputRef inputRef) {
      final Field field = new Field(context.getCurrentLevels().get(inputRef.getIndex()));
      final Literal value = new Literal((RexLiteral) ((RexCall) operand).getOperands().getFirst());
      return new FieldComparison(field, value);
    } else if (operand instanceof RexCall call && RexUtil.containsInputRef(operand)) {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED,
          "The condition operand "
              + call.getOperator()
              + " applied on a field is not supported.");
    } else {
      // Whatever remains is assumed to be a constant expression. Any runtime failure during
      // evaluation is reported as an unsupported operand.
      try {
        // Here we try to evaluate it, basically assuming it may be a constant expression.
        return new Literal(CalciteExpressionEvaluator.evaluateRexNodeWithCalcite(operand));
      } catch (RuntimeException e) {
        throw new UnsupportedSqlPartException(
            ErrorCode.FEATURE_NOT_SUPPORTED, "The condition operand " + operand + " is not supported.");
      }
    }
  }

  /**
   * Translates a call condition with two operands to filter parameters. For example: {@code x = 3},
   * {@code TRUE}, {@code TRUE AND FALSE}.
   *
   * @param biOperandCondition The condition to translate. It should have two operands.
   * @return The built predicate.
   * @throws UnsupportedSqlPartException If the condition cannot be translated.
   */
  protected ParametersT translateBiOperandCondition(RexCall biOperandCondition)
      throws UnsupportedSqlPartException {
    // POSITION checks only the left operand, so POSITION on the right side of a comparison goes
    // through translateOperand instead.
    if (biOperandCondition.getOperands().getFirst().isA(SqlKind.POSITION)) {
      return translateIsInString(biOperandCondition);
    } else {
      final IOperand leftOperand = translateOperand(biOperandCondition.getOperands().getFirst());
      final IOperand rightOperand = translateOperand(biOperandCondition.getOperands().get(1));
      if (leftOperand instanceof Field leftField) {
        if (rightOperand instanceof Field(ILevelInfo levelInfo)) {
          throw new UnsupportedSqlPartException(
              ErrorCode.FEATURE_NOT_SUPPORTED,
              "Multi-fields atomic conditions are not supported. There is an atomic condition on fields "
                  + leftField.levelInfo()
                  + " and "
                  + levelInfo
                  + ". ");
        }
        if (rightOperand instanceof Literal rightLiteral) {
          return translateBiOperandPredicateCondition(
              biOperandCondition.getKind(), leftField, rightLiteral);
        }
      } else if (leftOperand instanceof Literal leftLiteral) {
        // With the literal on the left, the comparison kind is mirrored. For example, 3 < x is
        // handled as if it were x > 3.
        if (rightOperand instanceof Field rightField) {
          return translateBiOperandPredicateCondition(
              biOperandCondition.getKind().reverse(), rightField, leftLiteral);
        }
        if (rightOperand instanceof Literal) {
          return translateBiOperandConstantCondition(biOperandCondition);
        }
      }
    }
    // This is reached for field-against-FieldComparison pairs and other operand mixes that have no
    // handler above.
    throw new UnsupportedSqlPartException(
        ErrorCode.FEATURE_NOT_SUPPORTED, "The bi-operand condition could not be translated.");
  }

  /**
   * Translates a condition with one field and one literal to a predicate.
   *
   * @param conditionKind The kind of condition: =, <, >, <=, >=, LIKE, IN, IS NULL, IS TRUE.
   * @param field The field of the condition.
   * @param literal The literal of the condition.
   * @return The built predicate.
   */
  protected ParametersT translateBiOperandPredicateCondition(
      SqlKind conditionKind, Field field, Literal literal) throws UnsupportedSqlPartException {

    // The kind is checked before conversion, so an unsupported operator fails without touching the
    // literal.
    if (!isConditionKindSupported(conditionKind)) {
      throw new UnsupportedSqlPartException(
          ErrorCode.FEATURE_NOT_SUPPORTED,
          conditionKind + " condition is not supported.");
    }
    final Object constant =
        convertLiteralToProperType(literal.rexLiteral(), field.levelInfo(), conditionKind);

    // Handle text-based comparisons for text levels
    if (SqlLevelTypes.isExposedAsText(field.levelInfo())
        && TEXT_COMPARISONS.contains(conditionKind)) {
      return translateTextLevelComparison(conditionKind, field.levelInfo(), constant);
    }

    updateSlicingCoordinatesForCondition(conditionKind, field.levelInfo(), constant);
    return buildFilterParametersFromBiOperandPredicateCondition(
        conditionKind, field.levelInfo, constant);
  }

  /**
   * Handles comparison of a text-based level against a String constant using string semantics.
   *
   * <p>Enumerates all members of the level, filters them using {@link String#compareTo}, and builds
   * a level-based filter (e.g. {@code levelMembersIn}) from the matching members.
   */
  private ParametersT translateTextLevelComparison(
      SqlKind conditionKind, ILevelInfo levelInfo, Object constant) {
    final List<Object> members;
    // A constant that is not a String, including the NO_RESULT subquery marker, matches no member.
    if (constant instanceof String value) {
      members =
          context.retrieveLevelMembers(levelInfo).filter(m -> compareText(conditionKind, m.toString(), value)).toList();
    } else {
      members = List.of();
    }
    // We do not update the slicing coordinates for non-equality: The condition might be too broad
    // to act as a slicing coordinate.
    if (conditionKind != SqlKind.NOT_EQUALS) {
      updateSlicingCoordinates(levelInfo, members);
    }
    return buildFilterParametersFromMembers(levelInfo, members);
  }

  /**
   * @param member level member value (as String)
   * @param value constant value
   * @return true if {@code member} satisfies the condition
   */
  private static boolean compareText(SqlKind conditionKind, String member, String value) {
    // String.compareTo compares UTF-16 code units, so "B" < "a" and "10" < "9".
    final int comparison = member.compareTo(value);
    return switch (conditionKind) {
      case EQUALS -> comparison == 0;
      case NOT_EQUALS -> comparison != 0;
      case LESS_THAN -> comparison < 0;
      case LESS_THAN_OR_EQUAL -> comparison <= 0;
      case GREATER_THAN -> comparison > 0;
      case GREATER_THAN_OR_EQUAL -> comparison >= 0;
      default -> throw new IllegalArgumentException("Not a comparison: " + conditionKind);
    };
  }

  /**
   * Translates a condition with two literals to a predicate. For example: {@code TRUE}, {@code TRUE
   * AND FALSE}.
   *
   * @param constantCondition The condition to translate. It should have two literals as operands.
   * @return The built predicate.
   */
  protected ParametersT translateBiOperandConstantCondition(RexCall constantCondition)
      throws UnsupportedSqlPartException {
    RexLiteral literal = CalciteExpressionEvaluator.evaluateRexNodeWithCalcite(constantCondition);
    return Boolean.TRUE.equals(literal.getValueAs(Boolean.class))
        ? getTrueConditionFilterParameters()
        : getFalseConditionFilterParameters();
  }

  /**
   * Updates the slicing coordinates from the new current filter. Slicing coordinates are the
   * aggregation point from where the AggregatorLoader can retrieve the data.
   *
   * @param levelInfo The current level.
   * @param value The value of the filter on this level. The value might be a Collection if the
   *     aggregated point is being built from several filter.
   */
  protected void updateSlicingCoordinates(ILevelInfo levelInfo, Object value) {
    if (!context.isLevelFromSlicingHierarchy(levelInfo)) {
      return;
    }
    final LevelIdentifier key = levelInfo.getIdentifier();
    final Object currentCoordinate = slicingCoordinates.get(key);
    // The first value for a level is stored as a scalar, or as a single element when a one-item
    // collection arrives, so a plain equality keeps a scalar coordinate. An empty collection or a
    // null value leaves the level absent, so a filter that matches no member never adds a
    // coordinate.
    if (currentCoordinate == null && value != null) {
      if (value instanceof Collection<?> values) {
        if (!values.isEmpty()) {
          slicingCoordinates.put(key, unwrapSingletonCollection(values));
        }
      } else {
        slicingCoordinates.put(key, value);
      }
    } else if (currentCoordinate instanceof Collection<?> currentCoordinates) {
      mergeIntoExistingCollection(currentCoordinates, value);
    } else {
      // This branch also runs when the current coordinate is null and the value is null, producing
      // the list [null, null]; it also wraps an empty incoming collection as [a].
      createCollectionFromScalarAndValue(key, currentCoordinate, value);
    }
  }

  /**
   * Applies a SQL LIKE pattern to all members of a level to derive the matching members.
   *
   * <p>The LIKE constant is converted to a regex via {@link SqlPatternUtils}, then matched against
   * the string representation of every member of the level.
   *
   * @param levelInfo The level to apply the LIKE pattern to.
   * @param likePattern The raw LIKE pattern string (e.g. {@code '%foo%'}).
   * @return The list of members matching the regex; empty if no member matches.
   */
  protected List<Object> filterLevelMembersByRegex(ILevelInfo levelInfo, String likePattern) {
    final String regexString = SqlPatternUtils.translateLikeToRegex(likePattern);
    final Pattern regexPattern = Pattern.compile(regexString);
    final Stream<Object> levelMembers = context.retrieveLevelMembers(levelInfo);
    return levelMembers.filter(m -> regexPattern.matcher(m.toString()).matches()).collect(
        Collectors.toCollection(ArrayList::new));
  }

  /**
   * Filters all members of a level by whether they contain a given substring, using a {@link
   * LikeCondition}.
   *
   * @param levelInfo The level to filter.
   * @param substring The substring to search for.
   * @return The list of members containing the substring; empty if none match.
   */
  protected List<Object> filterLevelMembersBySubstring(ILevelInfo levelInfo, String substring) {
    final LikeCondition searchCondition = new LikeCondition(substring);
    final Stream<Object> levelMembers = context.retrieveLevelMembers(levelInfo);
    return levelMembers.filter(searchCondition::evaluate).collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Filters all members of a level using the given comparison.
   *
   * <p>Iterates over all members of the level and keeps those for which the comparator {@code test}
   * succeeds when applied as {@code member operator constant}.
   *
   * @param levelInfo The level whose members are filtered.
   * @param constant The constant value that must implement {@link Comparable}.
   * @param comparator Predicate over two comparables: {@code (level, constant) -> result}.
   * @return The list of matching level members. Empty if {@code constant} is not {@link Comparable}.
   */
  protected List<Object> filterLevelMembersByComparison(
      ILevelInfo levelInfo,
      Object constant,
      BiPredicate<Comparable<Object>, Comparable<Object>> comparator) {
    // A non-Comparable constant, or a member of another class, yields no match. A member of an
    // incompatible Comparable class may throw ClassCastException inside compareTo.
    if (constant instanceof Comparable<?> rawToCompare) {
      final Comparable<Object> toCompare = castToComparableObject(rawToCompare);
      final Stream<Object> levelMembers = context.retrieveLevelMembers(levelInfo);
      return levelMembers
          .filter(
              member ->
                  member instanceof Comparable<?> comparableMember
                      && comparator.test(castToComparableObject(comparableMember), toCompare))
          .toList();
    } else {
      return List.of();
    }
  }

  /**
   * Build a dummy point from the given level and value. Building a full point would be more costly,
   * and is not required here.
   *
   * @param level The level which will have the given value.
   * @param value The value which the level to have.
   * @return A point with the given level and value.
   */
  static Object[] buildConditionPath(ILevelInfo level, Object value) {
    final int ordinal = level.getOrdinal();
    // Only the slot at the level's ordinal is set; the earlier slots stay null. For example,
    // ordinal 2 with value v gives [null, null, v].
    final Object[] memberPath = new Object[ordinal + 1];
    memberPath[ordinal] = value;
    return memberPath;
  }

  /** Converts a dynamic parameter to a literal by looking up its value in the translation context. */
  private RexLiteral convertDynamicParamToLiteral(RexDynamicParam dynamicParam) {
    final Object dynamicValue = context.getDynamicParameterValue(dynamicParam.getName());
    return DynamicParameterConverter.convertToLiteral(dynamicValue, dynamicParam.getType(), REX_BUILDER);
  }

  /**
   * Adds one or more values to an already-accumulated coordinate collection stored for the same
   * hierarchy level.
   */
  @SuppressWarnings("unchecked")
  private void mergeIntoExistingCollection(
      Collection<?> rawCoordinates, Object value) {
    final Collection<Object> coordinates = (Collection<Object>) rawCoordinates;
    if (value instanceof Collection<?> rawValues) {
      final Collection<Object> values = (Collection<Object>) rawValues;
      coordinates.addAll(values);
    } else {
      coordinates.add(value);
    }
  }

  /**
   * Promotes an existing scalar coordinate into a {@code List} when a second value arrives for the
   * same hierarchy level: from {@code a} to {@code [a, v]} or {@code [a, ...v]}.
   */
  @SuppressWarnings("unchecked")
  private void createCollectionFromScalarAndValue(
      LevelIdentifier key, Object currentCoordinate, Object value) {
    if (value instanceof Collection<?> rawValues) {
      final Collection<Object> values = (Collection<Object>) rawValues;
      final List<Object> newCoordinates = new ArrayList<>(values.size() + 1);
      newCoordinates.add(currentCoordinate);
      newCoordinates.addAll(values);
      slicingCoordinates.put(key, newCoordinates);
    } else {
      final List<Object> newCoordinates = new ArrayList<>(2);
      newCoordinates.add(currentCoordinate);
      newCoordinates.add(value);
      slicingCoordinates.put(key, newCoordinates);
    }
  }

  /**
   * Returns the single element if {@code collection} has size 1, otherwise a mutable copy of the
   * collection, so that later values can be merged into it.
   */
  private static Object unwrapSingletonCollection(Collection<?> collection) {
    // A copy is returned for larger collections because the source may be immutable, for example
    // from Stream.toList, while later merges add to the stored collection in place.
    if (collection.size() == 1) {
      return collection.iterator().next();
    }
    return new ArrayList<>(collection);
  }

  private static Object convertLiteralToProperType(
      RexLiteral literal,
      ILevelInfo levelInfo,
      SqlKind sqlKind) {

    // A literal holding the NO_RESULT marker of a subquery is returned as is.
    if (literal.getValue2() == SubQueryEvaluator.SubQueryResult.NO_RESULT) {
      return SubQueryEvaluator.SubQueryResult.NO_RESULT;
    }

    final Class<?> atotiType;
    // Like always uses a String value as second member, such as LIKE('nationName', 'F%').
    if (sqlKind == SqlKind.LIKE) {
      atotiType = String.class;
    } else {
      atotiType = SqlLevelTypes.sqlClass(levelInfo);
    }

    return RexLiteralToAtotiLiteral.translate(literal, atotiType);
  }

  protected static Comparable<Object> castToComparableObject(Comparable<?> value) {
    return (Comparable<Object>) value;
  }

  private void updateSlicingCoordinatesForCondition(
      SqlKind conditionKind, ILevelInfo levelInfo, Object constant) {

    switch (conditionKind) {
      case EQUALS:
        updateSlicingCoordinates(levelInfo, constant);
        break;
      // NOT_EQUALS never narrows the slicing coordinates.
      case NOT_EQUALS:
        break;
      case LESS_THAN:
        updateSlicingCoordinatesForComparison(levelInfo, constant, (a, b) -> a.compareTo(b) < 0);
        break;
      case LESS_THAN_OR_EQUAL:
        updateSlicingCoordinatesForComparison(levelInfo, constant, (a, b) -> a.compareTo(b) <= 0);
        break;
      case GREATER_THAN:
        updateSlicingCoordinatesForComparison(levelInfo, constant, (a, b) -> a.compareTo(b) > 0);
        break;
      case GREATER_THAN_OR_EQUAL:
        updateSlicingCoordinatesForComparison(levelInfo, constant, (a, b) -> a.compareTo(b) >= 0);
        break;
      // The constant is cast to String, which relies on the LIKE conversion above having produced
      // a String.
      case LIKE:
        updateSlicingCoordinatesForLike(levelInfo, (String) constant);
        break;
      case POSITION: // It's like a LIKE(...)
        updateSlicingCoordinatesForIsInString(levelInfo, (String) constant);
        break;
      default:
        throw new UnsupportedOperationException("Condition: " + conditionKind);
    }
  }

  private void updateSlicingCoordinatesForLike(ILevelInfo levelInfo, String pattern) {
    final List<Object> filteredMembers = filterLevelMembersByRegex(levelInfo, pattern);
    updateSlicingCoordinates(levelInfo, filteredMembers);
  }

  private void updateSlicingCoordinatesForIsInString(ILevelInfo levelInfo, String substring) {
    final List<Object> filteredMembers = filterLevelMembersBySubstring(levelInfo, substring);
    updateSlicingCoordinates(levelInfo, filteredMembers);
  }

  /**
   * Updates the slicing coordinates for a comparison condition.
   *
   * <p>Delegates to {@link #filterLevelMembersByComparison} to enumerate the matching level
   * members, then passes the result to {@link #updateSlicingCoordinates}. If no members match, the
   * coordinate is not updated.
   *
   * @param levelInfo The level being compared.
   * @param constant The constant to compare against.
   * @param comparator Predicate over two comparables: {@code (levelValue, constant) -> result}.
   */
  private void updateSlicingCoordinatesForComparison(
      ILevelInfo levelInfo,
      Object constant,
      BiPredicate<Comparable<Object>, Comparable<Object>> comparator) {
    final List<Object> filteredMembers =
        filterLevelMembersByComparison(levelInfo, constant, comparator);
    // An empty match leaves the coordinates unchanged, unlike LIKE and POSITION, which pass the
    // empty list through; updateSlicingCoordinates ignores an empty list only when the level has
    // no coordinate yet.
    if (!filteredMembers.isEmpty()) {
      updateSlicingCoordinates(levelInfo, filteredMembers);
    }
  }
}
