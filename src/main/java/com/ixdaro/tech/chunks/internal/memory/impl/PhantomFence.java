package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.IFence;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Wrapper for {@link PhantomReference}s that also keeps track of the missing Fence to collect.
 */
public class PhantomFence extends PhantomReference<Fence> implements IFence {

	/** Data to unset */
	protected Runnable toCollect;

	/** Indicates whether this fence is ready to be collected. */
	@Getter(value = AccessLevel.PROTECTED)
	protected volatile boolean collectible = false;

	/** Next fence in the queue */
	protected volatile PhantomFence nextPhantom;

	/**
	 * Creates a new phantom reference that refers to the given object and
	 * is registered with the given queue.
	 *
	 * @param referent
	 *            the object the new phantom reference will refer to
	 * @param refQ
	 *            the queue with which the reference is to be registered,
	 *            or {@code null} if registration is not required
	 */
	public PhantomFence(Fence referent, ReferenceQueue<IFence> refQ) {
		super(referent, refQ);
	}

	@Override
	public void register(Runnable r) {
		// A fence holds at most one cleaner; ActiveCollector.register renews before each
		// registration so each cleaner gets its own fence.
		if (this.toCollect != null) {
			throw new IxdaRoRuntimeException(
					"Once cannot register two Runnables to a fence. Was " + this.toCollect + ".");
		}
		this.toCollect = r;
	}

	@Override
	public void acquire() {
		// To not waste time, this method does nothing
	}

	@Override
	public void release() {
		// To not waste time, this method does nothing
	}

	@Override
	public void clear() {
		// Called by the collector after dequeuing. Setting collectible lets the chain walk run
		// this fence's cleaner.
		super.clear();
		this.collectible = true;
	}

	/**
	 * Collects the corresponding fence. It must be ready to be collected.
	 */
	protected void collect() {
		if (!this.collectible) {
			throw new IllegalStateException(
					"This fence should be collectible before being collected!");
		}
		// A fence without a cleaner is simply passed over.
		if (this.toCollect != null) {
			this.toCollect.run();
		}
	}

	/**
	 * Sets the next ref to the given fence.
	 *
	 * @param f Fence that will be collected just after this one
	 */
	protected void setNext(final PhantomFence f) {
		// Written by the renewing thread and read by the collector thread, hence volatile.
		this.nextPhantom = f;
	}
}
