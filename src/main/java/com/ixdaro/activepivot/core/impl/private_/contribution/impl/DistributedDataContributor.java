package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A {@link IDataContributor} that performs no operation: it starts immediately and does nothing
 * on stop or when given a schema.
 */
public class DistributedDataContributor implements IDataContributor {

	/**
	 * Returns an already completed stage, so callers waiting on start proceed at once.
	 */
	@Override
	public CompletionStage<Void> start(boolean sendInitialView) {
		return CompletableFuture.completedStage(null);
	}

	@Override
	public void stop() {}

	@Override
	public void setSchema(IActivePivotSchema schema) {}

}
