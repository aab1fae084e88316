/*
 * Exposes the indexes of the subsets that a solution selected.
 */
package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

public interface ISetCoverSolution {
    Set<Integer> getSelectedSubsets();
}
