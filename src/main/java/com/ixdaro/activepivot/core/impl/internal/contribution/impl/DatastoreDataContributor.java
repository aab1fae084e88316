package com.ixdaro.activepivot.core.impl.internal.contribution.impl;

import com.ixdaro.activepivot.core.impl.private_.contribution.impl.ADataContributorHandlingCubeTransaction;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.query.IInternalListQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * The data contributor that listens directly to the underlying datastore.
 */
public class DatastoreDataContributor extends ADataContributorHandlingCubeTransaction {

	/**
	 * Constructor.
	 *
	 * @param sessionHolder  The session holder
	 * @param listenBranches Flag indicating whether branches are listened to
	 */
	public DatastoreDataContributor(
			final ISchemaSelectionSessionHolder sessionHolder,
			final boolean listenBranches) {
		super(sessionHolder, listenBranches);
	}

	/**
	 * Warns, but does not refuse, when the cube starts listening after the datastore already holds
	 * data; start then proceeds unchanged.
	 */
	@Override
	public CompletionStage<Void> start(boolean sendInitialView) {
		final IInternalDatabaseVersion version = sessionHolder.getSchemaSelectionSession()
				.getInternalDatabase()
				.getVersionAccessor()
				.getHead(null);
		// An epoch id above zero at the head version is taken to mean at least one commit has
		// already happened.
		boolean containData = version.getEpochId() > 0;
		if (containData) {
			LOGGER.log(
					Level.WARNING,
					"Trying to register an activepivot schema on a datastore that already has data, "
							+ "this can lead to performance issues. "
							+ "Please start and initialize your manager before feeding the "
							+ "datastore with data. "
							+ "Only ignore this warning if you are aware of the consequences.");
		}
		return super.start(sendInitialView);
	}

	@Override
	public void dataChangedAsync(StreamingViewId viewId, CountedCompleter<?> parent) {
		// This contributor only receives detailed record events, never bare data-change
		// notifications, so such an event signals a wiring error.
		throw new UnsupportedOperationException("Datastore contributor does not support data change event: "
				+ viewId
				+ ".");
	}

	/**
	 * Creates the streaming views necessary for this selection.
	 *
	 * @param database  The database
	 * @param mapping   Selection mapping
	 * @return the views for the selection and their ids
	 */
	public static Map<StreamingViewId, IStreamedView> createViews(
			final IInternalDatabase database,
			final ISelectionMapping mapping) {
		// One list view per stream definition, keyed by its own id, with the selection's condition
		// applied.
		final Stream<Map.Entry<StreamingViewId, IStreamedView>> hierarchyViews = mapping.getStreamDefinitions()
				.keySet()
				.stream()
				.map(id -> Map.entry(
						id,
						createListView(database, mapping.getSelection(id), mapping.getCondition(id))));
		// One aggregate view per partial provider, keyed by the provider view id rather than the
		// selection key.
		final Stream<Map.Entry<StreamingViewId, IStreamedView>> providerViews = mapping.getPartialProviderSelections()
				.entrySet()
				.stream()
				.map(entry -> Map.entry(
						mapping.getPartialProviderViewId(entry.getKey()),
						createAggregateView(database, entry.getValue())));
		// The ids from both streams must not overlap, since collecting duplicate keys into the map
		// fails.
		return Stream.concat(hierarchyViews, providerViews)
				.collect(StreamUtil.entriesToUnmodifiableMap());
	}

	/**
	 * Creates a streamed view over a list query on the given {@code selection}.
	 *
	 * @param database  The database
	 * @param selection Selection
	 * @param condition	The selection condition
	 * @return a new streamed view on the data of the given {@code selection}.
	 */
	public static IStreamedView createListView(
			IInternalDatabase database,
			final ISelection selection,
			final ICondition condition) {
		final IInternalPreparedListQuery query = database
				.getQueryManager()
				.listQuery()
				.forTable(selection.getBaseStore())
				.withCondition(condition)
				.withAliasedFields(selection.getFields())
				.compile();
		return database.getDataStreamer().createStreamedView(query);
	}

	private static IStreamedView createAggregateView(IInternalDatabase database, IAggregatedSelection selection) {
		final IPreparedAggregateQuery query = database.getQueryManager()
				.aggregateQuery()
				.forTable(selection.getBaseStore())
				.withCondition(selection.getCondition())
				.aggregate(selection.getAggregatedElements())
				.groupBy(selection.getGroupByFields())
				.compile();
		return database.getDataStreamer().createStreamedView(query);
	}

}
