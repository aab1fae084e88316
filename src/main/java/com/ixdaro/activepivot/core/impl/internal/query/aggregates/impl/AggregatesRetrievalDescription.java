package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.core.internal.util.SerializationUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Constitutes a description of an input for the aggregated values retrieval system that will be
 * used by a subcube.
 *
 */
public class AggregatesRetrievalDescription
		implements IAggregatesRetrievalDescription, Externalizable {

	/**
	 * Bumping this value makes streams written by the other value unreadable; the externalized
	 * form holds only location and measures.
	 */
	private static final long serialVersionUID = 60100L;

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(AggregatesRetrievalDescription.class.getName());

	/** Underlying aggregates retrieval definition */
	protected AggregatesRetrievalDefinition underlying;

	/** Empty public constructor for externalization */
	public AggregatesRetrievalDescription() {
		super();
	}

	/**
	 * Descriptionnal constructor.
	 *
	 * @param location The location corresponding to the values to be retrieved.
	 * @param filter  The filter on the values to be retrieved.
	 * @param measures  The measures of the values to be retrieved.
	 */
	public AggregatesRetrievalDescription(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures
	) {
		// All three inputs are checked before the definition is built, so a live instance never
		// holds a null location, a null filter or an empty measure collection.
		underlying = new AggregatesRetrievalDefinition(
				Objects.requireNonNull(location, "The location cannot be null."),
				Objects.requireNonNull(filter, () -> "The filter cannot be null. Please use " + CubeFilter.class.getSimpleName() + ".NO_FILTER instead."),
				CollectionUtil.requireNonEmpty(measures, "A retrieval without measures is useless.")
		);
	}

	/**
	 * Descriptionnal constructor.
	 *
	 * @param location The location corresponding to the values to be retrieved.
	 * @param filter  The filter on the values to be retrieved.
	 * @param measure  The measure of the values to be retrieved.
	 */
	public AggregatesRetrievalDescription(
			final ILocation location,
			final ICubeFilter filter,
			final IMeasureMember measure
	) {
		// A null measure becomes a one-element set holding null, which passes the non-empty check.
		this(location, filter, Collections.singleton(measure));
	}


	@Override
	public ILocation getLocation() {
		return underlying.getLocation();
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return underlying.getMeasures();
	}

	@Override
	public ICubeFilter getFilter() {
		return underlying.getFilter();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("AggregatesRetrievalDescription [")
				.append("location=")
				.append(this.getLocation())
				.append(", measures=")
				.append(this.getMeasures())
				.append(", filter=")
				.append(this.getFilter())
				.append("]");
		return builder.toString();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Write order is location then measures, and readExternal must read them in that same
		// order.
		InternalLocationUtil.writeExternal(this.getLocation(), out);
		SerializationUtil.writeExternalCollection(out, this.getMeasures());
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final ILocation location = InternalLocationUtil.readExternal(in);
		// Measures come back as a HashSet, so order and duplicates from the writing side are not
		// kept.
		final HashSet<IMeasureMember> measures = SerializationUtil.readExternalCollection(in, new HashSet<>());
		// The filter is not serialized, so an object restored this way has no filter.
		underlying = new AggregatesRetrievalDefinition(location, CubeFilter.NO_FILTER, measures);
	}

	/**
	 *
	 * Computes description of retrievals to be made for a batch of locations and measures.
	 *
	 * @param locations The locations retrievals shall be constructed for.
	 * @param measureNames The names of the measures retrievals shall be constructed for.
	 * @param measuresProvider The object that will be used to load measures from their names. (To load all measures, use the cube).
	 * @param cubeFilter the cube filter for the whole batch
	 * @return The {@link IAggregatesRetrievalDescription description} of the retrievals to be performed for the input.
	 */
	public static Set<IAggregatesRetrievalDescription> toRetrievalsDescription(
			final Collection<? extends ILocation> locations,
			final Collection<String> measureNames,
			final IMeasuresProvider measuresProvider,
			final ICubeFilter cubeFilter) {
		final Set<IAggregatesRetrievalDescription> retrievals = new HashSet<>();
		toRetrievalsDescription(locations, measureNames, measuresProvider, retrievals, cubeFilter);
		return retrievals;
	}

	/**
	 *
	 * Computes description of retrievals to be made for a batch of locations and measures.
	 *
	 * @param locations The locations retrievals shall be constructed for.
	 * @param measureNames The names of the measures retrievals shall be constructed for.
	 * @param measuresProvider The object that will be used to load measures from their names. (To load all measures, use the cube).
	 * @param retrievals  The {@link IAggregatesRetrievalDescription descriptions} of the retrievals to be performed for the input. The descriptions created by this class will be added to it.
	 * @param cubeFilter the cube filter for the whole batch
	 */
	public static void toRetrievalsDescription(
			final Collection<? extends ILocation> locations,
			final Collection<String> measureNames,
			final IMeasuresProvider measuresProvider,
			final Set<IAggregatesRetrievalDescription> retrievals,
			final ICubeFilter cubeFilter) {

		final Set<IMeasureMember> measureMembers = getMeasureMembersByName(measureNames, measuresProvider);
		// Unknown names are dropped, so if none resolve nothing is added; this also keeps the
		// constructor's non-empty check from throwing.
		if (measureMembers.isEmpty()) {
			return;
		}

		for (final ILocation location : locations) {
			// Every location shares the same measure set and filter; duplicates collapse in the
			// set through equals on the underlying definition.
			retrievals.add(new AggregatesRetrievalDescription(location, cubeFilter, measureMembers));
		}
	}

	/**
	 * Gets a set of {@link IMeasureMember measure members} from a provider.
	 *
	 * @param measureNames  The names of the measures.
	 * @param measuresProvider The object that will be used to load measures from their names. (To load all measures, use the cube).
	 * @return The measure members corresponding to the given names.
	 */
	public static Set<IMeasureMember> getMeasureMembersByName(
			final Collection<String> measureNames,
			final IMeasuresProvider measuresProvider
	) {
		final Set<IMeasureMember> measureMembers = new HashSet<>();
		// Names that resolve to the same member collapse into one entry; a null result is logged
		// and skipped, not thrown.
		for (final String measureName : measureNames) {
			final IMeasureMember measure = measuresProvider.getMeasure(measureName);
			if (measure != null) {
				measureMembers.add(measure);
			} else {
				LOGGER.log(Level.INFO, "Unknown measure: " + measureName);
			}
		}
		return measureMembers;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing and equality go only through the underlying definition, so two descriptions
		// match exactly when their definitions do.
		result = prime * result + ((underlying == null) ? 0 : underlying.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a base instance even with
		// the same definition.
		if (getClass() != obj.getClass())
			return false;
		final AggregatesRetrievalDescription other = (AggregatesRetrievalDescription) obj;
		if (underlying == null) {
			if (other.underlying != null)
				return false;
		} else if (!underlying.equals(other.underlying))
			return false;
		return true;
	}



}
