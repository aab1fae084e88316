package com.ixdaro.tech.chunks.api.vectors;

/** The type of memory that is used to allocate an entity or the underlying design an implementation. */
public enum AllocationType {

	/** The entity or implementation uses the JVM's memory. */
	ON_HEAP,

	/** The entity or implementation uses out-of-heap direct memory. */
	DIRECT,

	/** The entity or implementation uses swap allocation. */
	SWAP,
}
