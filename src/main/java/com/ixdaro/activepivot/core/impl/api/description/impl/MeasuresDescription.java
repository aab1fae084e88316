package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAdvancedAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasuresDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The measures of a cube. All of them are kept in one list, {@link #getValues()}, in their
 * order; the typed lists (native, aggregated, advanced aggregated, post-processed) are live
 * views of that list, so a measure added through either is seen through the other.
 */
public final class MeasuresDescription extends ADescriptionWithImports<IMeasureMemberDescription>
		implements IMeasuresDescription {

	private static final long serialVersionUID = 60100L;

	/** Names of the measures shown when a query names none. */
	private String[] defaultMeasures;

	public MeasuresDescription() {
		super();
	}

	@Override
	public List<INativeMeasureDescription> getNativeMeasures() {
		// Each call builds a new view. Views read the values field on every access, so they keep
		// working after replace assigns a new list.
		return new TypedView<>(INativeMeasureDescription.class);
	}

	@Override
	public List<IAggregatedMeasureDescription> getAggregatedMeasuresDescription() {
		return new TypedView<>(IAggregatedMeasureDescription.class);
	}

	@Override
	public List<IAdvancedAggregatedMeasureDescription> getAdvancedAggregatedMeasuresDescription() {
		return new TypedView<>(IAdvancedAggregatedMeasureDescription.class);
	}

	@Override
	public List<IPostProcessorDescription> getPostProcessorsDescription() {
		return new TypedView<>(IPostProcessorDescription.class);
	}

	@Override
	public void setNativeMeasures(final List<INativeMeasureDescription> nativeMeasures) {
		replace(INativeMeasureDescription.class, nativeMeasures);
	}

	@Override
	public void setAggregatedMeasuresDescription(final List<IAggregatedMeasureDescription> aggregatedMeasuresDescription) {
		replace(IAggregatedMeasureDescription.class, aggregatedMeasuresDescription);
	}

	@Override
	public void setAdvancedAggregatedMeasuresDescription(
			final List<IAdvancedAggregatedMeasureDescription> advancedAggregatedMeasuresDescription) {
		replace(IAdvancedAggregatedMeasureDescription.class, advancedAggregatedMeasuresDescription);
	}

	@Override
	public void setPostProcessorsDescription(final List<IPostProcessorDescription> postProcessorsDescription) {
		replace(IPostProcessorDescription.class, postProcessorsDescription);
	}

	@Override
	public String[] getDefaultMeasures() {
		return this.defaultMeasures;
	}

	@Override
	public void setDefaultMeasures(final String[] defaultMeasures) {
		this.defaultMeasures = defaultMeasures;
	}

	/** Removes the measures of the given type and appends the given ones. */
	private void replace(final Class<?> type, final List<? extends IMeasureMemberDescription> measures) {
		// Works on a copy and assigns it at the end, so the list object held before the call is
		// never modified.
		final List<IMeasureMemberDescription> kept = new ArrayList<>(this.values);
		// type.isInstance also matches implementors of subtypes of the type, so those measures are
		// removed too.
		kept.removeIf(type::isInstance);
		if (measures != null) {
			// The given measures go after every kept measure, so a replaced type moves to the end
			// of the order. A null list only removes.
			kept.addAll(measures);
		}
		this.values = kept;
	}

	/**
	 * Validates each measure and checks that no two measures share a name and that the default
	 * measures exist.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		final Set<String> names = new HashSet<>();
		// Names are collected across all types, so two measures of different kinds with the same
		// name also clash.
		for (final IMeasureMemberDescription measure : this.values) {
			measure.validate(parameters);
			if (!names.add(measure.getName())) {
				throw new DescriptionException("The measure " + measure.getName() + " is defined more than once.");
			}
		}
		// Runs only after every name is gathered, so a default may name any measure whatever its
		// position. An empty array passes.
		if (this.defaultMeasures != null) {
			for (final String defaultMeasure : this.defaultMeasures) {
				if (!names.contains(defaultMeasure)) {
					throw new DescriptionException("The default measure " + defaultMeasure + " is not a measure of the cube.");
				}
			}
		}
	}

	@Override
	public MeasuresDescription clone() {
		try {
			final MeasuresDescription clone = (MeasuresDescription) super.clone();
			final List<IMeasureMemberDescription> copy = new ArrayList<>(this.values.size());
			for (final IMeasureMemberDescription measure : this.values) {
				// Each measure is cloned, so the copy's list holds other measure objects than this
				// one's.
				copy.add(measure.clone());
			}
			clone.values = copy;
			clone.defaultMeasures = this.defaultMeasures == null ? null : this.defaultMeasures.clone();
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		// The cast relies on super.equals being false for anything that is not a
		// MeasuresDescription; && skips the cast in that case.
		return super.equals(o) && Arrays.equals(this.defaultMeasures, ((MeasuresDescription) o).defaultMeasures);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), Arrays.hashCode(this.defaultMeasures));
	}

	@Override
	public String toString() {
		return "MeasuresDescription " + this.values;
	}

	/**
	 * The measures of {@link #values} of one type, in their order. Writes go to {@link #values}.
	 */
	private final class TypedView<T> extends AbstractList<T> {

		private final Class<T> type;

		private TypedView(final Class<T> type) {
			this.type = type;
		}

		/** @return the position in {@link #values} of the index-th measure of the type */
		private int position(final int index) {
			// Counts matches of the type starting from -1. Example: values [N, A, N] and the
			// native type give position 2 for index 1. A negative or too large index reaches the
			// throw.
			int seen = -1;
			for (int i = 0; i < MeasuresDescription.this.values.size(); i++) {
				if (this.type.isInstance(MeasuresDescription.this.values.get(i)) && ++seen == index) {
					return i;
				}
			}
			throw new IndexOutOfBoundsException(index);
		}

		@Override
		public T get(final int index) {
			// Each access scans values from the start, so iterating a view takes quadratic time in
			// the number of measures.
			return this.type.cast(MeasuresDescription.this.values.get(position(index)));
		}

		@Override
		public int size() {
			return (int) MeasuresDescription.this.values.stream().filter(this.type::isInstance).count();
		}

		@Override
		public T set(final int index, final T element) {
			// The element takes the typed measure's slot, keeping its place among measures of
			// other types.
			return this.type.cast(MeasuresDescription.this.values.set(position(index), (IMeasureMemberDescription) element));
		}

		@Override
		public void add(final int index, final T element) {
			// Example: values [N, A, N] and the native view. add(1, x) inserts before the second
			// native, giving [N, A, x, N]. add(2, x) equals size and appends after every measure
			// of any type.
			final int size = size();
			final int at = index == size ? MeasuresDescription.this.values.size() : position(index);
			MeasuresDescription.this.values.add(at, (IMeasureMemberDescription) element);
		}

		@Override
		public T remove(final int index) {
			return this.type.cast(MeasuresDescription.this.values.remove(position(index)));
		}
	}
}
