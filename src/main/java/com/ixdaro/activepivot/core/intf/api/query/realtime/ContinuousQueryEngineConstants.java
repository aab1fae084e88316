package com.ixdaro.activepivot.core.intf.api.query.realtime;

/**
 * Constants for custom continuous queries engine based on
 * {@link com.ixdaro.database.api.realtime.IContinuousQueryEngine}.
 *
 */
public final class ContinuousQueryEngineConstants {

	/**
	 * Private constructor.
	 */
	private ContinuousQueryEngineConstants() {
		// nothing to do here
	}

	/**
	 * This key is used to find the plugin respecting the
	 * {@link com.ixdaro.database.api.query.IQueryPlugin} interface with delivery mode
	 * "{@link com.ixdaro.database.api.query.IQueryPlugin.DeliveryMode#SYNC SYNC}".
	 */
	public static final String SYNC_PLUGIN_KEY = "SYNC";

	/**
	 * This key is used to find the plugin respecting the
	 * {@link com.ixdaro.database.api.query.IQueryPlugin} interface with delivery mode
	 * "{@link com.ixdaro.database.api.query.IQueryPlugin.DeliveryMode#CONFLATE CONFLATE}".
	 */
	public static final String CONFLATE_PLUGIN_KEY = "CONFLATE";

}
