package com.ixdaro.activepivot.core.impl.internal.contribution.impl;

import com.ixdaro.activepivot.core.impl.private_.contribution.impl.ADataContributorHandlingCubeTransaction;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.concurrent.CountedCompleter;

/**
 * A data contributor that forwards the events of the selection views to the contribution pipelines.
 */
public class CompositeDataContributor extends ADataContributorHandlingCubeTransaction {

	/**
	 * Constructor.
	 *
	 * @param sessionHolder  The session holder
	 * @param listenBranches Flag indicating whether branches are listened to
	 */
	public CompositeDataContributor(
			final ISchemaSelectionSessionHolder sessionHolder,
			final boolean listenBranches) {
		super(sessionHolder, listenBranches);
	}

	@Override
	public void removeWhereAsync(
			final StreamingViewId viewId,
			final int partitionId,
			final ICondition condition,
			final CountedCompleter<?> parent) {
		// Validate the event source before checking the condition, so unknown views fail first.
		checkEvent(viewId);

		// Only unconditional removals are accepted on views that do not support conditional ones.
		if (!supportsConditionalRemoveWhere(viewId) && !BaseConditions.isTrueCondition(condition)) {
			// Refusing here keeps a filtered removal from being turned into a full clear
			// downstream.
			throw new UnsupportedOperationException("This listener does not support conditional remove where operation: "
					+ viewId + " with condition= " + condition + ".");
		}
		// Only reached when the view accepts conditions or the condition is the constant true.
		super.removeWhereAsync(viewId, partitionId, condition, parent);
	}

	/**
	 * This method checks if the passed view is one of the active pivot instances fact views.
	 *
	 * @param streamId The id of the view that generated the event
	 * @return true if the event comes from one of the active pivot instance fact views, false otherwise
	 */
	@Override
	public boolean sendOnlyDataChangeEvent(final StreamingViewId streamId) {
		// Only fact views get bare data-change events; other views still need their detailed
		// updates.
		return this.sessionHolder.getSchemaSelectionSession()
				.getFactViews()
				.containsKey(streamId);
	}

	@Override
	public void dataChangedAsync(StreamingViewId viewId, CountedCompleter<?> parent) {
		// Each pipeline recomputes from the change; the parent completer tracks the asynchronous
		// work.
		operateOnPipelines(viewId, (pipeline, transaction) -> pipeline.dataChange(parent));
	}

}
