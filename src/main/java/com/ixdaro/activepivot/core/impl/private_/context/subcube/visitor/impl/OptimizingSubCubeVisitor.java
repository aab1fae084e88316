/*
 * Wraps another sub-cube visitor and folds boolean constants before delegating to it. Calls to
 * and, or and not with an alwaysTrue or alwaysFalse operand, or with two identical operands, are
 * resolved here without calling the wrapped visitor. Leaf operations such as equals, the
 * comparisons, like and isInStr pass straight through, except that in with an empty iterator
 * becomes alwaysFalse. The constants are taken from the wrapped visitor once, at construction, and
 * the two-operand shortcuts test them by reference, so the shortcuts only fire when the wrapped
 * visitor returns those same instances.
 */
package com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.ISubCubeVisitor;
import com.ixdaro.tech.core.internal.function.Option;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implementation of {@link ISubCubeVisitor} which does actually not visit the provided
 * operations, but instead defers this to another {@link ISubCubeVisitor}.<br>
 * It has the additional property that it will check filters and {@code not apply} them if they are
 * basic {@link #alwaysTrue()} or {@link #alwaysFalse()} filters.
 *
 */
public final class OptimizingSubCubeVisitor<T> implements ISubCubeVisitor<T> {

	/** {@link ISubCubeVisitor} instance which is delegated to. */
	private final ISubCubeVisitor<T> underlying;
	private final T alwaysFalse;
	private final T alwaysTrue;

	/**
	 * Constructor.
	 *
	 * @param underlying underlying visitor
	 */
	public OptimizingSubCubeVisitor(final ISubCubeVisitor<T> underlying) {
		this.underlying = underlying;
		this.alwaysFalse = underlying.alwaysFalse();
		this.alwaysTrue = underlying.alwaysTrue();
	}

	@Override
	public T alwaysFalse() {
		return this.alwaysFalse;
	}

	@Override
	public T alwaysTrue() {
		return this.alwaysTrue;
	}

	@Override
	public T equals(int mappingCoord, Object value) {
		return this.underlying.equals(mappingCoord, value);
	}

	@Override
	public T in(int mappingCoord, Iterator<?> values) {
		// Only hasNext is called here, so a non-empty iterator reaches the wrapped visitor with no
		// element consumed.
		if (!values.hasNext()) {
			return this.alwaysFalse;
		}
		return this.underlying.in(mappingCoord, values);
	}

	@Override
	public T and(T v1, T v2) {
		// alwaysTrue is tested before alwaysFalse, so and(alwaysTrue, alwaysFalse) returns v2,
		// which is alwaysFalse, and the result is still correct.
		if (v1 == this.alwaysTrue) {
			return v2;
		} else if (v2 == this.alwaysTrue) {
			return v1;
		} else if (v1 == this.alwaysFalse || v2 == this.alwaysFalse) {
			return this.alwaysFalse;
		} else if (v1 == v2) {
			return v1;
		} else {
			return this.underlying.and(v1, v2);
		}
	}

	@Override
	public T and(List<T> values) {
		if (values.contains(this.alwaysFalse)) {
			return this.alwaysFalse;
		}
		// The list is copied only when it holds alwaysTrue. For example, [alwaysTrue, a,
		// alwaysTrue] becomes [a], and case 1 then returns a unchanged.
		final List<T> cleansedValues = values.contains(this.alwaysTrue)
			? values.stream().filter(value -> value != this.alwaysTrue).toList()
			: values;
		final T result;
		switch (cleansedValues.size()) {
			case 0:
				// The only value inside were alwaysTrue constants
				result = this.alwaysTrue;
				break;
			case 1:
				result = cleansedValues.get(0);
				break;
			case 2:
				// When two values remain, they go through the two-operand and, so that identical
				// operands still collapse to one without reaching the wrapped visitor.
				result = and(cleansedValues.get(0), cleansedValues.get(1));
				break;
			default:
				result = this.underlying.and(cleansedValues);
				break;
		}

		return result;
	}

	@Override
	public T or(T v1, T v2) {
		if (v1 == this.alwaysFalse) {
			return v2;
		} else if (v2 == this.alwaysFalse) {
			return v1;
		} else if (v1 == this.alwaysTrue || v2 == this.alwaysTrue) {
			return this.alwaysTrue;
		} else if (v1 == v2) {
			return v1;
		} else {
			return this.underlying.or(v1, v2);
		}
	}

	@Override
	public T or(List<T> values) {
		// An empty list yields alwaysFalse, as a disjunction of no terms matches nothing.
		if (values.contains(this.alwaysTrue)) {
			return this.alwaysTrue;
		} else if (values.isEmpty()) {
			return this.alwaysFalse;
		}
		// Even after alwaysTrue and the empty list are ruled out, dropping alwaysFalse can still
		// empty the list, as with [alwaysFalse, alwaysFalse]. Case 0 then turns the result back
		// into alwaysFalse.
		final List<T> cleansedValues = values.contains(this.alwaysFalse)
			? values.stream().filter(value -> value != this.alwaysFalse).toList()
			: values;

		final T result;
		switch (cleansedValues.size()) {
			case 0:
				// The only value inside were alwaysFalse constants
				result = this.alwaysFalse;
				break;
			case 1:
				result = cleansedValues.get(0);
				break;
			case 2:
				result = or(cleansedValues.get(0), cleansedValues.get(1));
				break;
			default:
				result = this.underlying.or(cleansedValues);
				break;
		}

		return result;
	}

	@Override
	public T not(T v1) {
		// Negating a constant returns the other cached constant.
		if (v1 == this.alwaysFalse) {
			return this.alwaysTrue;
		} else if (v1 == this.alwaysTrue) {
			return this.alwaysFalse;
		} else {
			return this.underlying.not(v1);
		}
	}

	@Override
	public T less(int mappingCoord, Object value) {
		return this.underlying.less(mappingCoord, value);
	}

	@Override
	public T lessOrEqual(int mappingCoord, Object value) {
		return this.underlying.lessOrEqual(mappingCoord, value);
	}

	@Override
	public T greater(int mappingCoord, Object value) {
		return this.underlying.greater(mappingCoord, value);
	}

	@Override
	public T greaterOrEqual(int mappingCoord, Object value) {
		return this.underlying.greaterOrEqual(mappingCoord, value);
	}

	@Override
	public T like(int mappingCoord, Pattern pattern) {
		return this.underlying.like(mappingCoord, pattern);
	}

	@Override
	public Option<T> isInStr(int mappingCoord, Collection<String> values) {
		return this.underlying.isInStr(mappingCoord, values);
	}

	@Override
	public boolean shouldIgnoreAnalysisLevels() {
		return this.underlying.shouldIgnoreAnalysisLevels();
	}

	@Override
	public T complete(T result) {
		// complete is always delegated, so any final step the wrapped visitor applies still runs
		// on results that were folded here.
		return this.underlying.complete(result);
	}
}
