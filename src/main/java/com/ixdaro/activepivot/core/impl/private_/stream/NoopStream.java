package com.ixdaro.activepivot.core.impl.private_.stream;

import com.ixdaro.activepivot.core.impl.api.realtime.AStream;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

/**
 * Static stream definition.
 *
 */
public final class NoopStream extends AStream<Void> {

	/** type of stream. */
	private final String type;

	/**
	 * Constructor.
	 *
	 * @param type type of the stream
	 * @param pivot the pivot the stream is linked to
	 */
	public NoopStream(final String type, final IMultiVersionActivePivot pivot) {
		super(pivot);
		this.type = type;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public Class<Void> getEventType() {
		// Void events: this stream has a type but never carries payloads.
		return Void.class;
	}

}
