package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;

import java.util.Collection;

/**
 * Aggregates retrieval part.
 *
 * @see IPrimitiveRetrieval
 * @see IPostProcessedRetrieval
 */
public interface IRetrieval extends IGraphVisitor.IVisitableNode<IRetrieval,
    IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>>> {

  /**
   * Clear the result if necessary.
   *
   * @param queries the collection of queries linked to the retrieval.
   * @param discardAll {@code true} if the result should be discarded regardless.
   */
  void discardResult(final Collection<IAggregatesRetrievalDescription> queries, final boolean discardAll);

  /**
   * @return the time at which execution of this task was started.
   */
  long getStartTime();

  /**
   * @return the total time in nanoseconds elapsed to fetch the result.
   */
  long getElapsedTime();

  /**
   * Append in the builder the details of this node execution.
   *
   * @param builder The builder to write into.
   * @param level The indentation level for logs.
   * @param referenceStartTime The time of execution start used to format trace infos.
   */
  void printExecutionDetails(StringBuilder builder, int level, long referenceStartTime);

  /**
   * Builds the trace infos relative to this node.
   *
   * @param id The id of the node among the other traced nodes.
   * @param level The indentation level for logs.
   * @param executionStartTime The time of execution start used to evaluate the relative start time.
   * @return the trace infos of this node.
   */
  IRetrievalInfo buildRetrieval(int id, int level, long executionStartTime);

  /**
   * @return The actual retrieval to be traced; this retrieval by default.
   */
  default IRetrieval getRetrievalToPrint() {
    // Wrappers can override this to have another retrieval traced in their place.
    return this;
  }

  /**
   * @return The list of subtasks to trace after this one.
   */
  Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint();

  /**
   * @return The retrieval's result size.
   */
  int getResultSize();

  /**
   * @return true if this task should be printed in trace infos.
   */
  boolean shouldBePrinted();
}
