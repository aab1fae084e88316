package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

/**
 * Expose all information available to a session.
 *
 * The {@link #getCubeStreamingViewId()}, {@link #getHierarchyStreamingViewId(HierarchyIdentifier)} can be registered as
 * {@link ListeningRecordPublisher 'listeners'} on a {@link IStreamingTransaction}. The {@link ICondition} will
 * trigger specific actions when {@link IStreamingTransaction transactions} will occur.
 *
 * When the session is 'closed', no more transactions are listened to, meaning no more updates in hierarchies.
 */
public interface IPivotSelectionSession {

	/** @return The injected {@link IDatabase}. */
	IDatabase getDatabase();

	/**
	 * Returns the {@link ICondition} corresponding to the 'main streamed view' of the session.
	 */
	ICondition getCondition();

	/**
	 * Returns the underlying {@link ISelectionMapping} passed to the session.
	 */
	ISelectionMapping getSelectionMapping();

	/**
	 * Returns the {@link ISelection} corresponding to the 'main streamed view' of the session.
	 *
	 * It allows to perform queries without the need to start the underlying session for the 'main streamed view'.
	 */
	ISelection getCubeSelection();

	/**
	 * Returns the {@link StreamingViewId} corresponding to the 'main streamed view' of the session.
	 *
	 * It can be used for {@link StreamingView} querying or as 'listener' on {@link IStreamingTransaction}.
	 */
	StreamingViewId getCubeStreamingViewId();

	/**
	 * Returns the {@link StreamingViewId} corresponding to a specific {@link IHierarchy} of the {@link IActivePivotSchema}.
	 *
	 * It can be used for {@link StreamingView} querying or as 'listener' on {@link IStreamingTransaction}.
	 *
	 * @param hierarchy The {@link HierarchyIdentifier} of the hierarchy
	 */
	StreamingViewId getHierarchyStreamingViewId(final HierarchyIdentifier hierarchy);

	/**
	 * Returns the {@link IStreamedView} corresponding to the 'main streamed view' of the session.
	 */
	IStreamedView getCubeStreamedView();

	/**
	 * Returns the {@link IStreamedView} corresponding to a specific {@link IHierarchy} of the {@link IActivePivotSchema}.
	 *
	 * @param hierarchy The {@link HierarchyIdentifier} of the hierarchy
	 */
	IStreamedView getHierarchyStreamedView(final HierarchyIdentifier hierarchy);

	/**
	 * Get a {@link StreamingViewId} to listen to the contributions of an {@link IProvider provider}.
	 *
	 * The method returns a {@link StreamingViewId} on the provider, using the {@link IProvider#getId() id of the provider}.
	 *
	 * <p>As for the {@link #getCubeStreamingViewId()} and the {@link #getHierarchyStreamingViewId(HierarchyIdentifier)},
	 * this streaming view might be used as listener of {@link IStreamingTransaction}.
	 *
	 * @param providerId {@link IProvider#getId() Id} of the {@link IProvider provider}
	 * @return The default {@link StreamingViewId}
	 */
	StreamingViewId getAggregateProviderStreamingViewId(final String providerId);

	/**
	 * Returns the {@link IStreamedView} corresponding to a specific {@link AbstractAggregateProvider}.
	 *
	 * @param providerId The provider id for which this streamed view is created
	 */
	IStreamedView getAggregateProviderStreamedView(final String providerId);

	/**
	 * Returns the {@link IInternalDatabase} to which the session is related.
	 *
	 */
	IInternalDatabase getInternalDatabase();

	/**
	 * Get the {@link FieldFromSelection field from selection} using its {@code alias}.
	 *
	 * @param fieldAlias The field name
	 * @return The associated {@link FieldFromSelection} contained in the selection mapping
	 */
	FieldFromSelection findFieldByAlias(final String fieldAlias);

}
