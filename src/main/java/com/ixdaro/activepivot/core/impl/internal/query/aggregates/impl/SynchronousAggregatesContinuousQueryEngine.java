package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.SynchronousEventPolicy;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;

import jakarta.annotation.Nullable;

import java.util.Properties;

/**
 * {@link AAggregatesContinuousQueryEngine} implementation based on the {@link SynchronousEventPolicy}.
 */
public class SynchronousAggregatesContinuousQueryEngine extends AAggregatesContinuousQueryEngine {

	/**
	 * Creates a {@link SynchronousAggregatesContinuousQueryEngine}.
	 *
	 * @param pivot
	 * 		The pivot containing the continuous query.
	 * @param properties
	 * 		The properties of the engine, may be {@code null}.
	 */
	public SynchronousAggregatesContinuousQueryEngine(
			IInternalMultiVersionActivePivot pivot,
			@Nullable Properties properties) {
		// The base engine is given a synchronous event policy; the properties, possibly null, are
		// passed on unchanged.
		super(pivot, new SynchronousEventPolicy(), properties);
	}

	@Override
	public String getType() {
		// This identifier names the engine type and goes with the synchronous policy.
		return "SYNC";
	}
}
