package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import static com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren.NEWLINE;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.BitmapPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.DatabaseRetrievalKey;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PartialProviderRetrievalInfo;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PrimitiveAnalysisAggregationRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.RetrievalKey;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class to dump an execution graph in a string builder.
 *
 * <p>Keeps track of visited nodes to avoid printing them more than once.
 */
public class ExecutionGraphPrinter
		implements
			IRetrievalGraphVisitor<ExecutionGraphPrinter.Context> {

	/** Mapping from the identity of a retrieval to its id. */
	protected final IWritableDictionary<RetrievalKey> visitedRetrievals = new Dictionary<>();

	/** Mapping from the identity of a database retrieval to its id. */
	protected final IWritableDictionary<DatabaseRetrievalKey> visitedDatabaseRetrievals = new Dictionary<>();

	/** The actual builder where the print is made. */
	protected final StringBuilder sb;

	/** Print timings if set to {@code true}. */
	protected final boolean printTimings;

	/** The start time of the execution. */
	protected final long executionStartTime;

	/** Print only a summary of the query plan, if set to {@code true}. */
	protected final boolean queryPlanSummary;

	// Aggregation of information during the printing of the query plan

	/** List of measures. */
	protected final Set<String> measures = new HashSet<>();

	/** The number of retrievals by type. */
	protected final Map<String, Integer> retrievalsCountByType = new HashMap<>();

	/** The number of partitioning by type. */
	protected final Map<String, Integer> partitioningCountByType = new HashMap<>();

	/** The name of the Partial Providers */
	protected final Set<String> partialProviders = new HashSet<>();

	/**
	 * Prints the query plan of a retriever.
	 *
	 * @param retriever The retriever executed.
	 * @param sb The string builder to append the query plan to.
	 * @param indentation The indentation level to apply to all lines.
	 * @param topLevelRetrievals The top-level retrievals of the execution graph.
	 * @param printTimings If set to {@code true} will include various timing information.
	 * @param executionStartTime The start time of the execution.
	 * @param executionEndTime The end time of the execution (if available).
	 * @param hasEndTime If set to {@code true} the end time is reliable.
	 * @param queryPlanSummary If set to {@code true} will return a summary of the query plan.
	 * @return A string builder with the query plan appended to it.
	 */
	public static StringBuilder printCurrentPlan(
			ActivePivotAggregatesRetriever retriever,
			StringBuilder sb,
			int indentation,
			List<IAggregatesRetrieval> topLevelRetrievals,
			boolean printTimings,
			long executionStartTime,
			long executionEndTime,
			boolean hasEndTime,
			boolean queryPlanSummary) {
		// An empty list of top-level retrievals prints a single marker line and no header, details
		// or summary.
		if (!topLevelRetrievals.isEmpty()) {
			final ExecutionGraphPrinter printer =
					new ExecutionGraphPrinter(sb, printTimings, executionStartTime, queryPlanSummary);

			printer.printCurrentPlan(retriever, indentation, executionStartTime, executionEndTime, hasEndTime);

			// The summary is appended after the whole graph is visited because its counters are
			// filled in during that visit.
			printer.appendSummary(indentation);
		} else {
			indent(sb, indentation).append("EMPTY PLAN").append(NEWLINE);
		}
		return sb;
	}

	/**
	 * Prints the query plan of a retriever.
	 *
	 * @param retriever The retriever executed.
	 * @param indentation The indentation level to apply to all lines.
	 * @param executionStartTime The start time of the execution.
	 * @param executionEndTime The end time of the execution (if available).
	 * @param hasEndTime If set to {@code true} the end time is reliable.
	 */
	protected void printCurrentPlan(
			ActivePivotAggregatesRetriever retriever,
			int indentation,
			long executionStartTime,
			long executionEndTime,
			boolean hasEndTime) {

		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("GetAggregatesQuery explanation").append(NEWLINE);
		indent(sb, indentation).append("==============================").append(NEWLINE);

		// print various generic information about the query
		this.printGeneralInfo(retriever, indentation);
		this.printContextValues(retriever, indentation);
		this.printAdditionalProperties(retriever, indentation);

		// print the global timing information of the query and of its subparts
		if (this.printTimings) {
			this.printGlobalTimings(retriever, indentation, executionStartTime, executionEndTime, hasEndTime);
		}

		// print the retrieval nodes of the execution graph visiting the graph from its roots
		this.printRetrievalDetails(retriever, indentation);
	}

	/**
	 * Totals only count nodes seen for the first time; the retrieval total uses the aggregate
	 * dictionary size, so database retrievals are not part of it.
	 */
	protected void appendSummary(int indentation) {
		sb.append(NEWLINE);
		indent(sb, indentation).append("Query Plan Summary:").append(NEWLINE);
		indent(sb, indentation).append("-------------------").append(NEWLINE);

		// Summary informations
		indent(sb, indentation + 1).append("Total number of retrievals: ").append(visitedRetrievals.size()).append(NEWLINE);
		indent(sb, indentation + 1).append("List of retrievals measures: ").append(measures).append(NEWLINE);
		indent(sb, indentation + 1).append("Retrievals count by type: ").append(retrievalsCountByType).append(NEWLINE);
		indent(sb, indentation + 1).append("Used Partial Providers: ").append(partialProviders).append(NEWLINE);
		indent(sb, indentation + 1).append("Partitioning count by type: ").append(partitioningCountByType).append(NEWLINE);
	}

	/**
	 * @param sb The actual builder where the print is made.
	 * @param printTimings Print timings if set to {@code true}.
	 * @param executionStartTime The start time of the execution.
	 * @param queryPlanSummary Print a summary of the query plan only if set to {@code true}
	 */
	public ExecutionGraphPrinter(
			StringBuilder sb,
			boolean printTimings,
			long executionStartTime,
			boolean queryPlanSummary) {
		super();
		this.sb = sb;
		this.printTimings = printTimings;
		this.executionStartTime = executionStartTime;
		this.queryPlanSummary = queryPlanSummary;
	}

	/**
	 * Prints general information about the query.
	 *
	 * @param retriever The retriever executed.
	 * @param indentation The initial indentation.
	 */
	protected void printGeneralInfo(ActivePivotAggregatesRetriever retriever, int indentation) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("General information:").append(NEWLINE);
		indent(sb, indentation).append("-------------------").append(NEWLINE);
		indent(sb, indentation + 1).append("ActivePivot: ").append(retriever.getActivePivot()).append(NEWLINE);
		indent(sb, indentation + 1).append("Retriever").append(retriever).append(NEWLINE);
	}

	/**
	 * Prints information about the context values of the query.
	 *
	 * @param retriever The retriever executed.
	 * @param indentation The initial indentation.
	 */
	protected void printContextValues(ActivePivotAggregatesRetriever retriever, int indentation) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("Context values:").append(NEWLINE);
		indent(sb, indentation).append("--------------").append(NEWLINE);
		if (retriever.getContextValues().isEmpty()) {
			indent(sb, indentation).append("No context values defined.").append(NEWLINE);
		} else {
			retriever.getContextValues().getContextValues().forEach((cvClass, value) -> indent(sb, indentation + 1)
					.append(cvClass.getSimpleName())
					.append(": ")
					.append(value)
					.append(NEWLINE));
		}
	}

	/**
	 * Prints the additional properties of the retriever.
	 *
	 * @param retriever The retriever executed.
	 * @param indentation The initial indentation.
	 */
	protected void printAdditionalProperties(ActivePivotAggregatesRetriever retriever, int indentation) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("Additional properties:").append(NEWLINE);
		indent(sb, indentation).append("---------------------").append(NEWLINE);
		indent(sb, indentation + 1).append("Continuous: ").append(retriever.isContinuous()).append(NEWLINE);
		indent(sb, indentation + 1).append("Range sharing: ").append(retriever.getRangeSharingLimit()).append(NEWLINE);
		indent(sb, indentation + 1).append("Missed prefetches: ").append(retriever.getMissedPrefetchBehavior()).append(NEWLINE);
		indent(sb, indentation + 1).append("Cache: ");
		final IAggregatesCache<?> cache = retriever.getActivePivot().getAggregatesCache();
		if (cache == null) {
			sb.append("None");
		} else if (cache.isDiscarded()) {
			sb.append("Dicarded");
		} else {
			sb.append("capacity=").append(cache.getCapacity()).append(", size=").append(cache.getNbOfEntries());
		}
		sb.append(NEWLINE);
	}

	/**
	 * Prints the various global timings of the query (planning and execution phases).
	 *
	 * @param retriever The retriever executed.
	 * @param indentation The initial indentation.
	 * @param executionStartTime The start time of the execution.
	 * @param executionEndTime The end time of the execution (if available).
	 * @param hasEndTime If set to {@code true} the end time is reliable.
	 */
	protected void printGlobalTimings(
			ActivePivotAggregatesRetriever retriever,
			int indentation,
			long executionStartTime,
			long executionEndTime,
			boolean hasEndTime) {
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("Planning:").append(NEWLINE);
		indent(sb, indentation).append("--------").append(NEWLINE);
		indent(sb, indentation + 1).append("Planning duration: ").append(retriever.getPlanningDuration()).append("ms").append(NEWLINE);
		indent(sb, indentation + 1)
				.append("Execution context creation duration: ")
				.append(retriever.getExecContextCreationDuration())
				.append("ms")
				.append(NEWLINE);
		indent(sb, indentation + 1)
				.append("Planning finalization duration: ")
				.append(retriever.getFinalizationDuration())
				.append("ms")
				.append(NEWLINE);

		// if the end time is available, print the execution time
		if (hasEndTime) {
			// Start and end are nanosecond values; for example 2_500_000_000 ns apart prints as
			// 2500ms, and toMillis truncates any fraction.
			final long execTimeMs = TimeUnit.NANOSECONDS.toMillis(executionEndTime - executionStartTime);

			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("Execution:").append(NEWLINE);
			indent(sb, indentation).append("---------").append(NEWLINE);
			indent(sb, indentation + 1).append("Total query execution time: ").append(execTimeMs).append("ms").append(NEWLINE);
		}
	}

	/**
	 * Prints retrieval details, starting from the root retrievals.
	 *
	 * @param retriever The retriever executed.
	 * @param indentation The initial indentation.
	 */
	protected void printRetrievalDetails(ActivePivotAggregatesRetriever retriever, int indentation) {
		if (!this.queryPlanSummary) {
			indent(sb, indentation).append(NEWLINE);
			indent(sb, indentation).append("Query plan:").append(NEWLINE);
			indent(sb, indentation).append("----------").append(NEWLINE);
		}

		// The visit starts at the given indentation; the true flag is taken as the opening visit
		// in the argument layout used by Context.
		retriever.visitFromRoots(this, indentation, true);
	}

	@Override
	public void visitPrimitiveRetrieval(final IPrimitiveRetrieval retrieval, final Context ctx) {
		this.visitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitPostProcessedRetrieval(final IPostProcessedRetrieval retrieval, final Context ctx) {
		this.visitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitDatabaseRetrieval(final IDatabaseRetrieval retrieval, final Context ctx) {
		this.visitRetrieval(retrieval, ctx);
	}

	/**
	 * Generic visit operation.
	 *
	 * @param retrieval The retrieval to visit.
	 * @param ctx The context.
	 */
	protected void visitRetrieval(final IRetrieval retrieval, final Context ctx) {
		final int indentation = ctx.getIndentation();

		// on the closing visit of a retrieval, only close its brackets
		if (!ctx.isStart()) {
			// if we reach this code the children of a node are printed
			// and we can close the curly brackets we opened before
			if (!this.queryPlanSummary) {
				indent(sb, indentation).append('}').append(NEWLINE);
			}
			return;
		}

		final Collection<? extends IRetrieval> subtasksToVisit;
		// print the description of the retrieval
		if (retrieval instanceof IDatabaseRetrieval) {
			subtasksToVisit = this.printDatabaseRetrieval(
					(IDatabaseRetrieval) retrieval.getRetrievalToPrint(),
					indentation);
		} else {
			// cast to work with retrieval methods
			subtasksToVisit = this.printRetrieval((IAggregatesRetrieval) retrieval.getRetrievalToPrint(), indentation);
		}

		// visit children
		if (subtasksToVisit != null && !subtasksToVisit.isEmpty()) {
			// open curly brackets around children
			if (!this.queryPlanSummary) {
				indent(sb, indentation).append(" which depends on {").append(NEWLINE);
			}

			// visit children, indenting them
			ctx.visitForClosing(retrieval, indentation);
			// visitNext bumps the indentation by one and flags the visits as opening visits, so
			// each child is printed one level deeper than its parent.
			ctx.visitNext(subtasksToVisit);

		}
	}

	/**
	 * Prints a {@link IDatabaseRetrieval}'s description.
	 *
	 * @param retrieval The database retrieval to print.
	 * @param indentation The current level of indentation to use.
	 * @return The children of the retrieval if it was not already visited.
	 */
	protected Collection<? extends IRetrieval> printDatabaseRetrieval(
			final IDatabaseRetrieval retrieval,
			final int indentation) {
		final int visitedRetrievalsSize = this.visitedDatabaseRetrievals.size();
		final int retrievalId = this.visitedDatabaseRetrievals.map(DatabaseRetrievalKey.fromRetrieval(retrieval));
		// Same id trick as for aggregate retrievals, but with a separate dictionary, so database
		// retrievals and aggregate retrievals are numbered independently from 0 and "#0" can
		// appear once in each numbering.
		final boolean notVisited = retrievalId == visitedRetrievalsSize;
		// Children are only collected on the first visit, which keeps a node shared by several
		// parents from having its subtree walked and printed again; a null result means nothing to
		// descend into.
		final Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;

		if (!this.queryPlanSummary) {
			indent(sb, indentation)
					.append("DatabaseRetrieval #")
					.append(retrievalId)
					.append(": ")
					.append(retrieval.getClass().getSimpleName());
			if (notVisited) {
				// The retrieval was never visited, print all its information
				sb.append(NEWLINE);
				this.printDescription(retrieval, indentation);
				if (this.printTimings) {
					retrieval.printExecutionDetails(sb, indentation, this.executionStartTime);
				}
			} else {
				sb.append(" (see above for dependencies)").append(NEWLINE);
			}
		}
		if (notVisited) {
			// Counters are updated only on the first visit, even in summary mode where nothing
			// else is printed, so a shared node is counted once.
			this.updateSummary(retrieval);
		}

		return children;
	}

	/**
	 * Prints a {@link IRetrieval}'s description.
	 *
	 * @param retrieval The retrieval to print.
	 * @param indentation The current level of indentation to use.
	 * @return The children of the retrieval if it was not already visited.
	 */
	protected Collection<? extends IRetrieval> printRetrieval(final IAggregatesRetrieval retrieval, final int indentation) {
		// the string builder to use
		final StringBuilder currentSb = this.sb;
		final int visitedRetrievalsSize = this.visitedRetrievals.size();

		final int retrId = this.visitedRetrievals.map(new RetrievalKey(retrieval));

		// A dictionary hands out ids densely from 0, so a key that is new gets exactly the
		// previous size as its id; an id below that size means the node was already printed.
		// Shared nodes are therefore described once and later shown only as a back-reference with
		// the same id.
		final boolean notVisited = retrId == visitedRetrievalsSize;

		// get the retrieval's children
		final Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;

		if (!this.queryPlanSummary) {

			// print the header of the retrieval
			indent(currentSb, indentation)
					.append("Retrieval #")
					.append(retrId)
					.append(": ")
					.append(retrieval.getClass().getSimpleName());
			if (notVisited) {
				currentSb.append(NEWLINE);
				// print the other information
				this.printDescription(retrieval, indentation);

				if (this.printTimings) {
					retrieval.printExecutionDetails(currentSb, indentation, this.executionStartTime);
				}
			} else {
				currentSb.append(" (see above for dependencies)").append(NEWLINE);
			}
		}
		if (notVisited) {
			this.updateSummary(retrieval);
		}
		return children;
	}

	/**
	 * Database retrievals only add to the per-type count; measures, partitioning and partial
	 * provider names come from aggregate retrievals alone.
	 */
	protected void updateSummary(IRetrieval retrieval) {
		// update the number of retrieval by type
		this.retrievalsCountByType.merge(retrieval.getClass().getSimpleName(), 1, Integer::sum);

		if (retrieval instanceof IAggregatesRetrieval) {
			final IAggregatesRetrieval aggRetrieval = (IAggregatesRetrieval) retrieval;
			// update list of measures
			this.measures.addAll(
					aggRetrieval.getMeasures()
							.stream()
							.map(IMeasureMember::toString)
							.collect(Collectors.toSet()));
			// update the number of partitioning by type
			this.partitioningCountByType.merge(aggRetrieval.getExecutionPlan().printPartitioning(), 1, Integer::sum);
			// Add the Partial Provider
			if (retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
				this.partialProviders.add(
						((PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) retrieval).getPartialProviderName());
			}
		}
	}

	/**
	 * Prints the other information (header already printed).
	 *
	 * @param retrieval The retrieval to print.
	 * @param indentation The current level of indentation to use.
	 */
	protected void printDescription(final IAggregatesRetrieval retrieval, final int indentation) {
		// Assumes the execution plan is an ExecutionPlan; any other implementation fails with a
		// ClassCastException here.
		final ExecutionPlan execPlan = (ExecutionPlan) retrieval.getExecutionPlan();
		// the string builder to use
		final StringBuilder currentSb = this.sb;
		// A retrieval with no measures (null or empty) is printed as a placeholder, with only its
		// partitioning.
		if ((retrieval.getMeasures() == null) || retrieval.getMeasures().isEmpty()) {
			indent(currentSb, indentation + 1).append("Simple placeholder (no work done in this retrieval)").append(NEWLINE);
			indent(currentSb, indentation + 1).append("Partitioning= ").append(execPlan.printPartitioning()).append(NEWLINE);
		}
		// for retrievals computing measures, print their full description
		else {
			// location with which this node was computed
			indent(currentSb, indentation + 1).append("Location= ");
			LocationUtil.printLocation(
					currentSb,
					retrieval.getLocation(),
					retrieval.getLocation().getHierarchicalMapping())
					.append(NEWLINE);
			// print the other information
			// List of measures
			indent(currentSb, indentation + 1).append("Measures= ").append(retrieval.getMeasures()).append(NEWLINE);
			indent(currentSb, indentation + 1).append("Filter= ");
			// Reference comparison, not equals: only the very filter object taken from the context
			// values prints as the global filter; an equal but distinct filter is printed in full.
			if (retrieval.getFilter() == CubeFilter.getFromContext(execPlan.retriever.getContextValues())) {
				currentSb.append("Global query filter");
			} else {
				currentSb.append(retrieval.getFilter());
			}
			currentSb.append(NEWLINE);

			indent(currentSb, indentation + 1)
					.append("Partitioning= ")
					.append(execPlan.printPartitioning())
					.append(NEWLINE);
			// measures provider
			indent(currentSb, indentation + 1)
					.append("Measures provider= ")
					.append(execPlan.getMeasuresProvider())
					.append(NEWLINE);

			if (retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
				indent(currentSb, indentation + 1)
						.append("Partial provider= ")
						.append(((PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) retrieval).getPartialProviderName())
						.append(NEWLINE);
			}
		}
	}

	/**
	 * Prints information about a database retrieval (header already printed).
	 *
	 * @param retrieval The retrieval to print.
	 * @param indentation The current level of indentation to use.
	 */
	protected void printDescription(final IDatabaseRetrieval retrieval, final int indentation) {
		final DatabasePrefetchRequest request = retrieval.getRequest();
		final StringBuilder currentSb = this.sb;

		indent(currentSb, indentation + 1)
				.append("store= ")
				.append(request.baseStore)
				.append(NEWLINE);
		indent(currentSb, indentation + 1)
				.append("fields= ")
				.append(request.fields)
				.append(NEWLINE);
		indent(currentSb, indentation + 1)
				.append("JoinedMeasures= ")
				.append(request.measures)
				.append(NEWLINE);
		indent(currentSb, indentation + 1)
				.append("Condition= ")
				.append(request.condition == null ? BaseConditions.TRUE : request.condition)
				.append(NEWLINE);
	}

	/**
	 * Write a number of indentation in a string builder.
	 *
	 * @param sb The string builder to write into.
	 * @param indentation The number of tabulations to write.
	 * @return The string builder.
	 */
	public static StringBuilder indent(StringBuilder sb, int indentation) {
		final String tabulation = "\t";
		// Negative indentation is clamped to zero tabs rather than failing in repeat.
		sb.append(tabulation.repeat(Math.max(0, indentation)));
		return sb;
	}

	/**
	 * Visitation context.
	 *
	 */
	protected static class Context extends IGraphVisitor.AVisitorContextWithArgs<IRetrieval> {
		/**
		 * @param visitor The visitor.
		 * @param defaultArgs The context args.
		 */
		public Context(final ExecutionGraphPrinter visitor, final Object[] defaultArgs) {
			// Two arguments are kept: index 0 is the indentation (Integer) and index 1 the
			// opening/closing flag (Boolean); the getters below cast blindly, so the args passed
			// in must follow that layout.
			super(visitor, 2, defaultArgs);
		}

		/**
		 * @return The current indentation.
		 */
		public int getIndentation() {
			return (Integer) this.args[0];
		}

		/**
		 * @return <code>true</code> if the node hasn't been visited yet.
		 */
		public boolean isStart() {
			return (Boolean) this.args[1];
		}

		@Override
		public void visitNext(final Collection<? extends IRetrieval> nodes) {
			// indent if necessary the next children
			this.args[0] = this.getIndentation() + 1;
			// first visit only
			this.args[1] = true;
			super.visitNext(nodes);
		}

		/**
		 * The indentation is reset to the parent's own value because visitNext may already have
		 * changed args, and the flag is set to false so the revisit only prints the closing
		 * bracket.
		 */
		public void visitForClosing(final IRetrieval retrieval, int indentation) {
			this.args[0] = indentation;
			// second visit, for adding closing curly bracket
			this.args[1] = false;
			super.visitNext(Collections.singleton(retrieval));
		}
	}

	@Override
	public Context createContext(Object... args) {
		return new Context(this, args);
	}

	/**
	 * Get the number of digits required to display a long.
	 *
	 * @param num The number to count the digits of.
	 * @return The number of digits of the input number.
	 */
	public static int getNumDigits(long num) {
		// Zero is special-cased because log10(0) is negative infinity.
		if (num == 0) {
			return 1;
		} else if (num > 0) {
			// positive value
			return 1 + (int) Math.log10(num);
		} else {
			// negative value
			return 2 + (int) Math.log10(-num);
		}
	}

	/**
	 * Print a number with the given number of digits, adding padding if necessary.
	 *
	 * @param sb The string builder for the appending.
	 * @param num The number to display.
	 * @param numDigits The number of digits of the resulting display.
	 */
	public static void printWithPadding(StringBuilder sb, long num, int numDigits) {
		// adding padding if necessary
		final int numPadding = numDigits - getNumDigits(num);
		// A negative padding count, when the number is wider than requested, simply adds no
		// spaces.
		for (int i = 0; i < numPadding; i++) {
			sb.append(' ');
		}

		sb.append(num);
	}

	/**
	 * Print timing details (start and elapsed time).
	 *
	 * @param siblings The sibling retrievals.
	 * @param sb The string builder for the printing.
	 * @param indentation The current indentation.
	 * @param executionStartTime The execution start time.
	 */
	public static void printTimingDetails(
			final IRetrieval[] siblings,
			final StringBuilder sb,
			final int indentation,
			final long executionStartTime) {
		final StringBuilder resultSizeBuilder = new StringBuilder("Result size (in points)= [");
		final StringBuilder startBuilder = new StringBuilder("Start time   (in ms)= [");
		final StringBuilder elapsedBuilder = new StringBuilder("Elapsed time (in ms)= [");
		boolean needSeparator = false;

		// find a retrieval that is not a no op to check its class
		Class<?> retrivalClass = Stream.of(siblings)
				.filter(s -> !(s instanceof NoOpPrimitiveAggregatesRetrieval))
				.map(s -> s.getClass())
				.findAny()
				.orElse(null);

		if (retrivalClass == null) {
			// take the class on any node as all nodes were no ops
			retrivalClass = NoOpPrimitiveAggregatesRetrieval.class;
		}

		for (final IRetrieval retr : siblings) {

			// Non-aggregate retrievals are always listed; aggregate ones only when they ask to be
			// printed. The separator flag keeps commas correct when entries are skipped.
			if (!(retr instanceof IAggregatesRetrieval) || retr.shouldBePrinted()) {

				if (needSeparator) {
					startBuilder.append(", ");
					elapsedBuilder.append(", ");
					resultSizeBuilder.append(", ");
				}

				final long startInMs = TimeUnit.NANOSECONDS.toMillis(retr.getStartTime() - executionStartTime);
				final long elapsedInMs = TimeUnit.NANOSECONDS.toMillis(retr.getElapsedTime());

				// for better readability compute largest digit count to apply it to both strings
				final int numDigits = Math.max(getNumDigits(startInMs), getNumDigits(elapsedInMs));

				printWithPadding(startBuilder, startInMs, numDigits);

				printWithPadding(elapsedBuilder, elapsedInMs, numDigits);

				resultSizeBuilder.append(retr.getResultSize());

				needSeparator = true;
			}
		}

		indent(sb, indentation + 1).append(resultSizeBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(startBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(elapsedBuilder).append("]").append(NEWLINE);

		if (PrimitiveAnalysisAggregationRetrieval.class.isAssignableFrom(retrivalClass)) {
			printAggregationProcedureTime(siblings, sb, indentation);
		}
		if (BitmapPrimitiveAggregatesRetrieval.class.isAssignableFrom(retrivalClass)) {
			printExecutionContextTimeForBitmap(siblings, sb, indentation, executionStartTime);
		}
		if (PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval.class.isAssignableFrom(retrivalClass)) {
			printExecutionContextTimeForPartial(siblings, sb, indentation, executionStartTime);
		}
	}

	/**
	 * Prints the execution context time for Partial Providers.
	 *
	 * @param siblings The sibling retrievals.
	 * @param sb The string builder for the printing.
	 * @param indentation The current indentation.
	 * @param executionStartTime The execution start time.
	 */
	protected static void printExecutionContextTimeForPartial(
			final IRetrieval[] siblings,
			final StringBuilder sb,
			final int indentation,
			final long executionStartTime) {
		final StringBuilder contextStartBuilder = new StringBuilder("Execution context start time (in ms)= [");
		final StringBuilder contextElapsedBuilder = new StringBuilder("Execution context compute time (in ms)= [");
		int len = siblings.length;

		for (int i = 0; i < len; i++) {

			// A Partial Provider can require the computation of multiple execution contexts.
			for (final ISubTask<?> child : PartialProviderRetrievalInfo.getChildren(siblings[i])) {

				if (child instanceof BitmapPrimitiveAggregatesRetrieval) {
					final BitmapPrimitiveAggregatesRetrieval<?> bitmapRetrieval =
							AggregateRetrievalInfo.castBitmapRetrieval(
									(BitmapPrimitiveAggregatesRetrieval<?>) child);
					printExecutionContextTime(executionStartTime, contextStartBuilder, contextElapsedBuilder, bitmapRetrieval);
					// The separator depends on the sibling index, not on the child, so several
					// contexts under one partial sibling are printed without commas between them.
					if (i < len - 1) {
						contextStartBuilder.append(", ");
						contextElapsedBuilder.append(", ");
					}
				}
			}
		}

		indent(sb, indentation + 1).append(contextStartBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(contextElapsedBuilder).append("]").append(NEWLINE);
	}

	/**
	 * Prints the execution context time for Bitmap approach.
	 *
	 * @param siblings The sibling retrievals.
	 * @param sb The string builder for the printing.
	 * @param indentation The current indentation.
	 * @param executionStartTime The execution start time.
	 */
	protected static void printExecutionContextTimeForBitmap(
			final IRetrieval[] siblings,
			final StringBuilder sb,
			final int indentation,
			final long executionStartTime) {
		final StringBuilder contextStartBuilder = new StringBuilder("Execution context start time (in ms)= [");
		final StringBuilder contextElapsedBuilder = new StringBuilder("Execution context compute time (in ms)= [");
		int len = siblings.length;

		for (int i = 0; i < len; i++) {

			if (siblings[i] instanceof BitmapPrimitiveAggregatesRetrieval) {
				final BitmapPrimitiveAggregatesRetrieval<?> bitmapRetrieval =
						AggregateRetrievalInfo.castBitmapRetrieval(siblings[i]);
				printExecutionContextTime(executionStartTime, contextStartBuilder, contextElapsedBuilder, bitmapRetrieval);
				// Separators follow the sibling index, so a non-bitmap last sibling can leave a
				// trailing comma.
				if (i < len - 1) {
					contextStartBuilder.append(", ");
					contextElapsedBuilder.append(", ");
				}
			}
		}

		indent(sb, indentation + 1).append(contextStartBuilder).append("]").append(NEWLINE);
		indent(sb, indentation + 1).append(contextElapsedBuilder).append("]").append(NEWLINE);
	}

	private static void printExecutionContextTime(
			long executionStartTime,
			final StringBuilder contextStartBuilder,
			final StringBuilder contextElapsedBuilder,
			final BitmapPrimitiveAggregatesRetrieval<?> bitmapRetrieval) {
		final long executionContextStartInMs =
				TimeUnit.NANOSECONDS.toMillis(((AIndexedAggregateProviderBase.ExecutionContextTask) bitmapRetrieval
						.getExecutionContext()
						.getTask()).getStartTime() - executionStartTime);
		final long executionContextElapsedInMs =
				TimeUnit.NANOSECONDS.toMillis(((AIndexedAggregateProviderBase.ExecutionContextTask) bitmapRetrieval
						.getExecutionContext()
						.getTask()).getElapsedTime());
		// Only checked with assertions enabled: the execution context is expected to finish before
		// the retrieval itself starts, both relative to the execution start.
		assert (executionContextStartInMs
				+ executionContextElapsedInMs) < (bitmapRetrieval.getStartTime()
						- executionStartTime);

		// Both values are padded to the width of the elapsed time, keeping the two lines aligned.
		printWithPadding(contextStartBuilder, executionContextStartInMs, getNumDigits(executionContextElapsedInMs));

		printWithPadding(contextElapsedBuilder, executionContextElapsedInMs, getNumDigits(executionContextElapsedInMs));
	}

	/**
	 * Print aggregation procedure timing details.
	 * The starting of a procedure call is simply given by a node's start time.
	 *
	 * @param siblings The sibling retrievals.
	 * @param sb The string builder for the printing.
	 * @param indentation The current indentation.
	 */
	protected static void printAggregationProcedureTime(
			final IRetrieval[] siblings,
			final StringBuilder sb,
			final int indentation) {
		final StringBuilder procedureBuilder = new StringBuilder("Procedure time (in ms)= [");

		for (int i = 0, len = siblings.length; i < len; i++) {
			final long procedureInMs =
					TimeUnit.NANOSECONDS.toMillis(
							AggregateRetrievalInfo.castPrimitiveRetrieval(siblings[i])
									.getAggregationProcedureTime());

			printWithPadding(procedureBuilder, procedureInMs, getNumDigits(procedureInMs));

			if (i < siblings.length - 1) {
				procedureBuilder.append(", ");
			}
		}

		indent(sb, indentation + 1).append(procedureBuilder).append("]").append(NEWLINE);
	}

}
