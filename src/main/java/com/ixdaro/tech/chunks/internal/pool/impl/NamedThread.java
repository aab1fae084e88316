package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * A named worker thread of a pool, which keeps the memory fence it holds so that nested
 * acquisitions of a fence on the same thread reuse it.
 */
public class NamedThread extends ForkJoinWorkerThread {

	/** The fence held by this thread, or null. */
	protected Object localFence;

	/**
	 * @param pool the pool of the thread
	 * @param name the name of the thread
	 */
	public NamedThread(final ForkJoinPool pool, final String name) {
		super(pool);
		setName(name);
	}

	/** @return the fence held by this thread, or null */
	public Object getLocalFence() {
		return this.localFence;
	}

	/** @param localFence the fence held by this thread, or null */
	public void setLocalFence(final Object localFence) {
		// The field is neither volatile nor synchronized, so a value set here is reliably seen
		// only by the same thread.
		this.localFence = localFence;
	}

}
