package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.jspecify.annotations.Nullable;

/**
 * Translates a Calcite {@link RexNode} condition into an IxdaRo {@link ICubeFilter} object.
 */
public class ConditionToCubeFilterTranslator
		extends AConditionTranslator<ICubeFilter, ConditionToCubeFilterTranslator.CubeFilterParameters> {

	/**
	 * Carries no level and TRUE; buildFilterFromParameters maps it to NO_FILTER.
	 */
	private static final CubeFilterParameters EMPTY_FILTER_PARAMETERS =
			new CubeFilterParameters(null, TrueCondition.TRUE);

	/**
	 * Carries no level and FALSE; buildFilterFromParameters maps it to NO_ACCESS, and
	 * buildOrFilter skips a branch that contains it.
	 */
	private static final CubeFilterParameters TOTAL_FILTER_PARAMETERS =
			new CubeFilterParameters(null, FalseCondition.FALSE);

	/**
	 * The keys of this map also decide which comparison kinds isConditionKindSupported accepts, so
	 * a new kind needs only an entry here.
	 */
	private static final Map<SqlKind, Function<Object, ICondition>> ATOTI_CONDITION_BUILDERS =
			new EnumMap<>(SqlKind.class);

	static {
		ATOTI_CONDITION_BUILDERS.put(SqlKind.EQUALS, EqualCondition::new);
		// Not-equals is built as the negation of equality, because no separate inequality
		// condition is used; an empty subquery result matches nothing.
		ATOTI_CONDITION_BUILDERS.put(SqlKind.NOT_EQUALS, l -> l == SubQueryEvaluator.SubQueryResult.NO_RESULT
				? FalseCondition.FALSE
				: new NotCondition(new EqualCondition(l)));
		ATOTI_CONDITION_BUILDERS.put(SqlKind.LESS_THAN, LowerCondition::new);
		ATOTI_CONDITION_BUILDERS.put(SqlKind.LESS_THAN_OR_EQUAL, LowerEqualCondition::new);
		ATOTI_CONDITION_BUILDERS.put(SqlKind.GREATER_THAN, GreaterCondition::new);
		ATOTI_CONDITION_BUILDERS.put(SqlKind.GREATER_THAN_OR_EQUAL, GreaterEqualCondition::new);
		// The LIKE operand is cast to String, so a non-string constant throws ClassCastException
		// here.
		ATOTI_CONDITION_BUILDERS.put(
				SqlKind.LIKE,
				l -> new LikeCondition(SqlPatternUtils.translateLikeToRegex((String) l)));
		// POSITION passes the constant straight to LikeCondition, without the regex translation
		// applied to LIKE.
		ATOTI_CONDITION_BUILDERS.put(SqlKind.POSITION, LikeCondition::new);
	}

	/**
	 * Constructor.
	 *
	 * @param context contains all required inputs for the translation.
	 */
	public ConditionToCubeFilterTranslator(ConditionTranslationContext context) {
		super(context);
	}

	/**
	 * @param condition the Calcite condition to translate
	 * @return the corresponding {@link ICubeFilter}
	 * @throws UnsupportedSqlPartException if the condition is not supported
	 */
	@Override
	public List<ConditionTranslation<ICubeFilter>> translate(RexNode condition)
			throws UnsupportedSqlPartException {
		// Coordinates collected during the previous call are cleared, so each call returns only
		// its own coordinates and reusing the instance gives correct results.
		slicingCoordinates.clear();
		RexNode simplified = simplifyCondition(condition);
		// convert to CNF
		RexNode cnf = RexUtil.toCnf(REX_BUILDER, simplified);

		// check that only 1 hierarchy is involved for each conjunct
		if (areAllCnfConjunctsSingleHierarchy(cnf)) {
			// Every conjunct touches at most one hierarchy, so each one becomes a filter on that
			// hierarchy and the filters are then intersected.
			ICubeFilter filter = translateCondition(cnf);
			// The coordinates are copied, so the returned translation is unaffected when the next
			// call clears the map.
			return List.of(new ConditionTranslation<>(filter, Map.copyOf(slicingCoordinates)));
		}

		// otherwise, fall back to DNF
		List<RexNode> disjunctions = toDnfDisjunctions(simplified);
		// For example, (a1 AND b1) OR (a2 AND b2), with a and b on different hierarchies, cannot
		// be expressed as a single cube filter, so each branch is translated on its own.
		if (isCrossHierarchySplit(disjunctions)) {
			// several hierarchies differ between branches: one translation per branch
			return buildCrossHierarchyOrTranslations(disjunctions);
		}
		// factor out common conditions of the branches
		RexNode dnfOr = RexUtil.composeDisjunction(REX_BUILDER, disjunctions);
		// Pulling common factors out of the OR leaves, for example, c AND (x OR y), so the OR part
		// can stay within one hierarchy.
		RexNode factorized = RexUtil.pullFactors(REX_BUILDER, dnfOr);
		ICubeFilter filter = translateCondition(factorized);
		return List.of(new ConditionTranslation<>(filter, Map.copyOf(slicingCoordinates)));
	}

	/**
	 * Verifies that all the conjuncts in the given CNF condition involve only 1 hierarchy.
	 *
	 * @param cnf CNF condition to analyze.
	 * @return true if all the conjuncts in the given CNF condition involve only 1 hierarchy, false otherwise.
	 */
	boolean areAllCnfConjunctsSingleHierarchy(RexNode cnf) {
		// conjunctions already splits ANDs into multiple entries in the list
		List<RexNode> conjuncts = RelOptUtil.conjunctions(cnf);
		for (RexNode conjunct : conjuncts) {
			Set<HierarchyIdentifier> hierarchies = new HashSet<>();
			for (RexNode disjunct : RelOptUtil.disjunctions(conjunct)) {
				// Disjuncts that have no input reference, such as constants, add no hierarchy and
				// are ignored.
				findInputRefInAtomicNode(disjunct)
						.map(ref -> context.getCurrentLevels().get(ref.getIndex()))
						.map(level -> level.getIdentifier().getHierarchy())
						.ifPresent(hierarchies::add);
			}
			// More than one hierarchy in an OR cannot be represented by one per-hierarchy filter.
			if (hierarchies.size() > 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param notCondition the Calcite condition to translate
	 * @return the corresponding {@link ICubeFilter}
	 * @throws UnsupportedSqlPartException if the condition is not supported
	 */
	@Override
	protected ICubeFilter translateNotCondition(RexCall notCondition)
			throws UnsupportedSqlPartException {
		RexNode conditionToNegate = notCondition.getOperands().getFirst();
		return CubeFilter.complement(translateCondition(conditionToNegate));
	}

	/**
	 * @param orConditions conditions connected with OR
	 * @return the corresponding {@link ICubeFilter}
	 * @throws UnsupportedSqlPartException if the condition is not supported
	 */
	@Override
	protected ICubeFilter translateOrConditions(List<RexNode> orConditions)
			throws UnsupportedSqlPartException {
		// Each OR term is expanded to its own DNF branches; every atomic condition is cast to
		// RexCall, so a literal inside an AND branch throws here.
		List<List<CubeFilterParameters>> branches = distributeOrBranches(orConditions);
		// the hierarchy of the first condition on a level
		HierarchyIdentifier hierarchy = branches.stream()
				.flatMap(Collection::stream)
				.map(CubeFilterParameters::level)
				.filter(Objects::nonNull)
				.map(level -> level.getIdentifier().getHierarchy())
				.findFirst()
				.orElse(null);
		// A null hierarchy is passed when no branch refers to a level, which means every branch is
		// constant; buildOrFilter returns before using it in that case.
		return buildOrFilter(hierarchy, branches);
	}

	/**
	 * Distributes each OR condition into all possible DNF (OR of AND branches) combinations.
	 *
	 * @param orConditions list of OR-term conditions to distribute
	 * @return list of AND-branches, each branch is a list of parsed atomic conditions
	 * @throws UnsupportedSqlPartException if the condition is not supported
	 */
	private List<List<CubeFilterParameters>> distributeOrBranches(List<RexNode> orConditions)
			throws UnsupportedSqlPartException {
		List<List<CubeFilterParameters>> branches = new ArrayList<>();
		for (RexNode orCondition : orConditions) {
			// normalization per branch
			for (RexNode flatBranch : toDnfDisjunctions(orCondition)) {
				List<CubeFilterParameters> branchParams = new ArrayList<>();
				for (RexNode andCondition : RelOptUtil.conjunctions(flatBranch)) {
					branchParams.add(translateAtomicCondition((RexCall) andCondition));
				}
				branches.add(branchParams);
			}
		}
		return branches;
	}

	/**
	 * Builds an {@link ICubeFilter} from a list of distributed AND-branches from OR conditions.
	 *
	 * @param hierarchy the common hierarchy of the filter
	 * @param branches  list of AND-branches, each branch is a list of filter parameters
	 * @return the corresponding {@link ICubeFilter}
	 */
	private ICubeFilter buildOrFilter(
			@Nullable HierarchyIdentifier hierarchy,
			List<List<CubeFilterParameters>> branches) {
		ICubeFilterBuilder builder = CubeFilter.builder();
		boolean addedAnyBranch = false;
		for (List<CubeFilterParameters> branch : branches) {
			// A constant FALSE makes the whole AND branch empty, so it adds nothing to the OR.
			if (branch.stream().anyMatch(p -> p.level() == null && p.condition() instanceof FalseCondition)) {
				// skip branches containing a constant false condition
				continue;
			}
			// A branch made only of constant conditions that are not false is TRUE, so the whole
			// OR is TRUE.
			if (branch.stream().allMatch(p -> p.level() == null)) {
				// the filter is always true
				return CubeFilter.NO_FILTER;
			}
			builder.includeMembersWithConditions(hierarchy, buildOrBranchPath(branch));
			addedAnyBranch = true;
		}
		// If every branch was skipped as false, the OR matches nothing.
		return addedAnyBranch ? builder.build() : CubeFilter.NO_ACCESS;
	}

	/**
	 * Builds a tuple path array for the given list of filter parameters, parameters in the list has multiple levels.
	 *
	 * @param andBranch list of filter parameters (each with the same hierarchy but possibly different levels)
	 * @return array of filter parameters in the tuple path (ordinal position)
	 */
	private static Object[] buildOrBranchPath(List<CubeFilterParameters> andBranch) {
		// The path runs up to the deepest level that has a condition, and shallower slots left
		// null place no constraint. For example, levels at ordinals 0 and 2 give a path of length
		// 3 with index 1 null. Two conditions on the same level overwrite each other, and the
		// later one wins.
		int maxOrdinal =
				andBranch.stream().map(CubeFilterParameters::level).filter(Objects::nonNull).mapToInt(ILevelInfo::getOrdinal).max().orElse(-1);
		Object[] path = new Object[maxOrdinal + 1];
		for (CubeFilterParameters params : andBranch) {
			if (params.level() != null) {
				path[params.level().getOrdinal()] = params.condition();
			}
		}
		return path;
	}

	/**
	 * @param andConditions conditions connected with AND
	 * @return the corresponding {@link ICubeFilter}
	 * @throws UnsupportedSqlPartException if the condition is not supported
	 */
	@Override
	protected ICubeFilter translateAndConditions(List<RexNode> andConditions)
			throws UnsupportedSqlPartException {
		List<ICubeFilter> translatedAndConditions = new ArrayList<>();
		for (RexNode andCondition : andConditions) {
			translatedAndConditions.add(translateCondition(andCondition));
		}
		// Intersecting gives AND semantics; an empty list throws NoSuchElementException.
		return translatedAndConditions.stream().reduce(IIntersectable::intersect).orElseThrow();
	}

	/**
	 * @param constantCondition the constant value of the condition
	 * @return the constant filter corresponding to the condition (no access or no filter)
	 */
	@Override
	protected ICubeFilter translateConstantCondition(RexLiteral constantCondition) {
		// A null or FALSE literal gives NO_ACCESS, so only an explicit TRUE removes filtering.
		return Boolean.TRUE.equals(constantCondition.getValueAs(Boolean.class)) ?
				CubeFilter.NO_FILTER :
				CubeFilter.NO_ACCESS;
	}

	/**
	 * Returns a complement condition for the given atomic condition, by wrapping its condition in a
	 * {@link NotCondition}.
	 *
	 * @param translation translation of an atomic condition to construction parameters
	 * @return complemented parameter translation
	 */
	@Override
	CubeFilterParameters complementAtomicTranslation(CubeFilterParameters translation) {
		return new CubeFilterParameters(translation.level(), new NotCondition(translation.condition()));
	}

	/**
	 * Builds the corresponding {@link ICubeFilter} for the given filter definition parameters.
	 *
	 * @param filterParameters the given filter definition parameters
	 * @return the corresponding {@link ICubeFilter}
	 */
	@Override
	ICubeFilter buildFilterFromParameters(CubeFilterParameters filterParameters) {
		ILevelInfo level = filterParameters.level();
		ICondition condition = filterParameters.condition();

		if (level == null) {
			// The check compares references, so only the shared TRUE instance gives NO_FILTER; any
			// other condition without a level denies access.
			if (condition == TrueCondition.TRUE) {
				return CubeFilter.NO_FILTER;
			}
			return CubeFilter.NO_ACCESS;
		}

		HierarchyIdentifier correspondingHierarchy = level.getIdentifier().getHierarchy();
		Object[] memberPath = buildConditionPath(level, condition);
		return CubeFilter.builder().includeMembersWithConditions(correspondingHierarchy, memberPath).build();
	}

	/**
	 * Checks if the given conditionKind is supported for a bi-operand predicate.
	 *
	 * @param conditionKind the given conditionKind
	 * @return true if the given conditionKind is supported
	 */
	@Override
	protected boolean isConditionKindSupported(final SqlKind conditionKind) {
		return ATOTI_CONDITION_BUILDERS.containsKey(conditionKind);
	}

	/**
	 * Builds the corresponding {@link CubeFilterParameters} based on {@link SqlKind conditionKind}, {@link ILevelInfo levelInfo} and a constant.
	 *
	 * @param conditionKind the given condition kind
	 * @param levelInfo     level information of the member
	 * @param constant      the constant to compare with
	 * @return the corresponding {@link CubeFilterParameters}
	 */
	@Override
	CubeFilterParameters buildFilterParametersFromBiOperandPredicateCondition(final SqlKind conditionKind,
			final ILevelInfo levelInfo,
			final Object constant) {
		// This relies on the caller having checked isConditionKindSupported first; an unsupported
		// kind would throw NullPointerException.
		ICondition condition = ATOTI_CONDITION_BUILDERS.get(conditionKind).apply(constant);
		return new CubeFilterParameters(levelInfo, condition);
	}

	/**
	 * Builds the corresponding {@link CubeFilterParameters} based on {@link ILevelInfo levelInfo} and a list of members.
	 *
	 * @param levelInfo the level information of the member
	 * @param members   the list of members
	 * @return the corresponding {@link CubeFilterParameters}
	 */
	@Override
	CubeFilterParameters buildFilterParametersFromMembers(final ILevelInfo levelInfo,
			final List<Object> members) {
		// IN over an empty list is translated to FALSE, so it matches no members.
		ICondition condition = members.isEmpty() ? FalseCondition.FALSE : new InCondition(members.toArray());
		return new CubeFilterParameters(levelInfo, condition);
	}

	@Override
	CubeFilterParameters getTrueConditionFilterParameters() {
		return EMPTY_FILTER_PARAMETERS;
	}

	@Override
	CubeFilterParameters getFalseConditionFilterParameters() {
		return TOTAL_FILTER_PARAMETERS;
	}

	/**
	 * Returns whether a DNF condition has more than one hierarchy whose conditions vary across branches.
	 *
	 * @param dnfDisjunctions result of {@link #toDnfDisjunctions(RexNode)}
	 * @return true if cross-hierarchy split
	 */
	boolean isCrossHierarchySplit(List<RexNode> dnfDisjunctions) {
		// With a single branch there is nothing to compare, so there can be no split.
		if (dnfDisjunctions.size() <= 1) {
			return false;
		}
		List<Map<HierarchyIdentifier, Set<RexNode>>> branchMaps = dnfDisjunctions.stream()
				.map(this::buildBranchHierarchyMap)
				.toList();
		// count the hierarchies whose conditions differ between branches
		Set<HierarchyIdentifier> allHierarchies = branchMaps.stream()
				.flatMap(m -> m.keySet().stream())
				.collect(Collectors.toSet());
		// A single varying hierarchy can still be handled by factorizing; only two or more of them
		// require separate translations.
		return allHierarchies.stream()
				.filter(h -> variesAcrossBranches(h, branchMaps))
				.count() > 1;
	}

	/**
	 * Intermediate structure to hold translation results and move them around as a stream.
	 *
	 * @param level     {@link ILevelInfo levelInfo} of the member
	 * @param condition the {@link ICondition}
	 */
	record CubeFilterParameters(ILevelInfo level, ICondition condition) {
	}

}
