package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.database.api.IDatabaseVersion;

import java.util.List;
import java.util.concurrent.ForkJoinTask;

import lombok.RequiredArgsConstructor;

/**
 * Skeletal creator of notification tasks.
 * The notification tasks are {@link ForkJoinTask ForkJoinTasks}.
 */
@RequiredArgsConstructor
public abstract class ANotificationTaskCreator {

	/** The cube/pivot version this notification task creator originates from. */
	protected final IActivePivotVersion pivot;
	/** The database version this notification task creator originates from. */
	protected final IDatabaseVersion database;
	/** The context values to set up for the notifications. */
	protected final IContextSnapshot contextSnapshot;

	/**
	 * Create the notification tasks.
	 * @return The list of the created tasks.
	 */
	public abstract List<ForkJoinTask<Void>> createNotificationTasks();

	/**
	 * Apply the provided {@link #contextSnapshot} to the context of the pivot.
	 * <p>
	 * It is <b>required</b> to call {@link #restoreContext(IContextSnapshot)} later with the returned context.
	 *
	 * @return The snapshot returned by the context when applying, to restore later.
	 */
	protected IContextSnapshot ensureContext() {
		// The snapshot returned here is the context as it was before applying, and it must be
		// given to restoreContext afterwards, typically in a finally block, or the pivot context
		// keeps the notification values.
		return this.pivot.getContext().apply(this.contextSnapshot);
	}

	/**
	 * Restore the context of the pivot from an {@link IContextSnapshot}.
	 *
	 * @param contextToRestore The context snapshot to restore.
	 */
	protected void restoreContext(final IContextSnapshot contextToRestore) {
		// Restoring with anything other than the snapshot returned by ensureContext leaves the
		// pivot context in a different state than before the notification.
		this.pivot.getContext().restore(contextToRestore);
	}

}
