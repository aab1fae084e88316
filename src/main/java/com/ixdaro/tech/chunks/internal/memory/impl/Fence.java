package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.IFence;

import java.lang.ref.ReferenceQueue;

/**
 * Simple wrapper for {@link PhantomFence} to obfuscate the real instance used and make memory leaks difficult
 * to achieve.
 */
public class Fence implements IFence {

	/** Real ref */
	protected final PhantomFence ref;

	/**
	 * Constructor.
	 *
	 * @param refQ reference queue
	 */
	public Fence(final ReferenceQueue<IFence> refQ) {
		// The phantom only refers to this wrapper, which holds the phantom strongly. Cleaners wait
		// until the wrapper itself is unreachable.
		this.ref = new PhantomFence(this, refQ);
	}

	@Override
	public void register(Runnable r) {
		this.ref.register(r);
	}

	@Override
	public void acquire() {
		this.ref.acquire();
	}

	@Override
	public void release() {
		this.ref.release();
	}

	/**
	 * Sets the next ref to the given fence.
	 *
	 * @param f Fence that will be collected just after this one
	 */
	protected void setNext(final Fence f) {
		// Links phantoms rather than wrappers, so the chain never keeps older wrappers reachable.
		this.ref.setNext(f.ref);
	}
}
