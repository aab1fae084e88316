package com.ixdaro.tech.observability.api.health;

/**
 * Estimation of the computation needed to create the event of an {@link IHealthCheck}.
 *
 * <p>Events that do not require any pre-computation should be fired using others means like AOP
 * interceptors.
 */
public enum ComputationIntensity {

	// Declared from the lightest to the heaviest computation.
	/**
	 * A {@link IHealthCheck} with very little computation needs.
	 *
	 * <p>Can be used on a thread in charge of many other events/checks. Can be executed on an
	 * asynchronous background thread.
	 */
	VERY_LIGHT,
	/**
	 * A {@link IHealthCheck} with little computation needs.
	 *
	 * <p>Can be used on a thread in charge of many other events/checks.
	 */
	LIGHT,
	/**
	 * A {@link IHealthCheck} with average computation needs.
	 *
	 * <p>Probably specific. But can be used on a thread in charge of many other events.
	 */
	MEDIUM,
	/**
	 * A {@link IHealthCheck} with big computation needs.
	 *
	 * <p>Needs to be used on a thread in charge of nothing else.
	 */
	HEAVY,
	/**
	 * A {@link IHealthCheck} with very big computation needs.
	 *
	 * <p>Needs to be used on a thread in charge of nothing else.
	 */
	VERY_HEAVY
}
