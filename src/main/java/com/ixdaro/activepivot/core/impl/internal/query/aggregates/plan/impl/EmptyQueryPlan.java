/*
 * Implements IQueryPlan for a pass that has no plan to report. The only value it holds is the MDX
 * pass label, given at construction or left null by the no-argument constructor. getMdxPass and
 * toString read that label; every other IQueryPlan getter throws UnsupportedOperationException.
 * Callers must therefore check which plan they hold, or read only the pass label, before asking
 * for timings, retrievals or counts.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Empty implementation of {@link IQueryPlan}.
 */
public class EmptyQueryPlan implements IQueryPlan {

    static final long      serialVersionUID = 50900L;

    /**
     * Pass label reported by getMdxPass and toString; stays null when the no-argument constructor
     * is used, and nothing here changes it afterwards.
     */
    protected       String mdxPass;

    public EmptyQueryPlan() {
    }

    /**
     * Records the pass label; a null argument is stored as is.
     */
    public EmptyQueryPlan(String mdxPass) {
        this.mdxPass = mdxPass;
    }

    @Override
    public String getPivotType() {
        // Like each getter below that throws, this one reports no data rather than returning a
        // default such as null or an empty collection.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPivotId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEpoch() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBranch() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRetrieverType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getPartialProviders() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClusterMemberId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getMdxPass() {
        // The one IQueryPlan getter that returns a value; it returns whatever label was given,
        // which may be null.
        return this.mdxPass;
    }

    @Override
    public boolean getIsContinuous() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRangeSharing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getMissedPrefetchBehavior() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAggregatesCache() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<GlobalTimings, Long> getGlobalTimings() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getContextValues() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IAggregateRetrievalInfo> getRetrievals() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Set<Integer>> getDependencies() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IDatabaseRetrievalInfo> getDatabaseRetrievals() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Set<Integer>> getDatabaseDependencies() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getMeasures() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTotalRetrievals() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getResultSizeByPartitioning() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getRetrievalsCountByPartitioning() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getRetrievalsCountByType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTotalDatabaseResultSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ICubeFilter> getQueryFilters() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // String concatenation turns a null label into the text "null", so the no-argument
        // instance prints "Pass null has an empty Query Plan".
        return "Pass " + this.mdxPass + " has an empty Query Plan";
    }
}
