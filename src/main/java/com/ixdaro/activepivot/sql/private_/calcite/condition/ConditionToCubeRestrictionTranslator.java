/*
 * Turns a Calcite condition into one or more cube restrictions, each paired with the slicing
 * coordinates gathered while translating it. translate simplifies the condition and splits it into
 * DNF disjunctions. When at least two hierarchies vary across those branches and one of them is a
 * slicing hierarchy, each branch is translated on its own, and branches with equal coordinates are
 * OR-ed together; otherwise the whole condition gives a single restriction. Atomic predicates
 * become CubeRestrictionParameters records that pair a level and a value with a builder chosen by
 * SqlKind. The builder is applied only later, through buildFilterFromParameters.
 */
package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

/**
 * Translates Calcite {@link RexNode} conditions to {@link ICubeRestriction}s.
 */
public class ConditionToCubeRestrictionTranslator
    extends AConditionTranslator<
        ICubeRestriction, ConditionToCubeRestrictionTranslator.CubeRestrictionParameters> {

  /**
   * Level and condition are null because the builder ignores both and always returns the true
   * restriction; this is what true conditions map to.
   */
  private static final CubeRestrictionParameters EMPTY_FILTER_PARAMETERS =
      new CubeRestrictionParameters(null, null, (info, o) -> ICubeRestriction.trueRestriction());

  /**
   * Same as the true case, but the builder always yields the false restriction.
   */
  private static final CubeRestrictionParameters TOTAL_FILTER_PARAMETERS =
      new CubeRestrictionParameters(null, null, (info, o) -> ICubeRestriction.falseRestriction());

  /**
   * Any SqlKind missing from this map is reported as unsupported by isConditionKindSupported. The
   * map is an instance field because several builders use instance methods that read the context.
   */
  private final Map<SqlKind, BiFunction<ILevelInfo, Object, ICubeRestriction>> restrictionBuilders =
      initRestrictionBuilders();
  /**
   * The hierarchies of the current levels that the context marks as slicing; computed once in the
   * constructor.
   */
  private final Set<HierarchyIdentifier> slicingHierarchies;

  public ConditionToCubeRestrictionTranslator(final ConditionTranslationContext context) {
    super(context);
    // Null levels are dropped before the predicate is called, and the set removes duplicates when
    // several levels share one hierarchy.
    slicingHierarchies =
        context.getCurrentLevels().stream()
            .filter(Objects::nonNull)
            .filter(context::isLevelFromSlicingHierarchy)
            .map(level -> level.getIdentifier().getHierarchy())
            .collect(Collectors.toSet());
  }

  private Map<SqlKind, BiFunction<ILevelInfo, Object, ICubeRestriction>>
      initRestrictionBuilders() {
    final Map<SqlKind, BiFunction<ILevelInfo, Object, ICubeRestriction>> mapResult =
        new EnumMap<>(SqlKind.class);

    mapResult.put(SqlKind.EQUALS, this::buildEqualRestriction);
    // buildEqualRestriction already returns false for NO_RESULT, so negating it would give true.
    // This case keeps a NOT_EQUALS against an empty subquery false instead.
    mapResult.put(
        SqlKind.NOT_EQUALS,
        (level, condition) ->
            condition == SubQueryEvaluator.SubQueryResult.NO_RESULT
                ? ICubeRestriction.falseRestriction()
                : ICubeRestriction.not(buildEqualRestriction(level, condition)));

    // Comparison paths put AllMember above the level; for ordinal 2 and value 5 the path is
    // [AllMember, AllMember, 5].
    mapResult.put(
        SqlKind.LESS_THAN,
        (level, condition) ->
            ICubeRestriction.lessPath(
                level.getIdentifier().getHierarchy(), buildComparisonPath(level, condition)));

    mapResult.put(
        SqlKind.LESS_THAN_OR_EQUAL,
        (level, condition) ->
            ICubeRestriction.lessOrEqualPath(
                level.getIdentifier().getHierarchy(), buildComparisonPath(level, condition)));

    mapResult.put(
        SqlKind.GREATER_THAN,
        (level, condition) ->
            ICubeRestriction.greaterPath(
                level.getIdentifier().getHierarchy(), buildComparisonPath(level, condition)));

    mapResult.put(
        SqlKind.GREATER_THAN_OR_EQUAL,
        (level, condition) ->
            ICubeRestriction.greaterOrEqualPath(
                level.getIdentifier().getHierarchy(), buildComparisonPath(level, condition)));

    // IS_NULL gives the false restriction whatever the level.
    mapResult.put(SqlKind.IS_NULL, (info, o) -> ICubeRestriction.falseRestriction());

    mapResult.put(SqlKind.LIKE, this::buildLikeRestriction);

    // Unlike LIKE, the value is cast to String and placed into the path unchanged, with no
    // LIKE-to-regex conversion.
    mapResult.put(
        SqlKind.POSITION,
        (level, condition) ->
            ICubeRestriction.likePath(
                level.getIdentifier().getHierarchy(), buildLikePath(level, (String) condition)));
    return mapResult;
  }

  /**
   * Clears the coordinate map that translateCondition fills, so entries from an earlier call are
   * not carried into this result. Map.copyOf keeps a fixed snapshot, so later clears do not change
   * the returned translation.
   */
  @Override
  public List<ConditionTranslation<ICubeRestriction>> translate(final RexNode condition)
      throws UnsupportedSqlPartException {
    slicingCoordinates.clear();
    final RexNode simplified = simplifyCondition(condition);
    final List<RexNode> disjunctions = toDnfDisjunctions(simplified);
    if (isSlicingHierarchyCrossSplit(disjunctions)) {
      return buildMinimalCrossHierarchyOrTranslations(disjunctions);
    }
    final ICubeRestriction restriction = translateCondition(simplified);
    return List.of(new ConditionTranslation<>(restriction, Map.copyOf(slicingCoordinates)));
  }

  /**
   * Translates each branch with fresh coordinates and groups the restrictions by an immutable copy
   * of those coordinates, in first-seen order. For example, branches A{L=x}, B{L=y} and C{L=x}
   * give two results: or(A, C) with L=x, then or(B) with L=y.
   */
  private List<ConditionTranslation<ICubeRestriction>> buildMinimalCrossHierarchyOrTranslations(
      final List<RexNode> branches) throws UnsupportedSqlPartException {
    final Map<Map<LevelIdentifier, Object>, List<ICubeRestriction>> restrictionsByCoordinates =
        new LinkedHashMap<>();
    for (final RexNode branch : branches) {
      slicingCoordinates.clear();
      final ICubeRestriction restriction = translateCondition(branch);
      restrictionsByCoordinates
          .computeIfAbsent(Map.copyOf(slicingCoordinates), map -> new ArrayList<>())
          .add(restriction);
    }
    final List<ConditionTranslation<ICubeRestriction>> results =
        new ArrayList<>(restrictionsByCoordinates.size());
    restrictionsByCoordinates.forEach(
        (coordinates, restrictions) ->
            results.add(
                new ConditionTranslation<>(ICubeRestriction.or(restrictions), coordinates)));
    return results;
  }

  /**
   * True only when at least two hierarchies vary across the branches and at least one of the
   * varying hierarchies is slicing. Example: (city=Paris AND desk=A) OR (city=London AND desk=B),
   * where city is slicing, gives true. A single disjunction always gives false.
   */
  private boolean isSlicingHierarchyCrossSplit(final List<RexNode> dnfDisjunctions) {
    if (dnfDisjunctions.size() <= 1) {
      return false;
    }
    final List<Map<HierarchyIdentifier, Set<RexNode>>> branchMaps =
        dnfDisjunctions.stream().map(this::buildBranchHierarchyMap).toList();
    final Set<HierarchyIdentifier> allHierarchies =
        branchMaps.stream().flatMap(m -> m.keySet().stream()).collect(Collectors.toSet());
    int varyingCount = 0;
    boolean varyingSlicingHierarchyFound = false;
    for (final HierarchyIdentifier hierarchy : allHierarchies) {
      if (variesAcrossBranches(hierarchy, branchMaps)) {
        varyingCount++;
        // The flag stays set once any varying hierarchy is slicing, so the result does not depend
        // on the order of iteration over the set.
        varyingSlicingHierarchyFound |= isSlicingHierarchy(hierarchy);
        if (varyingCount > 1 && varyingSlicingHierarchyFound) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isSlicingHierarchy(final HierarchyIdentifier hierarchy) {
    return slicingHierarchies.contains(hierarchy);
  }

  @Override
  protected ICubeRestriction translateNotCondition(final RexCall notCondition)
      throws UnsupportedSqlPartException {
    final RexNode conditionToNegate = notCondition.getOperands().getFirst();
    final ICubeRestriction conditionToNegateTranslation = translateCondition(conditionToNegate);
    return ICubeRestriction.not(conditionToNegateTranslation);
  }

  @Override
  protected ICubeRestriction translateOrConditions(final List<RexNode> orConditions)
      throws UnsupportedSqlPartException {
    final List<ICubeRestriction> translatedConditions = new ArrayList<>();
    for (final RexNode orCondition : orConditions) {
      // Splits each OR operand into its AND conjuncts, so each branch becomes and(...) before the
      // branches are joined by or.
      final List<RexNode> andConditions = RelOptUtil.conjunctions(orCondition);
      final ICubeRestriction andConditionsTranslation = translateAndConditions(andConditions);
      translatedConditions.add(andConditionsTranslation);
    }
    return ICubeRestriction.or(translatedConditions);
  }

  @Override
  protected ICubeRestriction translateAndConditions(final List<RexNode> andConditions)
      throws UnsupportedSqlPartException {
    final List<ICubeRestriction> translatedAndConditions = new ArrayList<>();
    for (final RexNode andCondition : andConditions) {
      final ICubeRestriction filter = translateCondition(andCondition);
      translatedAndConditions.add(filter);
    }
    return ICubeRestriction.and(translatedAndConditions);
  }

  @Override
  protected ICubeRestriction translateConstantCondition(final RexLiteral constantCondition) {
    // Boolean.TRUE.equals also maps a null literal value to the false restriction.
    return Boolean.TRUE.equals(constantCondition.getValueAs(Boolean.class))
        ? ICubeRestriction.trueRestriction()
        : ICubeRestriction.falseRestriction();
  }

  @Override
  CubeRestrictionParameters complementAtomicTranslation(CubeRestrictionParameters translation) {
    // Keeps the level and the value and wraps the original builder in not. EQUALS becomes
    // not(inPath), and a NOT_EQUALS on NO_RESULT becomes not(false).
    return new CubeRestrictionParameters(
        translation.level,
        translation.condition,
        (levelInfo, condition) ->
            ICubeRestriction.not(translation.restrictionBuilder.apply(levelInfo, condition)));
  }

  @Override
  ICubeRestriction buildFilterFromParameters(final CubeRestrictionParameters filterParameters) {
    return filterParameters.buildRestriction();
  }

  @Override
  protected boolean isConditionKindSupported(SqlKind conditionKind) {
    return restrictionBuilders.containsKey(conditionKind);
  }

  @Override
  CubeRestrictionParameters buildFilterParametersFromBiOperandPredicateCondition(
      SqlKind conditionKind, ILevelInfo levelInfo, Object constant) {
    // The builder is looked up by kind; isConditionKindSupported tells which kinds have one.
    return new CubeRestrictionParameters(
        levelInfo, constant, restrictionBuilders.get(conditionKind));
  }

  @Override
  CubeRestrictionParameters buildFilterParametersFromMembers(
      ILevelInfo levelInfo, List<Object> members) {
    // Member lists use the equality builder, so an empty list yields the false restriction.
    return new CubeRestrictionParameters(levelInfo, members, this::buildEqualRestriction);
  }

  @Override
  CubeRestrictionParameters getTrueConditionFilterParameters() {
    return EMPTY_FILTER_PARAMETERS;
  }

  @Override
  CubeRestrictionParameters getFalseConditionFilterParameters() {
    return TOTAL_FILTER_PARAMETERS;
  }

  /**
   * Creates the result for <code>IN</code> translation: an IN path restriction on the level's
   * hierarchy, or a false restriction when there is no member to match.
   *
   * @param level the restricted level
   * @param condition the member or members to match
   * @return the restriction
   */
  public ICubeRestriction buildEqualRestriction(final ILevelInfo level, final Object condition) {
    // Null, an empty subquery result or an empty collection can match no member, so the result is
    // false rather than an empty IN.
    if (condition == null
        || condition == SubQueryEvaluator.SubQueryResult.NO_RESULT
        || (condition instanceof Collection<?> collection && collection.isEmpty())) {

      return ICubeRestriction.falseRestriction();
    } else {
      final HierarchyIdentifier hierarchy = level.getIdentifier().getHierarchy();
      Object[] memberPath = buildConditionPath(level, condition);
      nameTheAllMember(level, memberPath);
      return ICubeRestriction.inPath(hierarchy, memberPath);
    }
  }

  /**
   * For example, the pattern a% becomes the regex ^a.*$ before it is placed at the level's
   * position in the path.
   */
  private ICubeRestriction buildLikeRestriction(final ILevelInfo level, final Object condition) {
    final String regex = SqlPatternUtils.translateLikeToRegex((String) condition);
    return ICubeRestriction.likePath(
        level.getIdentifier().getHierarchy(), buildLikePath(level, regex));
  }

  private String[] buildLikePath(final ILevelInfo level, final String pattern) {
    // Only the slot at the level's ordinal is filled, plus slot 0 for non-slicing hierarchies; the
    // others stay null. Ordinal 2 gives [AllMember, null, pattern] when the hierarchy is not
    // slicing.
    String[] path = new String[level.getOrdinal() + 1];
    path[level.getOrdinal()] = pattern;
    nameTheAllMember(level, path);
    return path;
  }

  private void nameTheAllMember(final ILevelInfo level, final Object[] path) {
    // Ordinal 0 is skipped because slot 0 already holds the value. Slicing hierarchies keep
    // whatever is in slot 0.
    if (level.getOrdinal() > 0 && !context.isLevelFromSlicingHierarchy(level)) {
      path[0] = "AllMember";
    }
  }

  /**
   * Unlike nameTheAllMember, this fills every level above the ordinal with AllMember, whether or
   * not the hierarchy is slicing.
   */
  private static Object[] buildComparisonPath(final ILevelInfo level, final Object value) {
    final int ordinal = level.getOrdinal();
    final Object[] path = new Object[ordinal + 1];
    Arrays.fill(path, 0, ordinal, "AllMember");
    path[ordinal] = value;
    return path;
  }

  /** Deferred restriction: a builder applied to a level and a condition value. */
  record CubeRestrictionParameters(
      ILevelInfo level,
      Object condition,
      BiFunction<ILevelInfo, Object, ICubeRestriction> restrictionBuilder) {

    /**
     * Applies the stored builder to the stored level and condition each time it is called.
     */
    public ICubeRestriction buildRestriction() {
      return restrictionBuilder.apply(level, condition);
    }
  }
}
