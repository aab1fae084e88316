package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class DatabaseRegistrationUtil {

	/**
	 * Static helpers only; never instantiated.
	 */
	private DatabaseRegistrationUtil() {}

	/**
	 * Same than {@link AtomicReference#compareAndSet(Object, Object)}.
	 * The difference being that instead of failing to set the reference, it will unregister
	 * the {@link IStreamListenerRegistration} and throws an {@link IllegalStateException}.
	 *
	 * @param reference the registration reference.
	 * @param creator the registration creator.
	 */
	public static IStreamListenerRegistration createRegistration(
			AtomicReference<? super IStreamListenerRegistration> reference,
			Supplier<? extends IStreamListenerRegistration> creator) {
		// The registration is created before the check, so on conflict it already exists and must
		// be undone.
		IStreamListenerRegistration newRegistration = creator.get();
		// When registering the listener we are always expecting a null value.
		boolean set = reference.compareAndSet(null, newRegistration);
		// The reference is set only when it was null; an existing registration is never replaced.
		if (set) {
			return newRegistration;
		} else {
			IllegalStateException error = new IllegalStateException("Registration already registered.");
			try {
				// Unregister failures are attached as suppressed to the conflict error, so the
				// original cause is kept.
				newRegistration.unregister();
			} catch (RuntimeException e) {
				error.addSuppressed(e);
			}
			throw error;
		}
	}

	/**
	 * Register a listener to the database feeding.
	 *
	 * @param schemaSelectionSession referencing the active measures.
	 * @param listener the view listener.
	 *
	 * @return the registration.
	 */
	public static IStreamListenerRegistration registerDatabaseSession(
			ISchemaSelectionSession schemaSelectionSession,
			IAsyncCompositeViewListener listener,
			boolean sendInitialView,
			boolean listenBranches) {
		// The streamer needs views keyed to their ids, which is the inverse of what the session
		// holds.
		Map<IStreamedView, StreamingViewId> mapping = CollectionUtil.invertKeysAndValues(schemaSelectionSession.getFeedingViews());
		// Fact views are excluded from the initial view even when sending one is requested.
		Set<StreamingViewId> pivotFactViewIds = schemaSelectionSession.getFactViews().keySet();

		final RegistrationOptionsInternal.RegistrationOptionsInternalBuilder optionsBuilder = RegistrationOptionsInternal.builder()
				.sendInitialView(sendInitialView)
				.dictionarizedListStream(true)
				.noInitialView(pivotFactViewIds);

		// Without branch listening the registration is limited to the master branch.
		return schemaSelectionSession
				.getInternalDatabase()
				.getDataStreamer()
				.registerListener(mapping, listener, listenBranches
						? optionsBuilder.build()
						: optionsBuilder.branch(IEpoch.MASTER_BRANCH_NAME).build());
	}
}
