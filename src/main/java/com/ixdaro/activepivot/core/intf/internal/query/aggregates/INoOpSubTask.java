package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

/**
 * Simple {@link ISubTask} that doesn't do anything.
 *
 * @param <ResultT> The result type of the {@link ISubTask}.
 */
public interface INoOpSubTask<ResultT> extends ISubTask<ResultT> {
}
