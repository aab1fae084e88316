package com.ixdaro.tech.chunks.internal.memory;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;

/**
 * Interface for chunks when they support to be compressed.
 *
 */
public interface ICompressible {

	/**
	 * Compress if necessary only.
	 * <p>
	 * If you need to compress in any case, use {@link #compress(boolean)}.
	 *
	 * @return the {@link ATasksPerNumaNode}
	 */
	default ATasksPerNumaNode compress() {
		// Passing false lets the implementation skip compression when it judges it unnecessary;
		// callers that must compress pass true.
		return this.compress(false);
	}

	/**
	 * Compress.
	 *
	 * @param compress set to <code>true</code> to compress in any case
	 * @return the {@link ATasksPerNumaNode}
	 */
	ATasksPerNumaNode compress(boolean compress);

}
