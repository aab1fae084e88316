package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.PrimitiveRetrievalExporter;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Built through the generated builder; unset fields default to false and null.
 */
@Value
@NonFinal
@Builder
public class QueryConfiguration {

  /**
   * Indicates whether cycle detection must be performed.
   */
	boolean cycleDetectionEnabled;

	/**
	 * If not null, specifies where to send every primitive retrievals planned by the query.
	 */
	@Nullable
	PrimitiveRetrievalExporter primitiveRetrievalExporter;
}
