/*
 * Keeps a GetAggregates query registered as a continuous query on a multi-version pivot. The
 * constructor checks the query's locations against the head version's hierarchies and throws on a
 * malformed location, so no query with such a location is built. It also logs each measure that
 * the sub-cube does not grant. register and unregister hand the instance to the pivot's aggregates
 * continuous query engine. currentView runs the query once on the pivot inside the user contexts,
 * and snapshotContext makes the captured context carry a branch, using the master branch when none
 * is set.
 */
package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.Branch;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.private_.query.impl.AActivePivotContinuousQuery;
import com.ixdaro.activepivot.core.impl.private_.query.impl.AdditionalMeasuresHelper;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of {@link IGetAggregatesContinuousQuery}.
 *
 * @see AActivePivotContinuousQuery
 */
public class GetAggregatesContinuousQuery
		extends AActivePivotContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>
		implements IGetAggregatesContinuousQuery {

	protected final IGetAggregatesQuery getAggregatesQuery;

	private static final Logger LOGGER = CubeLoggerConstants.CONTINUOUS_QUERY_LOGGER;

	public GetAggregatesContinuousQuery(
			final String id, final IGetAggregatesQuery query, final IInternalMultiVersionActivePivot pivot) {
		super(id, query, pivot);
		this.getAggregatesQuery = query;
		// Runs after super, so the pivot and the context snapshot inherited from the superclass
		// are already available.
		validateQuery();
	}

	@Override
	public IMultiVersionActivePivot getPivot() {
		// Returns the internal pivot given at construction, seen through its public interface.
		return this.pivot;
	}

	/** Validate the GetAggregatesQuery */
	protected void validateQuery() {
		final Collection<ILocation> locations = this.getAggregatesQuery.getLocations();
		if (locations != null && !locations.isEmpty()) {
			final List<? extends IHierarchy> hierarchies = this.pivot.getHead().getHierarchies();
			// Location hierarchy i is checked against head hierarchy i + 1, so the head's first
			// hierarchy is not part of a location. Example: a head with 4 hierarchies requires
			// 3-hierarchy locations, and location hierarchy 0 is matched with head hierarchy 1.
			final int numHierarchies = hierarchies.size() - 1;
			for (final ILocation location : locations) {
				if (location.getHierarchyCount() != numHierarchies) {
					throw new IxdaRoRuntimeException(
							"This location has "
									+ location.getHierarchyCount()
									+ " hierarchies instead of "
									+ numHierarchies
									+ ": "
									+ location);
				}
				for (int i = 0; i < numHierarchies; i++) {
					final List<ILevelInfo> levels = hierarchies.get(i + 1).getLevels();
					// A depth equal to the level count is accepted, and only a depth beyond it
					// throws. Example: depth 4 on a 3-level hierarchy throws.
					if (location.getLevelDepth(i) > levels.size()) {
						throw new IxdaRoRuntimeException(
								"This location has "
										+ location.getLevelDepth(i)
										+ " coordinates on hierarchy "
										+ hierarchies.get(i + 1).getName()
										+ " that has only "
										+ levels.size()
										+ " levels : "
										+ location);
					}
				}
			}
		}
		// The properties are read from the context snapshot rather than from the live pivot
		// context.
		ISubCubeProperties subCubeProperties = ISubCubeProperties.getFromContext(this.contextsSnapshot);

		Set<String> additionalMeasures =
				AdditionalMeasuresHelper.getAdditionalMeasureNames(this.getAggregatesQuery);
		// Measures that are neither additional nor granted are only logged, and validation does
		// not reject the query because of them.
		if (subCubeProperties != null) {
			final Collection<String> filteredMeasures = new ArrayList<>();
			for (String measure : this.getAggregatesQuery.getMeasureSelections()) {
				if (additionalMeasures.contains(measure) || subCubeProperties.isMeasureGranted(measure)) {
					filteredMeasures.add(measure);
				} else {
					onUnknownMeasure(measure);
				}
			}
		}
	}

	@Override
	protected IContextSnapshot snapshotContext(IMultiVersionActivePivot pivot, IQuery<ICellSet> query) {
		IContext context = pivot.getContext();
		// The branch is read before snapshotting, so the finally block knows whether this method
		// was the one that set the master branch.
		IBranch initiallySelectedBranch = IBranch.getFromContext(context);
		// in case no branch has been set, snapshot the context with the master branch
		if (null == initiallySelectedBranch) {
			context.set(IBranch.class, Branch.masterBranch());
		}
		try {
			return super.snapshotContext(pivot, query);
		} finally {
			// Clearing in finally means a failed snapshot does not leave the master branch set on
			// the pivot context.
			if (null == initiallySelectedBranch) {
				// clear branch info
				context.set(IBranch.class, null);
			}
		}
	}

	@Override
	protected void register() {
		this.pivot.getAggregatesContinuousQueryEngine().register(this);
	}

	@Override
	protected void unregister() {
		this.pivot.getAggregatesContinuousQueryEngine().unregister(this);
	}

	@Override
	public ICellSet currentView() throws QueryException {
		// User contexts are set only for the duration of the execution and are cleared in finally,
		// even if execute throws.
		setUpUserContexts();
		try {
			return this.pivot.execute(this.query);
		} finally {
			clearUserContexts();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "GET_AGGREGATES";
	}

	@Override
	public IGetAggregatesQuery getUnderlyingQuery() {
		return this.getAggregatesQuery;
	}

	/**
	 * Message logging the fact that one of the query's measures is being ignored because it is not
	 * granted.
	 *
	 * @param unknownMeasureName Name of the measure that has been ignored.
	 */
	protected void onUnknownMeasure(String unknownMeasureName) {
		// The supplier defers formatting until the logger accepts warnings, and the message names
		// this continuous query rather than the underlying query.
		if (LOGGER != null) {
			LOGGER.warning(
					() ->
							MessageUtil.formMessage(
									"Query {0} asked measure {1} which is not granted",
									GetAggregatesContinuousQuery.this, unknownMeasureName));
		}
	}
}
