package com.ixdaro.tech.core.internal.setcover;

import org.jspecify.annotations.Nullable;

/**
 * Implement this interface to implement a solver for the SetCover problem.
 */
public interface ISetCoverSolver {

    /**
     * Solve the SetCover problem.
     *
     * @return a solution which contains all the {@link SetCoverSubset} in the chosen set, or
     * {@code null} if there is none.
     */
    @Nullable ISetCoverSolution solve();
}
