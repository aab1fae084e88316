package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;

/**
 * Creates threads named after a prefix and their rank, {@code prefix-0}, {@code prefix-1}, ...,
 * daemon threads or not.
 */
public class SimpleNamedThreadFactory extends NamedThreadFactory {

	/** Whether the threads are daemon threads. */
	protected final boolean daemon;

	/**
	 * @param prefix the prefix of the names of the threads
	 * @param daemon whether the threads are daemon threads
	 */
	public SimpleNamedThreadFactory(final String prefix, final boolean daemon) {
		super(prefix);
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		final Thread thread = super.newThread(runnable);
		// The flag is set on every thread, overriding whatever the parent factory set. Daemon
		// threads do not keep the JVM running.
		thread.setDaemon(this.daemon);
		return thread;
	}
}
