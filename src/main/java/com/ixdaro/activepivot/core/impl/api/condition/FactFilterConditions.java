package com.ixdaro.activepivot.core.impl.api.condition;

import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.AndCondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;
import com.ixdaro.tech.core.api.filtering.impl.SubCondition;
import com.ixdaro.tech.core.api.filtering.impl.ToStringEqualCondition;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

/**
 * Fluent helper for building ICondition objects. Allowing to create readable filter conditions.
 */
public class FactFilterConditions {

	/**
	 * Only static builders are offered.
	 */
	private FactFilterConditions() {
		// Ensure none can instantiate
	}

	/** Builds a {@link AndCondition} with the given conditions. */
	public static ICondition and(ICondition op1, ICondition... others) {
		// The first condition is a separate parameter so that at least one operand is always
		// given; the rest are appended after it.
		return new AndCondition(ArrayUtil.toArray(ICondition.class, op1, others));
	}

	/** Builds a {@link OrCondition} with the given conditions. */
	public static ICondition or(ICondition op1, ICondition... others) {
		return new OrCondition(ArrayUtil.toArray(ICondition.class, op1, others));
	}

	/** Builds a {@link NotCondition} with the given condition. */
	public static ICondition not(ICondition op) {
		return new NotCondition(op);
	}

	/** Builds a {@link InCondition} with the given values. */
	public static ICondition in(String pathToData, Object[] values) {
		// Every leaf builder wraps its condition in a SubCondition so that it applies to the value
		// found at pathToData rather than to the whole fact.
		return new SubCondition(pathToData, new InCondition(values));
	}

	/** Builds a {@link InCondition} with the given values. */
	public static ICondition in(String pathToData, Object op1, Object... others) {
		// Collects op1 and the varargs into one array and delegates to the array overload, so both
		// forms build the same condition.
		return in(pathToData, ArrayUtil.toArray(Object.class, op1, others));
	}

	/** Builds a {@link EqualCondition} with the given value. */
	public static ICondition eq(String pathToData, Object value) {
		return new SubCondition(pathToData, new EqualCondition(value));
	}

	/** Builds a {@link LikeCondition} with the given value. */
	public static ICondition like(String pathToData, Object value) {
		return new SubCondition(pathToData, new LikeCondition(value));
	}

	/** Builds a {@link GreaterCondition} with the given value. */
	public static ICondition gt(String pathToData, Object value) {
		return new SubCondition(pathToData, new GreaterCondition(value));
	}

	/** Builds a {@link GreaterEqualCondition} with the given value. */
	public static ICondition gteq(String pathToData, Object value) {
		return new SubCondition(pathToData, new GreaterEqualCondition(value));
	}

	/** Builds a {@link LowerCondition} with the given value. */
	public static ICondition lt(String pathToData, Object value) {
		return new SubCondition(pathToData, new LowerCondition(value));
	}

	/** Builds a {@link LowerEqualCondition} with the given value. */
	public static ICondition lteq(String pathToData, Object value) {
		return new SubCondition(pathToData, new LowerEqualCondition(value));
	}

	/** Builds a {@link ToStringEqualCondition} with the given value. */
	public static ICondition strEq(String pathToData, String strValue) {
		// Compares against the value's string form, unlike eq which compares the value itself.
		return new SubCondition(pathToData, new ToStringEqualCondition(strValue));
	}

}
