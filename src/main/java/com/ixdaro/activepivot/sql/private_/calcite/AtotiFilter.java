package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.activepivot.sql.private_.calcite.condition.AConditionTranslator;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionToCubeFilterTranslator;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionToCubeRestrictionTranslator;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslation;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslationContext;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.jspecify.annotations.Nullable;

public class AtotiFilter extends Filter implements AtotiRel {

	/**
	 * Creates an AtotiFilter.
	 *
	 * @param cluster   Cluster that this relational expression belongs to
	 * @param traitSet  Traits
	 * @param input     Input relational expression
	 * @param condition Boolean expression which determines whether a row is allowed to pass
	 */
	public AtotiFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RexNode condition) {
		super(cluster, traitSet, input, condition);
	}

	@Override
	public AtotiFilter copy(RelTraitSet relTraitSet, RelNode input, RexNode condition) {
		return new AtotiFilter(getCluster(), relTraitSet, input, condition);
	}

	/**
	 * The cost is infinite if the {@link Aggregate} is below the filter.
	 * The cost is infinite if the filter references a measure.
	 * The cost is zero otherwise.
	 */
	@Override
	public @Nullable RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
		// Makes the planner keep filters above an aggregation, a HAVING clause for example,
		// outside the Atoti convention.
		if (CalciteNodeUtil.toActualInput(input) instanceof Aggregate) {
			return planner.getCostFactory().makeInfiniteCost();
		}
		// Filters on measures are likewise kept out of the Atoti convention.
		if (FilterUtil.referencesMeasure(this)) {
			return planner.getCostFactory().makeInfiniteCost();
		}
		return planner.getCostFactory().makeZeroCost();
	}

	/**
	 * Returns a list of condition translations from the condition of this filter.
	 *
	 * @param context the context of the translation
	 * @return the list of {@link ConditionTranslation}s from this filter.
	 */
	public List<ConditionTranslation<?>> translate(final ConditionTranslationContext context) {
		// A feature flag chooses between cube-restriction and cube-filter translation.
		final AConditionTranslator<?, ?> translator = FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isEnabled() ?
				new ConditionToCubeRestrictionTranslator(context) :
				new ConditionToCubeFilterTranslator(context);
		try {
			return doTranslateAll(translator, condition);
		} catch (final UnsupportedSqlPartException e) {
			// Adds the SQL text to the error so that the failing query is reported to the caller.
			throw new UnsupportedSqlQueryException(getSqlQuery(), e.getErrorCode(), e.getDescription());
		}
	}

	/**
	 * The helper captures the translator's type parameters so that its typed list can be widened
	 * to wildcard translations.
	 */
	private static <T, P> List<ConditionTranslation<?>> doTranslateAll(
			AConditionTranslator<T, P> translator,
			RexNode condition
	) throws UnsupportedSqlPartException {
		List<ConditionTranslation<T>> typed = translator.translate(condition);
		List<ConditionTranslation<?>> wildcard = new ArrayList<>(typed.size());
		wildcard.addAll(typed);
		return wildcard;
	}
}
