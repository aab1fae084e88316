/*
 * Holds two optional query result limits, an Integer intermediate limit and a Long transient
 * limit, where null means not set. The static factories always set both fields, while the public
 * constructor accepts nulls. intersect merges two limits field by field: a value set on this
 * object is kept, and a null value is taken from the argument. equals and hashCode compare both
 * fields and treat nulls as equal values.
 */
package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesResultLimit;

import java.util.Objects;

/** Simple {@link IQueriesResultLimit} implementation. */
public final class QueriesResultLimit extends AContextValue
		implements IQueriesResultLimit, IIntersectable<IQueriesResultLimit> {

	private static final long serialVersionUID = 60100L;

	/**
	 * The intermediate limit.
	 *
	 * @see #getIntermediateLimit()
	 */
	private Integer intermediateLimit;

	/**
	 * The transient limit.
	 *
	 * @see #getTransientLimit()
	 */
	private Long transientLimit;

	/**
	 * Leaves both limits null.
	 */
	private QueriesResultLimit() {
	}

	/**
	 * Builds a limit.
	 *
	 * @param intermediateLimit the intermediate limit
	 * @param transientLimit the transient limit
	 */
	public QueriesResultLimit(Integer intermediateLimit, Long transientLimit) {
		// Either argument may be null; intersect will fill such a field from another limit.
		super();
		this.intermediateLimit = intermediateLimit;
		this.transientLimit = transientLimit;
	}

	public static QueriesResultLimit withoutLimit() {
		// Uses the largest int and long values as the no-limit settings.
		return withLimit(Integer.MAX_VALUE, Long.MAX_VALUE);
	}

	public static QueriesResultLimit defaultLimit() {
		// The defaults are 100,000 for the intermediate limit and 1,000,000 for the transient
		// limit.
		return withLimit(100_000, 1_000_000L);
	}

	public static QueriesResultLimit withLimit(int limit) {
		// One number sets both limits, so withLimit(500) gives intermediate 500 and transient
		// 500L.
		return withLimit(limit, (long) limit);
	}

	public static QueriesResultLimit withLimit(int intermediateLimit, long transientLimit) {
		return new QueriesResultLimit(intermediateLimit, transientLimit);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueriesResultLimit.class;
	}

	@Override
	public Integer getIntermediateLimit() {
		return intermediateLimit;
	}

	@Override
	public Long getTransientLimit() {
		return transientLimit;
	}

	/**
	 * These setters take primitives, so they can change a limit but cannot set it back to null.
	 */
	public void setIntermediateLimit(int intermediateLimit) {
		this.intermediateLimit = intermediateLimit;
	}

	public void setTransientLimit(long transientLimit) {
		this.transientLimit = transientLimit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// null hashes to 0, so a limit built with both fields null hashes to 31 * 31 = 961.
		result = prime * result + Objects.hashCode(transientLimit);
		return prime * result + Objects.hashCode(intermediateLimit);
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
		QueriesResultLimit other = (QueriesResultLimit) obj;
		if (!Objects.equals(intermediateLimit, other.intermediateLimit)) {
			return false;
		}
		if (!Objects.equals(transientLimit, other.transientLimit)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "QueriesResultLimit [transientLimit="
				+ this.transientLimit
				+ ", intermediateLimit="
				+ this.intermediateLimit
				+ "]";
	}

	@Override
	public IQueriesResultLimit clone() {
		return (QueriesResultLimit) super.clone();
	}

	@Override
	public QueriesResultLimit intersect(IQueriesResultLimit contextValue) {
		final Integer intermediateLimit = this.intermediateLimit == null
				? contextValue.getIntermediateLimit()
				: this.intermediateLimit;
		final Long transientLimit = this.transientLimit == null
				? contextValue.getTransientLimit()
				: this.transientLimit;
		return new QueriesResultLimit(intermediateLimit, transientLimit);
	}
}
