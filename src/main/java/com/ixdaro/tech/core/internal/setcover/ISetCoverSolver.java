package com.ixdaro.tech.core.internal.setcover;

import jakarta.annotation.Nullable;

/** ISetCoverSolver is the public interface for a set cover algorithm. */
public interface ISetCoverSolver {
  /**
   * Solves the set cover problem to find an optimal set cover.
   *
   * @return A solution in a form of a subset of the subsets.
   */
  @Nullable
  ISetCoverSolution solve();
}
