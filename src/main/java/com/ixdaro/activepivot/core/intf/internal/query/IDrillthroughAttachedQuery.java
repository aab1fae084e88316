package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;

import java.util.List;

/**
 * An {@link IAttachedQuery} that return a {@link List} of {@link IDrillthroughRow}.
 *
 */
public interface IDrillthroughAttachedQuery extends IAttachedQuery<List<IDrillthroughRow>> {

}
