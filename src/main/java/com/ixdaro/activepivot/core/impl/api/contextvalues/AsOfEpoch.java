package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Objects;

/**
 * Context value that makes the queries read the cube as it was at an epoch: the version of that
 * epoch or, unless strict, the latest version before it.
 */
public final class AsOfEpoch extends AContextValue implements IAsOfEpoch {

	private static final long serialVersionUID = 60100L;

	/** The epoch to read; null reads the head. */
	private final Long epoch;

	/** True if only the version of exactly this epoch may be read. */
	private final boolean strict;

	/**
	 * A lenient request.
	 *
	 * @param epoch the epoch to read
	 */
	public AsOfEpoch(final Long epoch) {
		// A request built without a flag is lenient: an epoch with no version of its own reads the
		// latest version before it.
		this(epoch, false);
	}

	public AsOfEpoch(final Long epoch, final boolean strict) {
		this.epoch = epoch;
		this.strict = strict;
	}

	@Override
	public Long getEpoch() {
		return this.epoch;
	}

	@Override
	public boolean isStrict() {
		return this.strict;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IAsOfEpoch.class;
	}

	@Override
	public AsOfEpoch clone() {
		// A shallow copy is enough because both fields are final and hold immutable values.
		return (AsOfEpoch) super.clone();
	}

	@Override
	public boolean equals(final Object o) {
		// Both fields take part. Two requests with a null epoch are equal when their flags match,
		// and Objects.hash accepts the null.
		return this == o || (o instanceof AsOfEpoch that && this.strict == that.strict && Objects.equals(this.epoch, that.epoch));
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.epoch, this.strict);
	}

	@Override
	public String toString() {
		return "AsOfEpoch [epoch=" + this.epoch + ", strict=" + this.strict + "]";
	}
}
