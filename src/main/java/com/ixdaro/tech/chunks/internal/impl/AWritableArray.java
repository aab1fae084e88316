package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;

/**
 * Base of the writable arrays whose typed writes store the boxed value through
 * {@link #write(int, Object)}; the subclass gives {@code read}, {@code isNull}, {@code write} and
 * {@code createArrayCursor}.
 */
public abstract class AWritableArray implements IWritableArray {

	/**
	 * Each typed write boxes its value before write(int, Object) sees it; a subclass avoids the
	 * boxing only by overriding these methods.
	 */
	@Override
	public void writeBoolean(final int position, final boolean value) {
		write(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		write(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		write(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		write(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		write(position, value);
	}

}
