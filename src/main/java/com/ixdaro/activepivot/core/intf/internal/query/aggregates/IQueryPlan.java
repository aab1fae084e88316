package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All the information about a query, including the retrievals that need to be performed. */
public interface IQueryPlan extends Serializable {

  /** Returns the type of the pivot that was queried. */
  String getPivotType();

  /** Returns the id of the queried pivot. */
  String getPivotId();

  /** Returns the epoch at which the query is executed. */
  String getEpoch();

  /** Returns the branch onto which the query is executed. */
  String getBranch();

  /** Returns the type of retriever used while planning. */
  String getRetrieverType();

  /** Returns the partial providers involved in the query, by name. */
  Set<String> getPartialProviders();

  /** Returns the cluster member id of the query. */
  String getClusterMemberId();

  /** Returns the MDX pass used for planning. */
  String getMdxPass();

  /** Returns whether the query is considered as a continuous query. */
  boolean getIsContinuous();

  /** Returns the range sharing value used by the aggregates retrievals. */
  int getRangeSharing();

  /** Returns the name of the missed prefetch behavior. */
  String getMissedPrefetchBehavior();

  /** Returns the activated aggregates caches. */
  String getAggregatesCache();

  /** Returns the global timing information. */
  Map<GlobalTimings, Long> getGlobalTimings();

  /** Returns the name and value of the context values. */
  Map<String, String> getContextValues();

  /** Returns the list of all retrievals. */
  List<IAggregateRetrievalInfo> getRetrievals();

  /** Returns the dependencies between retrievals, as index of their position in output list of all retrievals. */
  Map<Integer, Set<Integer>> getDependencies();

  /** Returns the list of all database retrievals. */
  List<IDatabaseRetrievalInfo> getDatabaseRetrievals();

  /**
   * Returns the dependencies between database retrievals, as index of their position in output
   * list of database retrievals.
   */
  Map<Integer, Set<Integer>> getDatabaseDependencies();

  /** Returns all the measures involved in the query. */
  Set<String> getMeasures();

  /** Returns the total number of retrievals as a simple value. */
  int getTotalRetrievals();

  /**
   * Returns the number of retrievals for each used partitioning, as a mapping between the
   * partitioning's name and the retrievals count.
   */
  Map<String, Integer> getRetrievalsCountByPartitioning();

  /**
   * Returns the result size for each used partitioning, as a mapping between the partitioning's
   * name and the partitioning's result size.
   *
   * @see #getTotalDatabaseResultSize()
   */
  Map<String, Integer> getResultSizeByPartitioning();

  /**
   * Returns the number of retrievals for each retrieval type, as a mapping between the retrieval's
   * type and the retrievals count.
   */
  Map<String, Integer> getRetrievalsCountByType();

  /** Returns the size of the database result. */
  int getTotalDatabaseResultSize();

  /** Returns the filters that were used to query the pivot. */
  List<ICubeFilter> getQueryFilters();

  /** The global timings of a query, each one holding its name. */
  public enum GlobalTimings {
    /**
     * Each constant carries its external name; equalsName compares strings by exact case.
     */
    PLANNING("planningTime"),
    CONTEXT("executionContextCreationTime"),
    FINALIZATION("finalizationTime"),
    EXECUTION("queryExecutionTime");

    /** Name of the timing. */
    protected final String description;

    private GlobalTimings(final String description) {
      this.description = description;
    }

    /** @return {@code true} if {@code otherDescription} equals this {@link #description}. */
    public boolean equalsName(final String otherDescription) {
      // Throws NullPointerException only if description is null, which the constants never are; a
      // null argument just gives false.
      return this.description.equals(otherDescription);
    }

    /** @return this timing's name. */
    public String getDescription() {
      return this.description;
    }
  }
}
