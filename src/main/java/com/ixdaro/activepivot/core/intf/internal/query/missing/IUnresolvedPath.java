package com.ixdaro.activepivot.core.intf.internal.query.missing;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;

import java.util.List;

/**
 * Path that {@link IMissingLocationsQuery} tries to solve.
 *
 */
public interface IUnresolvedPath {

  /**
   * Tries to resolve this path.
   *
   * @param transactionDiff location diffs
   * @return true if this path is solved, false otherwise
   */
  boolean resolve(final IActivePivotTransactionInfo transactionDiff);

  /**
   * @return the members held by this unresolved path.
   */
  List<? extends IAxisMember> getSolvingMembers();

}
