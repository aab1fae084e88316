package com.ixdaro.activepivot.core.impl.internal.realtime;

import com.ixdaro.activepivot.core.impl.private_.stream.TransactionStream;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;

/**
 * This plugin is used to create a {@link IStream}.
 */
public class StreamExtendedPlugin extends VariableExtendedPlugin<IStream<?>> {

	/**
	 * Constructor.
	 */
	public StreamExtendedPlugin() {
		// Handlers in this package return "TRANSACTION" from getStreamKey, so renaming this key
		// means changing every one of those literals too.
		add("TRANSACTION", "Transaction stream", TransactionStream.class);
	}
}
