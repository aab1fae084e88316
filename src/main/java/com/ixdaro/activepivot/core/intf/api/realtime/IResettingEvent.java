package com.ixdaro.activepivot.core.intf.api.realtime;

/**
 * Event linked to a schema change in a datastore.
 *
 */
public interface IResettingEvent {

	/**
	 * Should a consequence of this event is that the query should be reeavluated.
	 *
	 * @return <code>true</code> if the query should reset
	 */
	boolean shouldReset();

	/**
	 * Returns whether or not the event represents a schema change.
	 *
	 * @return <code>true</code> if the schema in the database has been changed
	 */
	boolean hasSchemaChanged();
}
