package com.ixdaro.activepivot.core.intf.avinternal.procedure;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Computes the aggregates of the levels of analysis hierarchies: the aggregates retrieved on the
 * levels the procedure reads (the primitive retrieval) are mapped to the members of the levels it
 * handles, possibly through a query on the database.
 *
 * @param <ContextT> the type of the context the procedure computes once per retrieval
 */
public interface IAnalysisAggregationProcedure<ContextT> {

	/** @return the description of the procedure */
	IAnalysisAggregationProcedureDescription getDescription();

	/** @return the hierarchies whose levels the procedure handles */
	Collection<IHierarchy> getHandledHierarchies();

	/** @return the context values the procedure depends on */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/** @return the measures the procedure reads to map a location; none by default */
	default Collection<IMeasureMember> getRequiredMeasures() {
		// The empty list is immutable. Callers must copy it before adding to it, and procedures
		// that read measures must override this method.
		return Collections.emptyList();
	}

	/**
	 * Changes the location to retrieve so that it holds what the procedure needs to compute a
	 * location of the handled hierarchies.
	 *
	 * @param location the location to retrieve
	 * @param securityAndFilters the filters of the query
	 * @param joinMeasure the join measure asked, {@code null} if none
	 * @param pivot the cube version
	 * @param underlyingMeasures receives the measures the procedure needs
	 * @return whether the procedure is involved in the retrieval
	 */
	boolean buildRequestScope(
			ILocationBuilder location,
			ICubeFilter securityAndFilters,
			IJoinMeasure joinMeasure,
			IActivePivotVersion pivot,
			Collection<IMeasureMember> underlyingMeasures);

	/**
	 * @param prefetchLocation the location retrieved
	 * @param filter the filters of the query
	 * @return the database queries the procedure needs, by name, {@code null} or empty if none
	 */
	Map<String, DatabasePrefetchRequest> getDatabasePrefetches(ILocation prefetchLocation, ICubeFilter filter);

	/**
	 * @param pivot the cube version
	 * @param primitiveRetrievalScope the scope of the primitive retrieval
	 * @param targetScope the scope of the computed result
	 * @param prefetchLocation the location retrieved
	 * @param databaseResults the results of the database queries, by name
	 * @return the context of the retrieval
	 */
	ContextT createContext(
			IActivePivotVersion pivot,
			IScopeLocation primitiveRetrievalScope,
			IScopeLocation targetScope,
			IScopeLocation prefetchLocation,
			Map<String, IDatabaseRetrievalResult> databaseResults);

	/**
	 * Maps a point of the primitive retrieval to the points of the result: for each, the target
	 * builder is set and given to the consumer.
	 *
	 * @param context the context of the retrieval
	 * @param primitiveRetrievalLocation the point retrieved
	 * @param aggregates its aggregates
	 * @param targetLocationBuilder the builder of the points of the result
	 * @param consumer receives each point of the result
	 */
	void mapToFullLocation(
			ContextT context,
			IPointLocationReader primitiveRetrievalLocation,
			IAggregatesLocationResult aggregates,
			IPointLocationBuilder targetLocationBuilder,
			ResultConsumer consumer);

	/**
	 * Adds to a location the levels its retrieval is partitioned on. Nothing by default.
	 *
	 * @param location the location
	 * @param partitioningLevels the partitioning levels
	 */
	default void setPartitioningLevels(final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
		// Nothing to add by default
	}

	/** Receives the points of the result of {@link #mapToFullLocation}. */
	interface ResultConsumer {

		/**
		 * @param builder the builder, set to a point of the result
		 * @param matchingLine the row of the database result that matched, -1 if none was used
		 */
		void accept(IPointLocationBuilder builder, int matchingLine);

		/**
		 * Called when no row of the database result matched the point.
		 *
		 * @param builder the builder, set to the point with default coordinates
		 */
		void noMatch(IPointLocationBuilder builder);
	}

	/**
	 * Creates procedures: a plugin value of the registry, one per kind of procedure.
	 *
	 * @param <C> the type of the context of the procedures
	 */
	interface IFactory<C> extends IPluginValue {

		/**
		 * @param pluginKey the key of a kind of procedure
		 * @return the factory of that kind registered in the registry
		 * @throws IllegalArgumentException if the registry has none
		 */
		static IFactory<?> getFactory(final String pluginKey) throws IllegalArgumentException {
			// The lookup uses the raw IFactory class, so the context type of the factory cannot be
			// known here, and the result is a wildcard. Each plugin key gives at most one factory.
			return Registry.getPluginValue(IFactory.class, pluginKey);
		}

		/**
		 * @param description the description of the procedure
		 * @param hierarchies the hierarchies it handles
		 * @param creationContext what it is created with
		 * @return the procedure
		 */
		IAnalysisAggregationProcedure<C> create(
				IAnalysisAggregationProcedureDescription description,
				Collection<? extends IHierarchy> hierarchies,
				IAggregationHierarchyCreationContext creationContext);
	}

}
