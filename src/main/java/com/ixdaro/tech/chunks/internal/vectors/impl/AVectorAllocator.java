package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;

/**
 * Base of the vector allocators: it holds the allocation settings of the vectors it allocates.
 */
public abstract class AVectorAllocator implements IVectorAllocator {

	/** The settings of the vectors allocated. */
	protected final IAllocationSettings allocationSettings;

	/**
	 * @param allocationSettings the settings of the vectors allocated
	 */
	protected AVectorAllocator(final IAllocationSettings allocationSettings) {
		// The settings are stored as given and returned as is by getAllocationSettings.
		this.allocationSettings = allocationSettings;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

}
