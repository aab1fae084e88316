/*
 * Wraps one underlying measure and turns it into a CopperII.Drillup post-processor description. It
 * also keeps a list of hierarchy sets to marginalize. Only the hierarchies common to every set are
 * used: they become both the hierarchy dependencies and the "marginalizedHierarchies" property.
 * grandTotalExcluding copies the measure and appends one more set, so chained calls narrow the
 * result to the hierarchies named in every call. The measure's type is taken from the underlying
 * measure, and it does not need a data cube.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Copper measure for the CopperII.Drillup post processor.
 *
 * @see CopperMeasure#grandTotalExcluding(CopperHierarchy...)
 */
public class MarginalDrillupMeasure extends BaseCopperMeasure {

	protected final IInternalCopperMeasure underlyingMeasure;

	/**
	 * List of sets of hierarchies to marginalize.
	 *
	 * <p>Note that this collection is modifiable.
	 */
	protected final Collection<Collection<IInternalCopperHierarchy>> marginalizedHierarchySets = new ArrayList<>();

	public MarginalDrillupMeasure(
			IInternalCopperMeasure underlyingMeasure,
			MeasureMetadata metadata,
			ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
			Collection<Collection<IInternalCopperHierarchy>> marginalizedHierarchySets
	) {
		super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);

		this.underlyingMeasure = underlyingMeasure;
		// Only the outer list is copied. A later add on this instance's list does not change the
		// caller's collection, but the inner sets are still the same objects.
		this.marginalizedHierarchySets.addAll(marginalizedHierarchySets);
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// Dependencies are the intersection of the sets, not their union. If no set is stored,
		// this throws IllegalStateException, as do validate and toMeasureDescription.
		return intersectMarginalizedHierarchies();
	}

	@Override
	protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
		return MarginalDrillupMeasure.Factory.INSTANCE.createFrom(this, metadata);
	}

	@Override
	public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
		return MarginalDrillupMeasure.Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
	}

	@Override
	public MarginalDrillupMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
		return MarginalDrillupMeasure.Factory.INSTANCE.createFrom(this, newDependencies);
	}

	@Override
	public int computeType(IInternalCopperContext context) {
		return context.getMeasureType(underlyingMeasure);
	}

	@Override
	public void validate(IInternalCopperContext context) {
		// Only the hierarchies in the intersection are checked for existence; a hierarchy that
		// appears in just one set is not checked.
		getHierarchyDependencies().forEach(context::ensureExist);
	}

	@Override
	public boolean needsDataCube() {
		return false;
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		Set<HierarchyIdentifier> marginalizedHierarchies = intersectMarginalizedHierarchies();
		PropertiesCodec codec = initializePropertiesCodec(context, underlyingMeasure)
				.write("marginalizedHierarchies", marginalizedHierarchies)
				.write("nullAtTopLevels", false);
		return new PostProcessorDescription(context.getMeasureName(this), "CopperII.Drillup", codec.getTarget());
	}

	/**
	 * Intersects all the sets of marginalized hierarchies.
	 *
	 * @return the hierarchies common to all the marginalization sets
	 * @throws IllegalStateException if there is no set of marginalized hierarchies
	 */
	private Set<HierarchyIdentifier> intersectMarginalizedHierarchies() {
		// Each set is mapped to a fresh set of identifiers. The first fresh set then serves as the
		// accumulator and is narrowed in place by retainAll. For example, sets {A,B} and {B,C}
		// give {B}. An empty list reaches orElseThrow.
		return marginalizedHierarchySets.stream()
				.map(set -> set.stream()
						.map(IInternalCopperHierarchy::getIdentifier)
						.collect(Collectors.toSet()))
				.reduce((acc, set) -> {
					acc.retainAll(set);
					return acc;
				})
				.orElseThrow(() -> new IllegalStateException("Marginal drill-up measure " + getName() + " does not have any sets of marginalized hierarchies"));
	}

	@Override
	public CopperMeasure grandTotalExcluding(CopperHierarchy... hierarchies) {
		List<IInternalCopperHierarchy> marginalizedHierarchies = new ArrayList<>(hierarchies.length);
		Arrays.stream(hierarchies)
				.map(IInternalCopperHierarchy.class::cast)
				.forEach(marginalizedHierarchies::add);
		// Casting null to MeasureMetadata selects the metadata overload of createFrom, rather than
		// the List or ContinuousQueryHandlerParameters overloads, and leaves the copy with null
		// metadata.
		MarginalDrillupMeasure newMeasure = MarginalDrillupMeasure.Factory.INSTANCE.createFrom(this, (MeasureMetadata) null);
		// The new set is added to the copy's own list, so this measure is left unchanged. For
		// example, a measure holding [{A,B}] called with (B,C) yields a copy holding
		// [{A,B},{B,C}], whose marginalized hierarchies are {B}.
		newMeasure.marginalizedHierarchySets.add(marginalizedHierarchies);
		return newMeasure;
	}

	public static class Factory extends BaseCopperMeasureFactory<MarginalDrillupMeasure> {

		public static final Factory INSTANCE = new Factory();

		public MarginalDrillupMeasure create(
				IInternalCopperMeasure underlyingMeasure,
				MeasureMetadata metadata,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
				Collection<Collection<IInternalCopperHierarchy>> marginalizedHierarchySets
		) {
			return bootstrap(new MarginalDrillupMeasure(
					underlyingMeasure,
					metadata,
					continuousQueryHandlerParameters,
					marginalizedHierarchySets
			));
		}

		@Override
		public MarginalDrillupMeasure createFrom(
				MarginalDrillupMeasure measure,
				List<IInternalCopperMeasure> dependencies
		) {
			// The first new dependency replaces the underlying measure; the hierarchy sets are
			// carried over and copied again by the constructor.
			return create(
					dependencies.get(0),
					measure.metadata,
					measure.continuousQueryHandlerParameters,
					measure.marginalizedHierarchySets
			);
		}

		@Override
		public MarginalDrillupMeasure createFrom(
				MarginalDrillupMeasure measure,
				ContinuousQueryHandlerParameters continuousQueryHandlerParameters
		) {
			return create(
					measure.underlyingMeasure,
					measure.metadata,
					continuousQueryHandlerParameters,
					measure.marginalizedHierarchySets
			);
		}

		@Override
		protected MarginalDrillupMeasure createFromSafely(MarginalDrillupMeasure measure, MeasureMetadata metadata) {
			return create(
					measure.underlyingMeasure,
					metadata,
					measure.continuousQueryHandlerParameters,
					measure.marginalizedHierarchySets
			);
		}

		@Override
		public String createDefaultName(MarginalDrillupMeasure measure) {
			StringBuilder nameBuilder = new StringBuilder(measure.underlyingMeasure.getName());
			// The sizes of all sets are summed, so the ".grandTotal" suffix is used only when
			// every set is empty, for example a name like "x.grandTotal". Otherwise the whole list
			// is appended in its toString form.
			if (measure.marginalizedHierarchySets.stream().mapToInt(Collection::size).sum() == 0) {
				nameBuilder.append(".grandTotal");
			} else {
				nameBuilder.append(".marginalDrillup(");
				nameBuilder.append(measure.marginalizedHierarchySets);
				nameBuilder.append(")");
			}
			return nameBuilder.toString();
		}

	}
}
