package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after a prefix and their rank, {@code prefix-0}, {@code prefix-1}, ...
 */
public class SimpleNamedThreadFactory implements ThreadFactory {

	/** The prefix of the names of the threads. */
	protected final String prefix;

	/** Whether the threads are daemon threads. */
	protected final boolean daemon;

	/** The rank of the next thread. */
	protected final AtomicInteger count = new AtomicInteger();

	/**
	 * @param prefix the prefix of the names of the threads
	 * @param daemon whether the threads are daemon threads
	 */
	public SimpleNamedThreadFactory(final String prefix, final boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		final Thread thread = new Thread(runnable, this.prefix + "-" + this.count.getAndIncrement());
		thread.setDaemon(this.daemon);
		return thread;
	}

}
