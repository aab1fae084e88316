/*
 * Carries one continuous query update together with the cube version, database version and event
 * id it was computed against, so consumers can tell which state of the data the added, removed and
 * refreshed results reflect.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithId;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.internal.query.ContinuousQueryUpdate;

/**
 * Continuous query update carrying the cube and database versions it was computed on.
 */
public class VersionedContinuousQueryUpdate<R> extends ContinuousQueryUpdate<R> implements IVersionedContinuousQueryUpdate<R>,IContinuousQueryUpdateWithId<R> {

	/** Version of the cube. */
	protected final IActivePivotVersion pivot;

	/** version of the {@link com.ixdaro.database.api.IDatabase}. */
	protected final IDatabaseVersion database;

	/**
	 * Id of this update.
	 */
	protected final long eventId;

	/**
	 * Constructor.
	 */
	public VersionedContinuousQueryUpdate(IActivePivotVersion pivot,
										  IDatabaseVersion database,
										  IContinuousQuery<R, ?> continuousQuery,
										  Object event,
										  long eventId,
										  R added,
										  R removed,
										  R refreshed) {
		// The base class keeps the query, triggering event and the three result sets; only the two
		// versions and the event id are added here.
		super(continuousQuery,event,added, removed, refreshed);
		this.pivot = pivot;
		this.database = database;
		this.eventId = eventId;
	}

	/**
	 * Returns the cube version; the database version is exposed separately through
	 * getDatabaseVersion.
	 */
	@Override
	public IActivePivotVersion getVersion() {
		return this.pivot;
	}

	@Override
	public IDatabaseVersion getDatabaseVersion() {
		return database;
	}

	@Override
	public long getEventId() {
		return this.eventId;
	}
	

	@Override
	public String toString() {
		// The text shows the cube version, event id and result sets, but leaves out the database
		// version and the query.
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(" [pivot=");
		b.append(pivot);
		b.append(", eventId=");
		b.append(eventId);
		b.append(", added=");
		b.append(added);
		b.append(", removed=");
		b.append(removed);
		b.append(", fully refreshed=");
		b.append(refreshed);
		b.append("]");
		return b.toString();
	}

}
