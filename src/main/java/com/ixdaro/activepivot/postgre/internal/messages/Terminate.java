package com.ixdaro.activepivot.postgre.internal.messages;

/**
 * A singleton representing a {@link IPgClientMessage}: the Terminate message is used by:
 *
 * <ul>
 *   <li>the simple query protocol
 *   <li>the extended query protocol
 *   <li>to terminate a connection
 * </ul>
 *
 * <p>Its payload is empty.
 */
public final class Terminate implements IPgClientMessage {

	/** Singleton instance */
	static final Terminate INSTANCE = new Terminate();

	/** Message type ID */
	static final byte TYPE = 'X';

	/** No argument/no constructor. */
	private Terminate() {}
}
