package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

/**
 * Steps of the processing of an event by a continuous query, with their display names.
 */
public enum ProcessingStepTiming {

		/**
		 * Only toString is customized; name() still returns the constant name.
		 */
		COMPUTE_IMPACTS,
		QUERY_EVALUATION,
		PLAN_RETRIEVALS,
		PUBLICATION,
		EVENT;

		@Override
		public String toString() {
			switch (this) {
			case COMPUTE_IMPACTS:
				return "impact computation time";
			case QUERY_EVALUATION:
				return "evaluation time";
			case PLAN_RETRIEVALS:
				return "retrieval planning time";
			case PUBLICATION:
				return "update publication time";
			case EVENT:
				return "total event processing time";
			default:
				// This is reachable only if a constant is added without a matching case.
				throw new IllegalArgumentException("Not supported enum: " + this);
			}
		}
}
