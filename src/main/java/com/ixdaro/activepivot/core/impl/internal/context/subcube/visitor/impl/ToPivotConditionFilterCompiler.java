/*
 * Turns the callbacks of a filter walk into a tree of ICondition objects: leaf calls build
 * equality, membership, comparison or pattern conditions, and and/or/not calls combine them. Every
 * leaf method ignores mappingCoord, so a condition does not record which coordinate it was built
 * for. A null value is read as "no restriction" and yields TRUE. The analysis-level flag is stored
 * here and only reported back through shouldIgnoreAnalysisLevels.
 */
package com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.AndCondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pivot condition visitors for a standard filter.
 *
 */
public class ToPivotConditionFilterCompiler implements IFilterVisitor<ICondition> {

	/**
	 * The visitor that does not ignore the filters of the analysis levels.
	 */
	public static final ToPivotConditionFilterCompiler WITH_ANALYSIS_LEVEL = new ToPivotConditionFilterCompiler(false);

	/**
	 * Set once in the constructor; this class reads it only in shouldIgnoreAnalysisLevels and
	 * never while building conditions.
	 */
	protected final boolean shouldIgnoreAnalysisLevels;

	public ToPivotConditionFilterCompiler(boolean shouldIgnoreAnalysisLevels) {
		this.shouldIgnoreAnalysisLevels = shouldIgnoreAnalysisLevels;
	}

	@Override
	public boolean shouldIgnoreAnalysisLevels() {
		return shouldIgnoreAnalysisLevels;
	}

	@Override
	public ICondition alwaysFalse() {
		return FalseCondition.FALSE;
	}

	@Override
	public ICondition alwaysTrue() {
		return TrueCondition.TRUE;
	}

	@Override
	public ICondition equals(int mappingCoord, Object value) {
		// Equality with null is not built; the member is treated as unrestricted, so the result is
		// TRUE.
		if(value == null) {
			return alwaysTrue();
		} else {
			return new EqualCondition(value);
		}
	}

	@Override
	public ICondition in(int mappingCoord, Iterator<?> valuesIt) {
		final List<Object> values = new ArrayList<>();
		while(valuesIt.hasNext()){
			final Object next = valuesIt.next();
			// A single null member short-circuits the whole membership test to TRUE, drops the
			// values gathered so far and leaves the rest of the iterator unread.
			if(next == null) {
				return alwaysTrue();
			} else {
				values.add(next);
			}
		}

		// An empty set matches nothing.
		if(values.isEmpty()) {
			return alwaysFalse();
		} else if(values.size() == 1 ) {
			// A one-value set collapses to equality: [5] gives EqualCondition(5), while [5, 7]
			// gives InCondition.
			return equals(mappingCoord, values.get(0));
		} else {
			return new InCondition(values);
		}
	}

	@Override
	public ICondition and(ICondition v1, ICondition v2) {
		return new AndCondition(Arrays.asList(v1, v2));
	}

	@Override
	public ICondition and(List<ICondition> values) {
		// Any FALSE operand makes the conjunction FALSE; this relies on List.contains and so on
		// the equality of FalseCondition. TRUE operands are kept, and the two-argument form does
		// no such check.
		if(values.contains(alwaysFalse())) {
			return alwaysFalse();
		} else {
			return new AndCondition(values);
		}
	}

	@Override
	public ICondition or(ICondition v1, ICondition v2) {
		return new OrCondition(Arrays.asList(v1, v2));
	}

	@Override
	public ICondition or(List<ICondition> values) {
		// Unlike the list form of and, no operand is simplified here.
		return new OrCondition(values);
	}

	@Override
	public ICondition not(ICondition v1) {
		return new NotCondition(v1);
	}

	@Override
	public ICondition less(int mappingCoord, Object value) {
		// Like the other comparisons, this ignores the coordinate and restricts only by value.
		return new LowerCondition(value, true);
	}

	@Override
	public ICondition lessOrEqual(int mappingCoord, Object value) {
		return new LowerEqualCondition(value, true);
	}

	@Override
	public ICondition greater(int mappingCoord, Object value) {
		return new GreaterCondition(value, true);
	}

	@Override
	public ICondition greaterOrEqual(int mappingCoord, Object value) {
		return new GreaterEqualCondition(value, true);
	}

	@Override
	public ICondition like(int mappingCoord, Pattern pattern) {
		return new LikeCondition(pattern);
	}


}
