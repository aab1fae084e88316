/*
 * Implements an analysis aggregation procedure that places each retrieved point into a bucket
 * computed from other levels' coordinates and, optionally, underlying measure values. The
 * constructor reads the bucketer, the source levels and the underlying measures from the
 * description properties, and prepares a filter compiler restricted to this hierarchy. When a
 * query expresses this hierarchy, buildRequestScope expands the request onto the source levels and
 * registers the measures. createContext then builds one BucketerContext per query, and
 * mapToFullLocation asks that context for each point's bucket before handing the rewritten target
 * location to the consumer. The context reuses its buffers, so its state is mutated on every
 * point.
 */
package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.ToPivotConditionFilterCompiler;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.ABasicAggregationProcedure;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AnalysisAggregationProcedureFactory;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Procedure whose context type is the nested BucketerContext, which carries the per-query buffers
 * and conditions used by mapToFullLocation.
 */
public class BucketingAnalysisAggregationProcedure extends ABasicAggregationProcedure<BucketingAnalysisAggregationProcedure.BucketerContext> {

	/**
	 * Key under which the nested Factory registers this procedure.
	 */
	public static final String PLUGIN_KEY = "CopperII.BucketingAnalysisAggregationProcedure";

	/**
	 * Property key whose value is cast to the bucketing function in the constructor.
	 */
	public static final String BUCKETER = "bucketer";

	/**
	 * Property key from which the source levels are read through PropertiesCodec.
	 */
	public static final String BUCKET_LEVEL_DESCRIPTION = "bucketLevelDescription";

	/**
	 * One {hierarchy ordinal - 1, level ordinal} pair per source level, in the order the bucketer
	 * receives level values after the constructor applies the reordering.
	 */
	protected final List<int[]> toBucketOrdinals;

	protected final ILevelInfo bucketLevelInfo;
	/**
	 * Same pair form for the bucket level; lookups through the hierarchical mapping add 1 back, so
	 * a hierarchy of ordinal 3 and level 1 is stored as {2, 1} and resolved with getCoordinate(3,
	 * 1).
	 */
	protected final int[] bucketOrdinals;

	/**
	 * Must be an InternalCopperLevelValues.BucketerFunction, because the constructor casts it to
	 * read its level reordering and would throw ClassCastException otherwise.
	 */
	protected BiFunction<Object[], Object[], Object> bucketer;

	protected final Function<AllFilters, ICondition> filterCompiler;

	protected final List<IMeasureMember> underlyingMeasures;

	private final IHierarchicalMapping hierarchicalMapping;

	/**
	 * Reads everything from the description properties and the cube version in the creation
	 * context, so those properties must hold the bucketer, the source levels and the underlying
	 * measures.
	 */
	public BucketingAnalysisAggregationProcedure(
			final IAnalysisAggregationProcedureDescription description,
			final IHierarchy hierarchy,
			final IAggregationHierarchyCreationContext context) {
		super(description, hierarchy, context);

		final IActivePivotVersion activePivot = context.getActivePivot();
		this.hierarchicalMapping = activePivot.getHierarchicalMapping();
		this.bucketer = (BiFunction<Object[], Object[], Object>) description.getProperties().get(BUCKETER);

		final PropertiesCodec codec = new PropertiesCodec(description.getProperties());
		this.underlyingMeasures = codec.readUnderlyingMeasures(activePivot.getMeasuresProvider());

		// Picks the first level below the All level when the hierarchy has one (index 1),
		// otherwise the first level (index 0).
		final ILevelInfo bucketLevel = hierarchy.getLevels().get(HierarchiesUtil.isAllMember(hierarchy) ? 1 : 0);
		this.bucketLevelInfo = bucketLevel;
		this.bucketOrdinals = new int[] { bucketLevel.getHierarchyInfo().getOrdinal() - 1, bucketLevel.getOrdinal() };
		this.toBucketOrdinals = new ArrayList<>();
		for (final ILevelInfo l : codec.readLevels(BUCKET_LEVEL_DESCRIPTION, activePivot)) {
			this.toBucketOrdinals.add(new int[] { l.getHierarchyInfo().getOrdinal() - 1, l.getOrdinal() });
		}

		// Reordering if the bucketing function changes the order of the levels
		final Map<Integer, Integer> levelReordering = ((InternalCopperLevelValues.BucketerFunction) this.bucketer).levelReordering;
		// The copy is needed because set overwrites entries in place: with reordering {0->1, 1->0}
		// on [A, B], reading from the live list would give [B, B] instead of [B, A].
		final List<int[]> toBucketOrdinalsCopy = new ArrayList<>(this.toBucketOrdinals);
		levelReordering.forEach((k, v) -> this.toBucketOrdinals.set(k, toBucketOrdinalsCopy.get(v)));

		// Restricts the cube mapping to this hierarchy alone, so compiled filter conditions apply
		// only to its coordinates.
		final IInternalHierarchicalMapping restrictedMapping = ((IInternalHierarchicalMapping) activePivot.getHierarchicalMapping())
				.restrictMapping(new HashMap<>(Collections.singletonMap(
						this.getHierarchy().getHierarchyInfo().getDimensionInfo().getName(),
						new HashMap<>(Collections.singletonMap(this.getHierarchy().getHierarchyInfo().getName(), null)))));
		// The compiler is applied to the query context's filters in createContext, which turns
		// them into the condition each bucket must satisfy.
		this.filterCompiler = filter -> FilterVisitHelper.visit(filter,
				Arrays.asList(activePivot.getHierarchies().get(0), this.getHierarchy()),
				restrictedMapping,
				ToPivotConditionFilterCompiler.WITH_ANALYSIS_LEVEL);
	}



	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		// Union of the context dependencies of all underlying measures; duplicates collapse in the
		// set.
		return this.underlyingMeasures.stream()
				.flatMap(m -> m.getContextDependencies().stream()).collect(Collectors.toSet());
	}

	@Override
	public BucketerContext createContext(
			final IActivePivotVersion pivot,
			final IScopeLocation primitiveRetrievalScope,
			final IScopeLocation targetScope,
			final IScopeLocation prefetchLocation,
			final IDatabaseRetrievalResult databaseResult) {
		// Target coordinates are rewritten only when the target scope is at the bucket level and
		// its bucket coordinate is a range member; the range index is found through the scope's
		// mapping with the +1 hierarchy offset.
		return new BucketerContext(this.bucketer,
				this.filterCompiler.apply(CubeFilterUtil.getAll(pivot.getContext())),
				createScopeCondition(targetScope), this.toBucketOrdinals, this.underlyingMeasures,
				LocationUtil.isAtLevel(targetScope, this.bucketLevelInfo)
						&& LocationUtil.isRangeMember(targetScope.getCoordinate(this.bucketOrdinals[0], this.bucketOrdinals[1])),
				targetScope.getRangeCoordIndex(
						targetScope.getHierarchicalMapping().getCoordinate(this.bucketOrdinals[0] + 1, this.bucketOrdinals[1])),
				this.hierarchicalMapping);
	}

	/**
	 * Creates the condition that evaluates coordinates to their associated presence in the target scope when
	 * the location is at the bucket level.
	 */
	protected ICondition createScopeCondition(final IScopeLocation targetScope) {
		final ICondition scopeCondition;
		// Outside the bucket level no bucket value is fixed, so every bucket is accepted.
		if (!LocationUtil.isAtLevel(targetScope, this.bucketLevelInfo)) {
			scopeCondition = TrueCondition.TRUE;
		} else {
			final Object scopeCoordinate = targetScope.getCleansedLocation()
					.getCoordinate(this.bucketOrdinals[0], this.bucketOrdinals[1]);
			// A null coordinate at the bucket level imposes no restriction; otherwise only the
			// single bucket value of the scope passes.
			if (scopeCoordinate == null) {
				scopeCondition = TrueCondition.TRUE;
			} else {
				scopeCondition = new InCondition(scopeCoordinate);
			}
		}
		return scopeCondition;
	}



	@Override
	public boolean buildRequestScope(
			final ILocationBuilder location,
			final ICubeFilter securityAndFilters,
			final IJoinMeasure joinMeasure,
			final IActivePivotVersion pivot,
			final Collection<IMeasureMember> underlyingMeasures) {
		ensureNoOrOnHandledHierarchies(pivot.getContext());
		final ISubCubeProperties subCube = CubeFilter.getUnderlyingSubCube(securityAndFilters);

		final TIntObjectMap<InternalLocationUtil.HasAnalysisLevelCoordinatesResult> expressedHierarchies =
				InternalLocationUtil.collectExpressedAnalysisHierarchies(
						location,
						subCube,
						null,
						pivot.getHierarchicalMapping());

		// The expressed-hierarchy keys are real hierarchy ordinals, hence the +1 on the stored
		// ordinal.
		if (expressedHierarchies.containsKey(this.bucketOrdinals[0] + 1)) {
			/*
			 * This hierarchy is expressed in the target location -> we have
			 * to ask for the bottom level of the underlying hierarchy.
			 * Beware: if this hierarchy is not queried, it is normal that it may not be present in the location
			 */
			expandOnUnderlyingLevels(location);

			/*
			 * Register the underlying measure to indicate that they must be requested
			 * so that the reverse mapping can do necessary reassembly.
			 */
			underlyingMeasures.addAll(this.underlyingMeasures);

			// True only when this hierarchy is expressed; in the false case neither the location
			// nor the measure collection is touched.
			return true;
		}

		return false;
	}

	@Override
	public void mapToFullLocation(
			final BucketerContext context,
			final IPointLocationReader primitiveRetrievalLocation,
			final IAggregatesLocationResult aggregates,
			final IPointLocationBuilder targetLocationBuilder,
			final IAnalysisAggregationProcedure.ResultConsumer consumer) {
		// Null means the bucketer returned null or the bucket failed the filter or scope
		// condition; the point is then dropped and the consumer is never called.
		final Object bucket = context.getBucket(primitiveRetrievalLocation, targetLocationBuilder, aggregates);
		if (bucket == null) {
			return;
		}

		// When the target holds a range at the bucket level, each point's range coordinate is
		// replaced by its own bucket; otherwise the target location passes through unchanged.
		if (context.editTargetLocation) {
			final Object currentBucket =
					targetLocationBuilder.readCoordinate(
							this.bucketOrdinals[0],
							this.bucketOrdinals[1]);

			// The coordinate is written only when the bucket differs from the value already there.
			if (!bucket.equals(currentBucket)) {
				targetLocationBuilder.setCoordinate(context.bucketRangeCoordinate, bucket);
			}
		}

		consumer.accept(targetLocationBuilder, -1);
	}



	@Override
	public DatabasePrefetchRequest getDatabasePrefetch(
			final ILocation prefetchLocation,
			final ICubeFilter filter) {
		// This procedure never asks for a database prefetch.
		return null;
	}

	@Override
	public Collection<IMeasureMember> getRequiredMeasures() {
		// Returns the internal list itself, not a copy.
		return this.underlyingMeasures;
	}



	// Context
	protected static class BucketerContext {

		/**
		 * Receives the level values and the measure values (or null) and returns the bucket, or
		 * null to drop the point.
		 */
		protected final BiFunction<Object[], Object[], Object> bucketer;
		/**
		 * Refilled on every getBucket call, so any reference the bucketer keeps to it will see
		 * later points' values.
		 */
		protected final Object[] levelValuesBuffer;
		/**
		 * Null when there are no underlying measures, in which case the bucketer receives null as
		 * its second argument.
		 */
		protected final Object[] measureValuesBuffer;
		protected final ICondition filterCondition;
		protected final ICondition scopeCondition;
		protected final List<int[]> toBucketOrdinals;
		protected final List<IMeasureMember> underlyingMeasures;
		protected final boolean editTargetLocation;
		protected final int bucketRangeCoordinate;

		/**
		 * Resolved from the aggregates on the first getBucket call and reused for every later
		 * point of this context.
		 */
		protected int[] measureIds;

		/**
		 * Used to turn a stored ordinal pair into a coordinate index when checking whether a
		 * source level is expressed in the retrieved point.
		 */
		private final IHierarchicalMapping hierarchicalMapping;

		public BucketerContext(
				final BiFunction<Object[], Object[], Object> bucketer,
				final ICondition filterCondition,
				final ICondition scopeCondition,
				final List<int[]> toBucketOrdinals,
				final List<IMeasureMember> underlyingMeasures,
				final boolean editTargetLocation,
				final int rangeCoordinate,
				final IHierarchicalMapping hierarchicalMapping) {
			super();
			this.bucketer = bucketer;
			this.filterCondition = filterCondition;
			this.scopeCondition = scopeCondition;
			this.toBucketOrdinals = toBucketOrdinals;
			this.levelValuesBuffer = new Object[toBucketOrdinals.size()];
			this.underlyingMeasures = underlyingMeasures;
			this.measureValuesBuffer = !underlyingMeasures.isEmpty() ? new Object[underlyingMeasures.size()] : null;
			this.editTargetLocation = editTargetLocation;
			this.bucketRangeCoordinate = rangeCoordinate;
			this.hierarchicalMapping = hierarchicalMapping;
		}

		public Object getBucket(
				final IPointLocationReader primitiveRetrievalLocation,
				final IPointLocationBuilder targetLocationBuilder,
				final IAggregatesLocationResult aggregates) {
			for (int i = 0; i < this.levelValuesBuffer.length; i++) { // write level values
				final int[] ordinals = this.toBucketOrdinals.get(i);
				// A source level expressed in the retrieved point is read from it; otherwise the
				// value comes from the target location builder, which holds the coordinate fixed
				// by the query.
				if (primitiveRetrievalLocation.isCoordinateExpressed(this.hierarchicalMapping.getCoordinate(ordinals[0] + 1, ordinals[1]))) {
					this.levelValuesBuffer[i] = primitiveRetrievalLocation.getCoordinate(ordinals[0], ordinals[1]);
				} else {
					this.levelValuesBuffer[i] = targetLocationBuilder.readCoordinate(ordinals[0], ordinals[1]);
				}
			}

			if (this.measureValuesBuffer != null) { // write measure values
				if (this.measureIds == null) {
					// Ids are looked up by measure name in underlying-measure order, so buffer
					// positions match the order of underlyingMeasures.
					this.measureIds = aggregates.getMeasureIds(
							this.underlyingMeasures.stream()
									.map(IOlapElement::getName).toList());
				}
				// Wrapping the buffer in a record makes transferValues write the measure values
				// straight into measureValuesBuffer.
				aggregates.transferValues(
						this.measureIds,
						new ObjectArrayRecord(this.measureValuesBuffer));
			}

			final Object bucket = this.bucketer.apply(this.levelValuesBuffer, this.measureValuesBuffer);

			// Example: with scope condition In("B2"), a bucketer result of "B1" returns null,
			// while "B2" also has to pass the compiled filter before it is returned.
			if (bucket != null
					&& this.filterCondition.evaluate(bucket)
					&& this.scopeCondition.evaluate(bucket)) {
				return bucket;
			} else {
				return null;
			}
		}

		// Utility IWritableRecord implementation
		protected static class ObjectArrayRecord implements IWritableRecord {

			/**
			 * Shared with the owning context, so writes land directly in its buffer.
			 */
			private final Object[] buffer;
			private final RecordFormat format;

			protected ObjectArrayRecord(final Object[] buffer) {
				this.buffer = buffer;
				// Declares one object-typed field per buffer position with placeholder names, so
				// callers read the record only by position.
				this.format = new RecordFormat(
						IntStream.range(0, buffer.length).mapToObj(ignored -> "__IRRELEVANT__").toArray(String[]::new),
						IntStream.range(0, buffer.length).mapToObj(ignored -> null).toArray(),
						IntStream.range(0, buffer.length).mapToObj(ignored -> Object[].class).toArray(Class[]::new),
						IntStream.range(0, buffer.length).map(ignored -> Types.TYPE_OBJECT).toArray());
			}

			@Override
			public void write(int position, Object value) {
				this.buffer[position] = value;
			}

			@Override
			public void writeBoolean(int position, boolean value) {
				// Every primitive write is boxed and stored through write, so the buffer holds
				// only objects.
				write(position, value);
			}

			@Override
			public void writeInt(int position, int value) {
				write(position, value);
			}

			@Override
			public void writeLong(int position, long value) {
				write(position, value);
			}

			@Override
			public void writeFloat(int position, float value) {
				write(position, value);
			}

			@Override
			public void writeDouble(int position, double value) {
				write(position, value);
			}

			@Override
			public boolean isNull(int position) {
				// Reports null from the buffer content, so a position never written since the last
				// point still shows its previous value.
				return this.buffer[position] == null;
			}

			@Override
			public Object read(int position) {
				return this.buffer[position];
			}

			@Override
			public IRecordFormat getFormat() {
				return format;
			}
		}

	}


	public static class Factory extends AnalysisAggregationProcedureFactory<BucketerContext> {

		public Factory() {
			// Builds the procedure on the first hierarchy of the supplied collection only.
			super(
					PLUGIN_KEY,
					(description, hierarchies, context) ->
					new BucketingAnalysisAggregationProcedure(description, hierarchies.iterator().next(), context));
		}

	}

}
