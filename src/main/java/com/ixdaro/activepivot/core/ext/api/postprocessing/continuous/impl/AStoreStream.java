package com.ixdaro.activepivot.core.ext.api.postprocessing.continuous.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.AStream;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseAware;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.ixdaro.database.api.query.RegistrationOptions;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.ToString;

/**
 * Base {@link IStream} to handle changes on a store.
 * 
 * @param <CollectorT> the type of collection to use to hold intermediate events
 * @param <EventT> the type of events to send to store stream handlers
 */
@ToString(of = {"store", "resultFormat"})
public abstract class AStoreStream<CollectorT, EventT> extends AStream<EventT>
        implements IStreamListViewListener, IDatabaseAware {

	/** Class logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(AStoreStream.class);

	/** Store name of this stream. */
	protected String store;
	/** Registration of this stream to the data streamer to be better able to unregister ourselves. */
	protected IStreamedViewListenerRegistration registration;
	/** Cached format coming from the stream view. */
	protected IRecordFormat resultFormat;
	/** Initialization action to run on first enabling of the stream. */
	protected Runnable action;
	/** Collector for the current ongoing transaction. */
	protected volatile CollectorT collector;
	/** {@code true} if the store stream has already been initialized. */
	protected boolean initialized = false;

	/**
	 * Constructor.
	 * 
	 * @param activePivot Pivot on which to listen for stream events.
	 */
	protected AStoreStream(IMultiVersionActivePivot activePivot) {
		super(activePivot);
	}

	@Override
	public void enable() {
		// Registration with the data streamer happens before the parent enables, so events can
		// arrive as soon as the stream is on.
		init();
		super.enable();
	}

	@Override
	public void disable() {
		super.disable();
	}

	@Override
	public void stop() {
		// The registration exists only after init ran; a stream that was never enabled has nothing
		// to unregister.
		if (initialized) {
			registration.unregister();
			// Clearing the flag lets a later enable register again through the same action.
			initialized = false;
			registration = null;
			resultFormat = null;
		}
		super.stop();
	}

	/** Runs the initialization action. */
	protected void init() {
		if (!initialized) {
			// Fails with NullPointerException if setDatabase was never called.
			action.run();
			initialized = true;
		}
	}

	/**
	 * Creates an initialisation action that will only be executable when the stream becomes enabled for the first time.
	 * <p>
	 * That initialization will be delayed until then to reduce overhead on database transactions until the moment when something subscribes to the listener.
	 * 
	 * @param database Database on which to listen for store changes.
	 */
	@Override
	public void setDatabase(IDatabase database) {
		// Registration is not done here but on first enable, so database transactions carry no
		// listener until someone subscribes.
		action = createInitializationAction(database);
	}

	/**
	 * @param database Database on which to listen for store changes.
	 * @return An action that will register the current object as a listener to events on the listened store.
	 */
	private Runnable createInitializationAction(IDatabase database) {
		return () -> {
			// Get the store format
			IPreparedListQuery query = createQuery(database);
			resultFormat = query.getQueryResultFormat().getPlainRecordFormat();

			// The initial view is not sent, so only changes after registration reach the
			// collector.
			registration = database.getDataStreamer()
					.registerListStreamView(query, this, RegistrationOptions.builder().sendInitialView(false).build());
		};
	}

	/**
	 * Creates a query to retrieve all information from the store.
	 * 
	 * @param database Database on which to create the query
	 * @return the prepared query
	 */
	protected IPreparedListQuery createQuery(IDatabase database) {
		return ((IListQueryBuilder.IListQueryCompiler) database.getQueryManager().listQuery().forTable(store)
				.withoutCondition().selectingAllTableFields()).compile();
	}

	@Override
	public void transactionStarted(IEpoch epochToCommit, ITransactionInformation txInfo) {
		// A fresh collector per transaction; record callbacks write into it until commit or
		// rollback.
		collector = createNew();
	}

	@Override
	public void recordsAdded(int partitionId, IRecordBlock<? extends IRecordReader> records) {
		// Events seen while disabled are dropped, not buffered for a later enable.
		if (getIsEnabled()) {
			collectAdded(records, collector);
		}
	}

	@Override
	public void recordsDeleted(int partitionId, IRecordBlock<? extends IRecordReader> records) {
		if (getIsEnabled()) {
			collectDeleted(records, collector);
		}
	}

	@Override
	public void recordsUpdated(int partitionId, IRecordBlock<? extends IRecordReader> oldRecords,
			IRecordBlock<? extends IRecordReader> newRecords) {
		if (getIsEnabled()) {
			collectUpdated(oldRecords, newRecords, collector);
		}
	}

	@Override
	public void partitionDropped(int partitionId, List<int[]> dropConditionFields,
			IRecordBlock<? extends IRecordReader> removedRecords) {
		// Dropped partition rows are reported to subclasses as deletions.
		if (getIsEnabled()) {
			// For the stream is as if they are deleted
			collectDeleted(removedRecords, collector);
		}
	}

	@Override
	public void transactionCommitted(IEpoch committedEpoch) {
		if (getIsEnabled()) {
			// The event is sent with the committed epoch; if the stream was disabled
			// mid-transaction the collected changes are discarded.
			sendEvent(toEvent(collector), committedEpoch);
		}
	}

	@Override
	public void transactionRolledBack() {
		// Abandon changes
		collector = null;
	}

	/** @return an instance from the collector expected type */
	protected abstract CollectorT createNew();

	/**
	 * Collects added records.
	 * 
	 * @param records added records
	 * @param collection Current collector
	 */
	protected abstract void collectAdded(IRecordBlock<? extends IRecordReader> records, CollectorT collection);

	/**
	 * Collects deleted records.
	 * 
	 * @param records deleted records
	 * @param collection Current collector
	 */
	protected abstract void collectDeleted(IRecordBlock<? extends IRecordReader> records, CollectorT collection);

	/**
	 * Collects updated records.
	 * 
	 * @param oldValues old records values
	 * @param newValues new records values
	 * @param collection Current collector
	 */
	protected abstract void collectUpdated(IRecordBlock<? extends IRecordReader> oldValues,
			IRecordBlock<? extends IRecordReader> newValues, CollectorT collection);

	/**
	 * Converts the collector into a stream event.
	 * 
	 * @param collector collection of intermediate events
	 * @return the stream event.
	 */
	protected abstract EventT toEvent(CollectorT collector);

	@Override
	public void onSelfFailure(Throwable t) {
		// The failure is only logged; it is not rethrown to the data streamer.
		LOGGER.log(Level.WARNING, t, () -> "Store stream handler threw an error while listening to stream operations : StoreStream= " + this + " error= ");
	}

}
