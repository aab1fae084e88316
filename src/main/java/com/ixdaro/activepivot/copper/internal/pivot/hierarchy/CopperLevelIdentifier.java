/*
 * Adapts a LevelIdentifier to the internal Copper level interface and builds filters and derived
 * values on that level. Each comparison method wraps a condition from the filtering library in a
 * SingleCopperLevelCondition bound to this level's identifier. map wraps a function in
 * InternalCopperLevelValues, and at pairs this level with another level's identifier in a
 * ShiftMeasure.CopperLevelShift. Lombok derives equals and hashCode from the single wrapped
 * identifier, so two instances that wrap equal identifiers are equal.
 */
package com.ixdaro.activepivot.copper.internal.pivot.hierarchy;

import com.ixdaro.activepivot.copper.api.CopperLevelsAt;
import com.ixdaro.activepivot.copper.private_.measure.ShiftMeasure;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.InternalCopperLevelValues;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.SingleCopperLevelCondition;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelCondition;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelValues;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.function.SerializablePredicate;

import java.io.Serializable;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/** The Copper Level implementation backed by a {@link LevelIdentifier}. */
@EqualsAndHashCode
public class CopperLevelIdentifier implements IInternalCopperLevel {

	private final LevelIdentifier underlying;

	public CopperLevelIdentifier(@NonNull LevelIdentifier levelIdentifier) {
		this.underlying = levelIdentifier;
	}

	@Override
	public String getDimensionName() {
		return underlying.getDimensionName();
	}

	@Override
	public String getHierarchyName() {
		return underlying.getHierarchyName();
	}

	@Override
	public String getLevelName() {
		return underlying.getLevelName();
	}

	@Override
	public LevelIdentifier getIdentifier() {
		return underlying;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <I> CopperLevelValues map(SerializableFunction<I, Object> mapper) {
		return new InternalCopperLevelValues(this, (SerializableFunction) mapper);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <I> CopperLevelCondition mapToBoolean(SerializablePredicate<I> predicate) {
		return new SingleCopperLevelCondition(
				(ICondition & Serializable) o -> predicate.test((I) o), getIdentifier());
	}

	@Override
	public CopperLevelCondition eq(Object o) {
		return new SingleCopperLevelCondition(new EqualCondition(o), getIdentifier());
	}

	@Override
	public CopperLevelCondition neq(Object o) {
		// Not-equal is built by negating an EqualCondition rather than by a dedicated condition
		// class.
		return new SingleCopperLevelCondition(new NotCondition(new EqualCondition(o)), getIdentifier());
	}

	@Override
	public CopperLevelCondition gt(Object o) {
		return new SingleCopperLevelCondition(new GreaterCondition(o), getIdentifier());
	}

	@Override
	public CopperLevelCondition geq(Object o) {
		return new SingleCopperLevelCondition(new GreaterEqualCondition(o), getIdentifier());
	}

	@Override
	public CopperLevelCondition lt(Object o) {
		return new SingleCopperLevelCondition(new LowerCondition(o), getIdentifier());
	}

	@Override
	public CopperLevelCondition leq(Object o) {
		return new SingleCopperLevelCondition(new LowerEqualCondition(o), getIdentifier());
	}

	@Override
	public CopperLevelCondition isin(Object... objects) {
		// This overload and the Collection one below both build an InCondition, so the two should
		// match the same members.
		return new SingleCopperLevelCondition(new InCondition(objects), getIdentifier());
	}

	@Override
	public CopperLevelCondition isin(Collection<?> objects) {
		return new SingleCopperLevelCondition(new InCondition(objects), getIdentifier());
	}

	public CopperLevelsAt at(CopperLevel valueLevel) {
		// The value level is cast to IInternalCopperLevel to reach its identifier. A CopperLevel
		// that does not implement that interface throws a ClassCastException here.
		return new ShiftMeasure.CopperLevelShift(underlying, ((IInternalCopperLevel) valueLevel).getIdentifier());
	}

	@Override
	public String toString() {
		// Prints, for example, Level[dimension=D, hierarchy=H, level=L].
		final StringBuilder sb = new StringBuilder("Level[");
		sb.append("dimension=").append(this.getDimensionName());
		sb.append(", hierarchy=").append(this.getHierarchyName());
		sb.append(", level=").append(this.getLevelName());
		sb.append("]");
		return sb.toString();
	}
}
