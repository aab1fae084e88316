package com.ixdaro.tech.concurrency.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates threads named after a prefix and their rank, such as {@code name-0}, {@code name-1}. */
public class NamedThreadFactory implements ThreadFactory {

	/** The prefix of the thread names. */
	protected final String name;

	/** The number of threads created. */
	protected final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param name the prefix of the thread names
	 */
	public NamedThreadFactory(final String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		// Ranks start at 0, and each rank is used once per factory even with concurrent calls. The
		// new thread takes its daemon flag and priority from the calling thread.
		return new Thread(runnable, this.name + "-" + this.threadCount.getAndIncrement());
	}
}
