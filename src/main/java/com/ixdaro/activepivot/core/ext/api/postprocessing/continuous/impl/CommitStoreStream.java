package com.ixdaro.activepivot.core.ext.api.postprocessing.continuous.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.database.api.IDatabaseAware;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A {@link IStream} to handle changes on a store. Each commit corresponding to store modifications will trigger a
 *  {@link IStreamHandler#onEvent(Object, IEpoch)} call with the commit epoch.
 */
public final class CommitStoreStream extends AStoreStream<Void, Boolean> implements IDatabaseAware {

	/**
	 * Constructor.
	 * 
	 * @param activePivot Pivot on which to listen for stream events.
	 * @param table Store on which to listen for update.
	 */
	public CommitStoreStream(IMultiVersionActivePivot activePivot, String table) {
		super(activePivot);
		// The store name must be set before the stream is enabled, since the query built at init
		// reads it.
		store = table;
	}
	
	@Override
	public Class<Boolean> getEventType() {
		return Boolean.class;
	}

	@Override
	public String getType() {
		// The plugin key is derived from the store name, so each store gets its own commit stream
		// type.
		return IStream.createCommitOnStoreStreamPluginKey(store);
	}

	@Override
	protected void collectAdded(IRecordBlock<? extends IRecordReader> records, Void collection) {
		// No need to collect anything
	}

	@Override
	protected void collectDeleted(IRecordBlock<? extends IRecordReader> records, Void collection) {
		// No need to collect anything
	}

	@Override
	protected void collectUpdated(IRecordBlock<? extends IRecordReader> oldValues, IRecordBlock<? extends IRecordReader> newValues, Void collection) {
		// No need to collect anything
	}

	@Override
	protected Void createNew() {
		// The collector is always null; nothing is gathered, only the commit itself matters.
		return null;
	}
	
	@Override
	protected Boolean toEvent(Void collection) {
		// Every commit seen while enabled produces one event, whatever records changed, even none.
		return true; // Boolean value is not important much, just pick one
	}
	
	@Override
	public void truncate() {
		// Nothing to truncate as this stream is stateless
	}
	
}
