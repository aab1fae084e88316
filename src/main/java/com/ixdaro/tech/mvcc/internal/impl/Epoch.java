package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

/**
 * Default implementation of {@link IEpoch} with a timestamp.
 *
 */
@EqualsAndHashCode
public class Epoch implements IEpoch, Serializable {

	/**
	 * Fixed so that serialized epochs stay readable while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -1946387135519127796L;

	/**
	 * Initial {@link Epoch}. It is on the main branch and is not shadow.
	 *
	 * <p>This epoch is usually provided when a transaction starts for
	 * the first time, i.e. when nothing has ever been put into the data structure.
	 */
	public static final Epoch INITIAL_EPOCH =
			new Epoch(0, IEpoch.MASTER_BRANCH_NAME, false, 0);

	/** Epoch id. */
	protected final long epoch;

	/** Time stamp. */
	protected final long timestamp;

	/** Epoch name. */
	@EqualsAndHashCode.Exclude
	protected volatile String name;

	/** Branch of the epoch. */
	protected final String branch;

	/** Flag indicating that the epoch is shadow. */
	protected final boolean shadow;

	/**
	 * Constructor with the epoch id, using the current time as timestamp.
	 *
	 * @param epoch the epoch id.
	 */
	public Epoch(final long epoch) {
		// Each call reads the clock, so two epochs with the same id can differ in timestamp;
		// equality still includes the timestamp.
		this(epoch, System.currentTimeMillis());
	}

	/**
	 * Constructor with the parameters.
	 *
	 * @param epoch the epoch id.
	 * @param timestamp the time stamp.
	 */
	public Epoch(final long epoch, final long timestamp) {
		this(epoch, IEpoch.MASTER_BRANCH_NAME, false, timestamp);
	}

	/**
	 * Constructor with the parameters.
	 *
	 * @param epoch the epoch id.
	 * @param branch the branch.
	 * @param shadow true if the epoch is shadow.
	 */
	public Epoch(final long epoch, final String branch, final boolean shadow) {
		this(epoch, branch, shadow, System.currentTimeMillis());
	}

	/**
	 * Constructor with the parameters.
	 *
	 * @param epoch the epoch id.
	 * @param branch the branch.
	 * @param shadow true if the epoch is shadow.
	 * @param timestamp the time stamp.
	 */
	public Epoch(
			final long epoch,
			final String branch,
			final boolean shadow,
			final long timestamp) {
		this(epoch, branch, shadow, timestamp, null);
	}

	/**
	 * Constructor with the parameters.
	 *
	 * @param epoch the epoch id.
	 * @param branch the branch.
	 * @param shadow true if the epoch is shadow.
	 * @param timestamp the time stamp.
	 * @param name the epoch name
	 */
	public Epoch(
			final long epoch,
			final String branch,
			final boolean shadow,
			final long timestamp,
			final String name) {
		super();
		this.epoch = epoch;
		// A null branch falls back to the master branch, but an empty branch is rejected, so no
		// epoch ever holds an empty branch name.
		if (null == branch) {
			this.branch = IEpoch.MASTER_BRANCH_NAME;
		} else {
			if (!branch.isEmpty()) {
				this.branch = branch;
			} else {
				throw new IllegalArgumentException(
						"The branch cannot be an empty String: epoch=" + epoch + ".");
			}
		}
		this.shadow = shadow;
		this.timestamp = timestamp;
		// The name is the only mutable field. It is volatile so a setName from one thread is seen
		// by readers on another, and it is left out of equals and hashCode so renaming does not
		// move an epoch in hashed collections.
		this.name = name;
	}

	/**
	 * Do a deep copy of an existing Epoch.
	 * @return a deep copy.
	 * @see IEpoch#deepCopy()
	 */
	@Override
	public Epoch deepCopy() {
		// Every field is either a primitive or an immutable String, so building a new instance is
		// enough for a deep copy.
		return new Epoch(this.epoch, this.branch, this.shadow, this.timestamp, this.name);
	}

	@Override
	public long getId() {
		return this.epoch;
	}

	@Override
	public String getBranch() {
		return this.branch;
	}

	@Override
	public boolean isShadow() {
		return this.shadow;
	}

	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Only the id is printed; branch, shadow and timestamp are left out.
		return Long.toString(this.epoch);
	}

	@Override
	public int compareTo(final IEpoch o) {
		// Orders by id alone, while equals also compares timestamp, branch and shadow, so
		// compareTo can return 0 for unequal epochs.
		return Long.compare(this.getId(), o.getId());
	}
}
