/*
 * Expands the locations of an `IExpandLocationsQuery` by running an asynchronous aggregates
 * retrieval and returning the locations of the resulting cell set. The requested measure names are
 * resolved against the unfiltered measure hierarchy. Post-processed measures are queried by name,
 * and any other measure is stood for by "contributors.COUNT". If no measure needs querying, an
 * already-completed future with an empty set is returned instead.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.IExpandLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.impl.AAsyncAttachedQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.concurrency.internal.impl.AAdaptingFuture;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ExpandLocationsAttachedQuery
		extends AAsyncAttachedQuery<Set<ILocation>, IExpandLocationsQuery> {

	/**
	 * Constructor.
	 *
	 * @param originatingQuery
	 * @param session
	 */
	public ExpandLocationsAttachedQuery(final IExpandLocationsQuery originatingQuery, final ActivePivotVersion session) {
		super(originatingQuery, session);
	}

	@Override
	public Future<Set<ILocation>> executeAsync(CountedCompleter<?> parent) {
        // This stays null until a post-processed measure is found, which tells "none seen" apart
        // from an empty set.
        Set<String> postProcessedMeasures = null;
        boolean hasPreprocessedMeasure = false;
		final Collection<String> measures = this.originatingQuery.getMeasures();
		if (measures != null && !measures.isEmpty()) {
            final IMeasureHierarchy measureHierarchy = MeasuresUtil.getUnfilteredMeasureHierarchy(this.session);
            // Only names that resolve to members are classified. If none resolve, both flags stay
            // unset and the query returns an empty result.
            final List<? extends IMeasureMember> measureMembers = measureHierarchy.retrieveMembers(measures.toArray(new String[measures.size()]));
            if (measureMembers != null && !measureMembers.isEmpty()) {
				for(final IMeasureMember measureMember: measureMembers) {
                    if (measureMember instanceof IPostProcessedMeasure) {
                        if (null == postProcessedMeasures) {
                            postProcessedMeasures = new HashSet<>();
                        }
                        postProcessedMeasures.add(measureMember.getName());
                    } else {
                        hasPreprocessedMeasure = true;
                    }
				}
			}
		} else {
            // With no measures requested, the expansion falls back to the contributors count
            // alone.
            hasPreprocessedMeasure = true;
		}
        final Set<String> measuresToQuery;
        if (postProcessedMeasures != null) {
            // The set created above is reused and extended. For example, a post-processed "a" plus
            // a plain "b" gives {"a", "contributors.COUNT"}.
            measuresToQuery = postProcessedMeasures;
            if(hasPreprocessedMeasure) {
                measuresToQuery.add("contributors.COUNT");
            }
        } else {
            // The singleton set is immutable, so nothing is added to it afterwards.
            measuresToQuery = hasPreprocessedMeasure?Collections.singleton("contributors.COUNT"):null;
        }
		// If the measures set is empty,
		// then no contributors can be returned.
		if (null != measuresToQuery && !measuresToQuery.isEmpty()) {
			// The session is cast to the internal version type, which is the type that can build a
			// retriever for exactly the chosen measures.
			final IActivePivotAggregatesRetriever aggRetriever = ((IInternalActivePivotVersion) this.session).createAggregatesRetriever(measuresToQuery);
			final Future<ICellSet> futureResult = aggRetriever.retrieveAggregatesAsync(parent, this.originatingQuery.getLocations(), measuresToQuery);
			// The cell-set future is wrapped so callers receive its locations rather than the cell
			// set itself.
			return new ExpandLocationsFuture(futureResult);
		}
    	return new FutureValue<>(Collections.emptySet());
    }

    @Override
    public String getType() {
       return "EXPAND_LOCATIONS";
    }

	/**
	 * Future result of an expansion, computed from a cell set retrieved from
	 * an aggregates retriever.
	 */
	protected static class ExpandLocationsFuture
			extends AAdaptingFuture<ICellSet, Set<ILocation>> {
		public ExpandLocationsFuture(final Future<ICellSet> underlying) {
			super(underlying);
		}

		@Override
		protected Set<ILocation> adapt(final ICellSet result) throws ExecutionException {
			// A null cell set becomes an empty set, so callers never receive a null result.
			return result != null?
						result.getLocations() :
						Collections.emptySet();
		}
	}
}
