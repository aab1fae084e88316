package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Description of the aggregates cache of a cube: its capacity (negative: no cache), whether the
 * selected measures are the only cached ones (include mode) or the only ones not cached, and the
 * branches on which the cache is used (none: every branch).
 */
@Getter
@Setter
public final class AggregatesCacheDescription implements IAggregatesCacheDescription {

	private static final long serialVersionUID = 60100L;

	/** Capacity of the cache used when none is described: no cache. */
	public static final int DEFAULT_SIZE = -1;

	/** Maximum number of cached aggregates; negative means no cache. */
	private int size;

	/** True if only the selected measures are cached, false if all but them are. */
	private boolean includeMode;

	/** The selected measures; null or empty selects every measure. */
	private String[] selectedMeasures;

	/** The branches on which the cache is used; null or empty means every branch. */
	private String[] branches;

	/** A description without cache. */
	public AggregatesCacheDescription() {
		// Size -1 turns the cache off. Include mode with no selection covers every measure once a
		// size is set.
		this(DEFAULT_SIZE, true, null, null);
	}

	public AggregatesCacheDescription(
			final int size,
			final boolean includeMode,
			final String[] selectedMeasures,
			final String[] branches) {
		this.size = size;
		this.includeMode = includeMode;
		this.selectedMeasures = selectedMeasures;
		this.branches = branches;
	}

	/**
	 * This varargs form takes the place of the setter Lombok would generate, so branch names can
	 * be passed one by one. The array is kept as given, not copied.
	 */
	@Override
	public void setBranches(final String... defaultBranches) {
		this.branches = defaultBranches;
	}

	/**
	 * Only null entries are rejected. The size, the mode and empty arrays are all accepted as they
	 * are.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		if (this.selectedMeasures != null && Arrays.asList(this.selectedMeasures).contains(null)) {
			throw new DescriptionException("The measures selected for the aggregates cache must not be null.");
		}
		if (this.branches != null && Arrays.asList(this.branches).contains(null)) {
			throw new DescriptionException("The branches of the aggregates cache must not be null.");
		}
	}

	/**
	 * The arrays are copied so the clone and its source can be changed separately, since Lombok's
	 * getters hand out these same arrays.
	 */
	@Override
	public AggregatesCacheDescription clone() {
		try {
			final AggregatesCacheDescription clone = (AggregatesCacheDescription) super.clone();
			clone.selectedMeasures = this.selectedMeasures == null ? null : this.selectedMeasures.clone();
			clone.branches = this.branches == null ? null : this.branches.clone();
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	/**
	 * Arrays compare by content and order, so {"a","b"} and {"b","a"} differ, and a null array
	 * does not equal an empty one.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AggregatesCacheDescription that)) {
			return false;
		}
		return this.size == that.size
				&& this.includeMode == that.includeMode
				&& Arrays.equals(this.selectedMeasures, that.selectedMeasures)
				&& Arrays.equals(this.branches, that.branches);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.size, this.includeMode, Arrays.hashCode(this.selectedMeasures), Arrays.hashCode(this.branches));
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("size", this.size)
				.append("includeMode", this.includeMode)
				.append("selectedMeasures", Arrays.toString(this.selectedMeasures))
				.append("branches", Arrays.toString(this.branches))
				.toString();
	}
}
