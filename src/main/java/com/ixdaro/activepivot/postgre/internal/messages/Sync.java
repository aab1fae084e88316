package com.ixdaro.activepivot.postgre.internal.messages;

/**
 * A singleton representing a {@link IPgClientMessage}: the Sync message is only used by the extended
 * query protocol, and has no payload.
 */
public final class Sync implements IPgClientMessage {

	/** Singleton instance */
	public static final Sync INSTANCE = new Sync();

	/** Message type ID */
	static final byte TYPE = 'S';

	/** No argument/no constructor. */
	private Sync() {}
}
