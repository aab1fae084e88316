package com.ixdaro.activepivot.core.impl.private_.query.missing.impl;

import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryHandler;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsSolver;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IUnresolvedPath;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RecursiveAction;

/**
 * Default IMissingLocationsSolver implementation.
 */
public class MissingLocationsSolver implements IMissingLocationsSolver {

	/** Mapping from unresolved path to associated query handlers. */
	protected final ConcurrentMap<IUnresolvedPath, List<IMissingLocationsQueryHandler>> pathToHandlers = new ConcurrentHashMap<>();

	@Override
	public IMissingLocationsQueryHandler register(final IMissingLocationsQuery query) {
		final IMissingLocationsQueryHandler newQuery = new MissingLocationsQueryHandler(query, this);;
		for (final IUnresolvedPath path : query.getUnresolvedPaths()) {
			boolean added = false;
			while (!added) {
				// Get and putIfAbsent instead of a lock on the map: when two registrations race, the
				// list that lost is dropped and both use the one stored in the map.
				List<IMissingLocationsQueryHandler> queries = pathToHandlers.get(path);
				if (queries == null) {
					queries = new ArrayList<>();
					final List<IMissingLocationsQueryHandler> initiatedQueries = this.pathToHandlers.putIfAbsent(path, queries);
					if(initiatedQueries!=null){
						queries = initiatedQueries;
					}
				}
				// Per-path lists are plain ArrayLists, so every read or write of one is guarded by
				// locking that list.
				synchronized(queries) {
					// Only add if the list is still the one mapped to the path; otherwise retry.
					if (pathToHandlers.get(path) == queries) {
						// Add this query to the list for later use
						queries.add(newQuery);
						added = true;
					}
				}
			}
		}

		return newQuery;
	}

	@Override
	public void unregister(final IMissingLocationsQueryHandler query) {
		// Uses the query's current unresolved paths; paths already solved were taken out of the
		// map when they resolved.
		final Set<IUnresolvedPath> unresolvedPaths = query.getQuery().getUnresolvedPaths();
		for (final IUnresolvedPath path : unresolvedPaths) {
			final List<IMissingLocationsQueryHandler> registeredQueries = pathToHandlers.get(path);
			if (registeredQueries != null) {
				synchronized(registeredQueries) {
					// Remove the handler from the handlers of this path.
					registeredQueries.remove(query);
				}
			}
		}
	}

	@Override
	public Collection<IUnresolvedPath> getUnresolvedPaths() {
		// A copy, so callers see a snapshot that does not change as paths resolve.
		return new HashSet<>(this.pathToHandlers.keySet());
	}

	@Override
	public void transactionStarted(final String transactionManagerId, final long transactionId) {
		// Nothing to do.
	}

	@Override
	public void transactionRolledBack(final String transactionManagerId, final long transactionId) {
		// Nothing to do.
	}

	/** Number of {@link IUnresolvedPath} solved by a single task. */
	public static final int BATCH_SIZE = 128;

	@Override
	public void transactionCommitted(final String transactionManagerId,
									 final long transactionId,
									 final IActivePivotTransactionInfo transactionInfo) {
		// Fast exit keeps commits cheap when no query waits for missing members.
		if (pathToHandlers.isEmpty()) {
			// Nothing to do.
			return;
		}

		final List<LocationSolvingAction> forkedTasks = new ArrayList<>();
		List<Map.Entry<IUnresolvedPath, List<IMissingLocationsQueryHandler>>> entriesToProcess = new ArrayList<>();
		for (final Map.Entry<IUnresolvedPath, List<IMissingLocationsQueryHandler>> entry: pathToHandlers.entrySet()) {
			// Register the unresolved location to process.
			entriesToProcess.add(entry);

			// Every full batch of 128 entries is forked as its own task; for example 300 entries
			// give two forked tasks and 44 entries handled here.
			if (entriesToProcess.size()>=BATCH_SIZE) {
				// We have to create a new task to process these entries.
				final LocationSolvingAction task = new LocationSolvingAction(entriesToProcess, transactionInfo);
				task.fork();
				forkedTasks.add(task);

				// Reset the array to process.
				entriesToProcess = new ArrayList<>();
			}
		}

		// The remainder runs in the calling thread instead of being forked, then all forked tasks
		// are joined before the commit callback returns.
		if (!entriesToProcess.isEmpty()) {
			// Process the remaining entries in this thread.
			new LocationSolvingAction(entriesToProcess, transactionInfo).invoke();
		}

		// The commit callback does not return until every forked batch is done.
		ConcurrencyUtils.safeJoinAll(forkedTasks);
	}

	/**
	 * Action that attemps to solve a list of unresolved paths and notifies the handlers when the paths could
	 * be solved.
	 */
	protected class LocationSolvingAction extends RecursiveAction {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;
		/** Handled unresolved paths. */
		private final List<Map.Entry<IUnresolvedPath, List<IMissingLocationsQueryHandler>>> unresolvedEntries;
		/** The committed transaction. */
		private final IActivePivotTransactionInfo transactionInfo;

		/**
		 * Constructor.
		 *
		 * @param unresolvedEntries Handled unresolved paths
		 * @param transactionInfo The committed transaction
		 */
		public LocationSolvingAction(final List<Map.Entry<IUnresolvedPath, List<IMissingLocationsQueryHandler>>> unresolvedEntries,
									 final IActivePivotTransactionInfo transactionInfo) {
			this.unresolvedEntries = unresolvedEntries;
			this.transactionInfo = transactionInfo;
		}

		/**
		 * Each entry is tried against the committed transaction; entries that do not resolve stay
		 * in the map for later commits.
		 */
		@Override
		protected void compute() {
			// Check if it is now possible to resolve the different locations.
			final int unresolvedEntriesSize = this.unresolvedEntries.size();
			for (int i=0;i<unresolvedEntriesSize;i++) {
				final Map.Entry<IUnresolvedPath, List<IMissingLocationsQueryHandler>> entry = this.unresolvedEntries.get(i);

				final IUnresolvedPath unresolvedPath = entry.getKey();
				final List<IMissingLocationsQueryHandler> handlers = entry.getValue();
				final boolean resolved = unresolvedPath.resolve(this.transactionInfo);
				if (resolved) {
					// The location can be resolved, notify the listeners of all queries.
					// Protect against adding a query between copying the handlers and
					// removing the location from the map.
					final IMissingLocationsQueryHandler[] handlersToNotify;
					// Copying, clearing and removing under the list lock means a handler
					// registered at the same time is either copied here or added after removal
					// into a fresh list.
					synchronized(handlers) {
						handlersToNotify = handlers.toArray(new IMissingLocationsQueryHandler[handlers.size()]);
						handlers.clear();
						MissingLocationsSolver.this.pathToHandlers.remove(unresolvedPath);
					}
					// Handlers are notified outside the list lock, so their own locking cannot
					// deadlock with registration.
					for(int j=0;j<handlersToNotify.length;j++) {
						handlersToNotify[j].onPathResolved(unresolvedPath);
					}
				}
			}
		}

	}

}
