package com.ixdaro.activepivot.postgre.internal.messages;

/**
 * Sizes of the protocol's fixed-width fields in bytes; for example, INT_LENGTH is 4.
 */
public interface IPgMessage {
	/** Size of a long number (in bytes) */
	short LONG_LENGTH = Long.SIZE / Byte.SIZE;

	/** Size of an integer (in bytes) */
	int INT_LENGTH = Integer.SIZE / Byte.SIZE;

	/** Size of a short (in bytes) */
	int SHORT_LENGTH = Short.SIZE / Byte.SIZE;

	/** Size of a byte (in bytes) */
	int BYTE_LENGTH = Byte.SIZE / Byte.SIZE;

	/**
	 * Terminates every string field and closes some message bodies.
	 */
	byte NULL_BYTE = (byte) 0;
}
