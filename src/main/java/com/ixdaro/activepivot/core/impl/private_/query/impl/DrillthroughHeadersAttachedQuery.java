package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughHeadersQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.internal.query.impl.ASyncAttachedQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.List;

/**
 * An attached query running a drillthrough headers query on an {@link
 * IInternalActivePivotVersion}.
 */
public class DrillthroughHeadersAttachedQuery
    extends ASyncAttachedQuery<
        List<IDrillthroughHeader>,
        IInternalActivePivotVersion,
        IDrillthroughHeadersQuery> {

  /** The drillthrough executor */
  protected IDrillthroughExecutor drillthroughExecutor = this.session.getDrillthroughExecutor();

  /**
   * Constructor
   *
   * @param originatingQuery Original shared query
   * @param pivotVersion Version of the pivot to evaluate the query on.
   */
  public DrillthroughHeadersAttachedQuery(
      IDrillthroughHeadersQuery originatingQuery, IInternalActivePivotVersion pivotVersion) {
    super(originatingQuery, pivotVersion);
  }

  @Override
  public String getType() {
    return "DRILLTHROUGH_HEADERS";
  }

  @Override
  public List<IDrillthroughHeader> execute() throws QueryException {
    // Passes false where the continuous query passes true for the same flag, and returns the
    // executor's headers without filtering them to visible ones.
    return this.drillthroughExecutor.executeHeaders(
        this.originatingQuery.getLocations(), this.originatingQuery.getMeasures(), false);
  }
}
