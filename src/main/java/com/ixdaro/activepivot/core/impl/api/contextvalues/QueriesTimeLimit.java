package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Simple {@link IQueriesTimeLimit} implementation.
 */
public final class QueriesTimeLimit extends AContextValue implements IQueriesTimeLimit {

	/** Serialization version uid. */
	private static final long serialVersionUID = 985475258961601914L;

	/** The time limit, in seconds. */
	private int timeLimitInSeconds = -1;

	private QueriesTimeLimit() {
	}

	/**
	 * Builds a time limit.
	 *
	 * @param timeLimit the time limit
	 * @param timeUnit the time unit of the time limit
	 */
	public QueriesTimeLimit(long timeLimit, TimeUnit timeUnit) {
		// Conversion to whole seconds truncates, and a value past the int range throws
		// ArithmeticException.
		this.timeLimitInSeconds = Math.toIntExact(timeUnit.toSeconds(timeLimit));
		final Duration limitDuration = Duration.of(timeLimit, timeUnit.toChronoUnit());
		// Limits shorter than one second are rejected.
		if (limitDuration.toSeconds() == 0) {
			throw new IllegalArgumentException("The created QueriesTimeLimit has a Duration lower " +
					"than 1 second which is not supported");
		}
	}

	/**
	 * Used when we do not want to limit the time allowed for a query.
	 *
	 * @return a search time limit without time limit
	 */
	public static QueriesTimeLimit withoutLimit() {
		// A limit of -1 second is not 0 seconds, so it passes the check and is stored as -1.
		return new QueriesTimeLimit(-1, TimeUnit.SECONDS);
	}

	/**
	 * The default time limit, 30 seconds.
	 *
	 * @return the default search time limit
	 */
	public static QueriesTimeLimit defaultLimit() {
		return new QueriesTimeLimit(30, TimeUnit.SECONDS);
	}

	/**
	 * Static constructor.
	 *
	 * @param duration the time limit duration
	 * @param unit the time unit of the time limit duration
	 */
	public static QueriesTimeLimit of(long duration, TimeUnit unit) {
		return new QueriesTimeLimit(duration, unit);
	}

	/**
	 * Static constructor.
	 *
	 * @param duration the time limit duration
	 */
	public static QueriesTimeLimit of(Duration duration) {
		// Sub-second parts of the duration are dropped before building, so a duration under one
		// second is rejected.
		return new QueriesTimeLimit(duration.toSeconds(), TimeUnit.SECONDS);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	public int getTimeLimitInSeconds() {
		return this.timeLimitInSeconds;
	}

	/**
	 * Changes the limit.
	 *
	 * @param limit the new limit, in seconds
	 */
	public void setTimeLimitInSeconds(int limit) {
		// This setter skips the constructor's check, so 0 or any negative value can be set.
		this.timeLimitInSeconds = limit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.timeLimitInSeconds;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		QueriesTimeLimit other = (QueriesTimeLimit) obj;
		if (this.timeLimitInSeconds != other.timeLimitInSeconds) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "QueriesTimeLimit [timeLimitInSeconds=" + this.timeLimitInSeconds + "]";
	}

	@Override
	public IQueriesTimeLimit clone() {
		final QueriesTimeLimit search = (QueriesTimeLimit) super.clone();
		// Copies the limit explicitly onto the clone returned by the parent class.
		search.timeLimitInSeconds = this.timeLimitInSeconds;
		return search;
	}
}
