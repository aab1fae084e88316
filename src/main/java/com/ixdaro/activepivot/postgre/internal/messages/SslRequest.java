package com.ixdaro.activepivot.postgre.internal.messages;

/**
 * Representation of the SSL request, which is sent before the SSL connection is established.
 *
 * <h3>Implementation details</h3>
 *
 * Implemented as a singleton since it has no ClientMessage attribute.
 */
public final class SslRequest implements IPgClientMessage {

	/** Type is the SSL request code 80877103. */
	static final int TYPE = 80877103;

	/** No argument/no constructor. */
	private SslRequest() {}

	/** The SSL request has no attribute. */
	static final SslRequest INSTANCE = new SslRequest();
}
