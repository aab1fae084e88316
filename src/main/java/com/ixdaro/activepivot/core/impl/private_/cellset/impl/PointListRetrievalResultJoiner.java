package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.private_.postprocessing.AggregatesRetrievalRowResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ExternalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.EmptyAggregateStore;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;
import com.ixdaro.tech.core.internal.index.Bits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class to join several {@link PointListRetrievalResult}s.
 * <p>
 * It can handle multiple procedures and pipe them together.
 */
public class PointListRetrievalResultJoiner {

	/** The fully populated result instance. */
	private final PointListRetrievalResult result;

	/** The source where the points come from. */
	private final PointListRetrievalResult source;

	/** Iteration context, one per execution procedure. */
	private final Object[] contexts;

	/** All execution procedures. */
	private final IAnalysisAggregationProcedure<?>[] procedures;

	/** The utility to handle the aggregation into the result. */
	private final AggregateStoresJoiner aggregateStoresJoiner;

	/** The object to pass to the first procedure to read the values related to each source point. */
	private final AggregatesRetrievalRowResult aggregates;

	/** The object used to join the values read from the database into the {@link #result}. */
	private final AJoinConsumer[] consumers;

	/**
	 * For each source point, the reader that points to the location of the point in the primitive
	 * retrieval. It's used for all procedures when calling
	 * {@link IAnalysisAggregationProcedure#mapToFullLocation}.
	 */
	private IPointLocationReader primitiveRetrievalLocation;

	/**
	 * Execute the given aggregate retrieval procedures to populate
	 * IxdaRoDatabase columns into the result of a primitive aggregate retrieval.
	 *
	 * @param mainResult The result of the retrieval of primitive measures to complement
	 * @param targetScope The scope of the targeted locations to populate in output
	 * @param prefetchLocation The cube query location
	 * @param filter The cube filter of the query
	 * @param pivot The pivot executed for the query
	 * @param procedures The procedures to execute
	 * @param databaseResults The database aggregates related to the retrievals procedures
	 * @param joinMeasures All measures retrieved by the procedure
	 * @param aggregatedMeasuresByName The aggregated measures, indexed by name
	 * @return The result populated with the joined values
	 */
	public static PointListRetrievalResult join(
			final PointListRetrievalResult mainResult,
			final IScopeLocation targetScope,
			final IScopeLocation prefetchLocation,
			final ICubeFilter filter,
			final IActivePivotVersion pivot,
			final IAnalysisAggregationProcedure<?>[] procedures,
			final ExternalResult[] databaseResults,
			final Collection<? extends IJoinMeasure> joinMeasures,
			final Map<String, IAggregatedMeasure> aggregatedMeasuresByName) {
		return new PointListRetrievalResultJoiner(mainResult,
				targetScope,
				prefetchLocation,
				filter,
				pivot,
				procedures,
				databaseResults,
				joinMeasures,
				aggregatedMeasuresByName)
				.join();
	}

	/**
	 * Constructor.
	 *
	 * @param mainResult The result of the retrieval of primitive measures to complement
	 * @param targetScope The scope of the targeted locations to populate in output
	 * @param prefetchLocation The cube query location
	 * @param filter The cube filter of the query
	 * @param pivot The pivot executed for the query
	 * @param procedures The procedures to execute
	 * @param databaseResults The database aggregates related to the retrievals procedures
	 * @param joinMeasures All measures retrieved by the procedure
	 * @param aggregatedMeasuresByName The aggregated measures, indexed by name
	 */
	private PointListRetrievalResultJoiner(
			final PointListRetrievalResult mainResult,
			final IScopeLocation targetScope,
			final IScopeLocation prefetchLocation,
			final ICubeFilter filter,
			final IActivePivotVersion pivot,
			final IAnalysisAggregationProcedure<?>[] procedures,
			final ExternalResult[] databaseResults,
			final Collection<? extends IJoinMeasure> joinMeasures,
			final Map<String, IAggregatedMeasure> aggregatedMeasuresByName) {
		this.source = mainResult;
		this.procedures = procedures;
		// Order matters. createResult reads this.source, the store joiner needs this.result, and
		// createContexts needs both locations.
		this.result = createResult(targetScope, filter, joinMeasures, aggregatedMeasuresByName);
		this.aggregateStoresJoiner = createAggregateStoreJoiner(databaseResults, joinMeasures);
		// Starts at row 0 and is moved to each source row during join.
		this.aggregates = new AggregatesRetrievalRowResult(mainResult, 0);
		this.contexts = createContexts(prefetchLocation, pivot, databaseResults);
		this.consumers = createConsumers();
	}

	/**
	 * Executes the joins.
	 * <p>
	 * {@link #primitiveRetrievalLocation} is set to the {@link #source} input location
	 * at the beginning of each iteration.
	 *
	 * @return The result populated with the joined values.
	 */
	private PointListRetrievalResult join() {
		final IPointLocationBuilder builder = this.result.getLocation().createBuilder();

		// Checks for interruption periodically so that a long join can be cancelled.
		final PeriodicInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(255);

		this.source.forEachPoint(
				this.source.getMeasureIds(this.source.getMeasures().stream().toList()),
				(pointReader, rowId) -> {
					interruptionChecker.checkInterruption();
					// this values will be set at each row in the following procedures
					builder.reset();
					// set the location attributes and aggregates which are unchanged for this row
					builder.setCoordinatesFrom(pointReader);
					// Store position 0 is the source aggregates. Positions 1 to n belong to the
					// procedures.
					this.aggregateStoresJoiner.setSourceRow(0, rowId);
					this.aggregates.moveToRow(rowId);

					this.primitiveRetrievalLocation = pointReader;
					// Starts the chain. Each consumer invokes the next procedure, so the whole
					// pipeline for this row runs inside this call. primitiveRetrievalLocation must
					// be set before this point.
					invokeProcedure(0, builder);
					return true;
				});
		return this.result;
	}

	/**
	 * Creates a result instance with all the whole locations to populate and dynamic aggregates
	 * expected to be there after all the join procedures have been executed.
	 */
	private PointListRetrievalResult createResult(
			final IScopeLocation targetScope,
			final ICubeFilter filter,
			final Collection<? extends IJoinMeasure> joinMeasures,
			final Map<String, IAggregatedMeasure> aggregatedMeasuresByName) {
		// Every source measure must be present in aggregatedMeasuresByName; a missing one fails
		// with the message below.
		final Set<IAggregatedMeasure> aggMeasures = this.source.getAggregateMeasures().getMeasureNames().stream()
				.map(name -> Objects
						.requireNonNull(aggregatedMeasuresByName.get(name),
								() -> "Could not find measure object for measure " + name))
				.collect(Collectors.toSet());
		aggMeasures.addAll(joinMeasures);
		// The result holds the source measures plus the join measures. Its tracker is spawned from
		// the source tracker.
		return PointListRetrievalResult.createEmptyResult(targetScope, filter, aggMeasures, this.source.getTracker().spawn());
	}

	/**
	 * Creates results aggregates joiner responsible for filling the outputs with the joined
	 * measures.
	 */
	private AggregateStoresJoiner createAggregateStoreJoiner(
			final ExternalResult[] databaseResults,
			final Collection<? extends IJoinMeasure> joinMeasures) {
		// using a map simplify the process to get the immediate measure information since we'll need them many times
		final Map<String, IJoinMeasure> joinMeasuresByName = MeasuresUtil.indexMeasuresByName(joinMeasures);
		return new AggregateStoresJoiner(
				this.result.getAggregates(),
				collectAggregateStores(databaseResults, joinMeasuresByName),
				computeDefaultMeasureValues(databaseResults, joinMeasuresByName));
	}

	/**
	 * Collects all the store relevant for future join.
	 * <p>
	 * They are the store of
	 * <ol>
	 * <li>the main aggregates</li>
	 * <li>all corresponding databases</li>
	 * </ol>
	 */
	private List<IAggregateStore> collectAggregateStores(
			final ExternalResult[] databaseResults,
			final Map<String, IJoinMeasure> joinMeasures) {
		final List<IAggregateStore> stores = new ArrayList<>();
		// Index 0 is the source store and index i + 1 is procedure i. databaseResults must be
		// parallel to procedures.
		stores.add(this.source.getAggregates());
		for (int i = 0; i < this.procedures.length; i++) {
			final IDatabaseRetrievalResult databaseResult = databaseResults[i]
					.databaseRetrievalResults()
					.get("main");
			// A missing or empty "main" result contributes an empty store.
			final IAggregateStore externalStore = databaseResult == null || databaseResult.isEmpty() ? null : databaseResult
					.getStore()
					.getAggregates();
			stores.add(filterAggregateStore(externalStore, this.procedures[i], joinMeasures));
		}
		return stores;
	}

	/**
	 * Filter the given aggregate store so that only the most obvious measures (because they are
	 * returned by the procedure) are taken into account.
	 */
	private IAggregateStore filterAggregateStore(
			final IAggregateStore store,
			final IAnalysisAggregationProcedure<?> procedure,
			final Map<String, IJoinMeasure> joinMeasures) {
		if (store == null) {
			return EmptyAggregateStore.INSTANCE;
		}
		final Collection<String> validMeasures = procedure
				.getDescription()
				.getJoinMeasures()
				.stream()
				.map(IBasicAggregatedMeasureDescription::getName)
				.filter(joinMeasures::containsKey)
				.collect(Collectors.toList());
		// Only join measures declared by this procedure that are also requested are kept. If none
		// are kept, the store is empty.
		return validMeasures.isEmpty() ? EmptyAggregateStore.INSTANCE : store.filterByName(validMeasures);
	}

	/**
	 * Computes the map of dummy values for the databases that did not return any aggregate.
	 * <p>
	 * It uses index compatible with {@link AggregateStoresJoiner}.
	 */
	private List<Map<IAggregatedMeasure, Object>> computeDefaultMeasureValues(
			final ExternalResult[] databaseResults,
			final Map<String, IJoinMeasure> joinMeasures) {
		// index 0 corresponds to the store of this.source so it does't need default values
		final List<Map<IAggregatedMeasure, Object>> defaultValuePerMeasurePerProc = new ArrayList<>();
		// This placeholder keeps list indices aligned with the store positions.
		defaultValuePerMeasurePerProc.add(Map.of());
		for (int i = 0; i < this.procedures.length; i++) {
			defaultValuePerMeasurePerProc.add(computeDefaultMeasureValuesForSingleResult(
					databaseResults[i]
							.databaseRetrievalResults()
							.get("main"),
					this.procedures[i],
					joinMeasures));
		}
		return defaultValuePerMeasurePerProc;
	}

	/**
	 * Computes the map of dummy values for the given procedure.
	 * <p>
	 * The map will be returned empty if the given result is <code>null</code>.
	 */
	private static Map<IAggregatedMeasure, Object> computeDefaultMeasureValuesForSingleResult(
			final IDatabaseRetrievalResult databaseResult,
			final IAnalysisAggregationProcedure<?> procedure,
			final Map<String, IJoinMeasure> joinMeasures) {
		// Only a missing "main" result yields no defaults. A present but empty result still gets
		// default values.
		if (databaseResult == null) {
			return Map.of();
		}
		final Map<IAggregatedMeasure, Object> result = new HashMap<>();
		procedure
				.getDescription()
				.getJoinMeasures()
				.stream()
				.filter(md -> joinMeasures.containsKey(md.getName()))
				.forEach(
						md -> {
							final IJoinMeasure joinMeasure = joinMeasures.get(md.getName());
							result.put(
									joinMeasure,
									getDefaultValue(md, joinMeasure));
						});
		return result;
	}

	private static Object getDefaultValue(final IJoinMeasureDescription md, final IJoinMeasure joinMeasure) {
		// A default defined in the description takes precedence over the global default for the
		// data type.
		if (md.isDefaultValueDefined()) {
			return md.getDefaultValue();
		}
		return TypeValues.getGlobalDefaultValue(joinMeasure.getDataType());
	}

	/**
	 * Creates one {@link AJoinConsumer} for each procedure.
	 */
	private AJoinConsumer[] createConsumers() {
		final int numProcedures = this.procedures.length;
		final AJoinConsumer[] newConsumers = new AJoinConsumer[numProcedures];
		// There are n - 1 intermediate consumers, and the last one joins into the result. At least
		// one procedure is required.
		for (int i = 0; i < numProcedures - 1; i++) {
			newConsumers[i] = new IntermediateConsumer(i);
		}
		// for the last procedure, the consumer also takes care of joining the values to the result
		newConsumers[numProcedures - 1] = new FinalJoinConsumer(numProcedures - 1);
		return newConsumers;
	}

	/**
	 * Creates the iteration context for each procedure.
	 */
	private Object[] createContexts(
			final IScopeLocation prefetchLocation,
			final IActivePivotVersion pivot,
			final ExternalResult[] databaseResults) {
		final int numProcedures = this.procedures.length;
		final Object[] newContexts = new Object[numProcedures];
		for (int i = 0; i < numProcedures; i++) {
			newContexts[i] = this.procedures[i].createContext(
					pivot,
					this.source.getLocation(),
					this.result.getLocation(),
					prefetchLocation,
					databaseResults[i].databaseRetrievalResults());
		}
		return newContexts;
	}

	/**
	 * Invokes the procedure at the given index.
	 */
	private void invokeProcedure(final int index, final IPointLocationBuilder builder) {
		@SuppressWarnings("unchecked")
		final IAnalysisAggregationProcedure<Object> proc =
				(IAnalysisAggregationProcedure<Object>) this.procedures[index];
		proc.mapToFullLocation(
				this.contexts[index],
				this.primitiveRetrievalLocation,
				this.aggregates,
				builder,
				this.consumers[index]);
	}

	/**
	 * Represents the instances the {@link IAnalysisAggregationProcedure.ResultConsumer mappings consumers} that are
	 * passed to procedures and handle the aggregation of values in the {@link PointListRetrievalResultJoiner#result
	 * result}.
	 */
	private abstract class AJoinConsumer implements IAnalysisAggregationProcedure.ResultConsumer {

		protected final int index;

		protected AJoinConsumer(final int index) {
			this.index = index;
		}

		/**
		 * Takes care of setting the source row for the aggregate stores joiner of position
		 * <code>index+1</code>.
		 */
		@Override
		public void accept(final IPointLocationBuilder builder, final int matchingLine) {
			// The store position is index + 1, because position 0 is the source.
			PointListRetrievalResultJoiner.this.aggregateStoresJoiner.setSourceRow(getStorePosition(), matchingLine);
		}

		/**
		 * Takes care of using default values the aggregate stores joiner of position
		 * <code>index+1</code>.
		 */
		@Override
		public void noMatch(final IPointLocationBuilder builder) {
			PointListRetrievalResultJoiner.this.aggregateStoresJoiner.useDefaultValues(getStorePosition());
		}

		private int getStorePosition() {
			return this.index + 1;
		}
	}

	/**
	 * Represents the instances that are responsible for pipelining the join operations.
	 * <p>
	 * They all keep the result builder and pass it to the next procedure. Thanks to that they
	 * can perform join without needing to store any location or aggregates, there's only one
	 * location and one aggregates action at any point in time ensured by
	 * {@link #primitiveRetrievalLocation} and {@link AggregatesRetrievalRowResult}.
	 */
	private class IntermediateConsumer extends AJoinConsumer {

		public IntermediateConsumer(final int index) {
			super(index);
		}

		@Override
		public void accept(final IPointLocationBuilder builder, final int matchingLine) {
			super.accept(builder, matchingLine);
			// The matching row is set before the next procedure runs, so the final consumer sees
			// the rows of every stage.
			invokeNextProcedure(builder);
		}

		@Override
		public void noMatch(final IPointLocationBuilder builder) {
			super.noMatch(builder);
			invokeNextProcedure(builder);
		}

		private void invokeNextProcedure(final IPointLocationBuilder builder) {
			PointListRetrievalResultJoiner.this.invokeProcedure(this.index + 1, builder);
		}

	}

	/**
	 * Represents the instance responsible for joining the results of the last procedure into
	 * {@link PointListRetrievalResultJoiner#result}.
	 * <p>
	 * This consumer doesn't call any other procedure.
	 */
	private class FinalJoinConsumer extends AJoinConsumer {

		private int[] resultMapBuffer;

		public FinalJoinConsumer(final int index) {
			super(index);
			this.resultMapBuffer = PointListRetrievalResultJoiner.this.result
					.getPointsList()
					.createMappingBuffer();
		}

		@Override
		public void accept(final IPointLocationBuilder builder, final int matchingLine) {
			super.accept(builder, matchingLine);
			perform(builder);
		}

		@Override
		public void noMatch(final IPointLocationBuilder builder) {
			super.noMatch(builder);
			perform(builder);
		}

		private void perform(final IPointLocationBuilder builder) {
			// Runs once per fully built location, whether the last procedure matched or not.
			final int targetRowId = mapLocationInScope(builder);
			PointListRetrievalResultJoiner.this.aggregateStoresJoiner.aggregateValues(targetRowId);
		}

		private int mapLocationInScope(final IPointLocationBuilder builder) {
			final IPointLocationReader targetLoc = builder.buildWithoutReset();
			final long posWithFlags = PointListRetrievalResultJoiner.this.result.getPoints().mapLocationInScope(
					targetLoc,
					this.resultMapBuffer);
			// When this flag is set on the returned value, one contribution is reported to the
			// result tracker.
			if (Bits.isSet(posWithFlags, 8589934592L)) {
				PointListRetrievalResultJoiner.this.result.getTracker().contribute(1L);
			}
			if (!Bits.isSet(posWithFlags, 17179869184L)) {
				// When this flag is not set, the mapping buffer is replaced by a copy before the
				// next call.
				this.resultMapBuffer = this.resultMapBuffer.clone();
			}
			// The target row id is unpacked from the packed value.
			return Bits.unpack2(posWithFlags);
		}

	}
}
