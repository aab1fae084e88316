package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ActivePivotContext;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.PivotSelectionSession;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IContextValuesDescription;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.internal.setting.CreationContext;

import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public class ActivePivotContainer {

	protected final IActivePivotInstanceDescription description;

	@Getter
	protected final IInternalMultiVersionActivePivot instance;

	@SneakyThrows
	protected ActivePivotContainer spawn(final IActivePivotDescription newDescription) {
		// The clone keeps this container's settings unchanged while the copy gets the new pivot
		// description.
		final IActivePivotInstanceDescription newInstanceDescription = this.description.clone();
		newInstanceDescription.setActivePivotDescription(newDescription);
		return spawn(newInstanceDescription);
	}

	protected ActivePivotContainer spawn(final IActivePivotInstanceDescription newDescription) {
		// The new container reuses the same pivot instance; only the description changes.
		return new ActivePivotContainer(newDescription, this.instance);
	}

	/**
	 * Creates an {@link ActivePivotContainer} from the passed {@link IActivePivotInstanceDescription}.
	 *
	 * @param description the description.
	 * @param session An {@link IPivotSelectionSession}, from the associated {@link IIxdaRoClient}, that is completely set up to access the store and its hierarchies.
	 * @param creationContext The context used to create the pivot.
	 * @param partitioningManager an {@link IPartitioningManager} giving access to the content of the partition the instance will serve if it is a data cube.
	 * @return the created {@link ActivePivotContainer}
	 */
	public static ActivePivotContainer createContainer(
			final IActivePivotInstanceDescription description,
			final ISchemaSelectionSession session,
			final CreationContext creationContext,
			final IPartitioningManager partitioningManager) {
		final IInternalMultiVersionActivePivot instance = createPivot(
				description,
				session,
				partitioningManager,
				creationContext
				);

		return new ActivePivotContainer(description, instance);
	}

	/**
	 * Creates a {@link IInternalMultiVersionActivePivot} from an {@link IActivePivotInstanceDescription}.
	 *
	 * @param instanceDescription the {@link IActivePivotInstanceDescription}.
	 * @param session the {@link IPivotSelectionSession}.
	 * @param partitioningManager an {@link IPartitioningManager} giving access to the content of the partition the instance will serve if it is a data cube.
	 * @param creationContext The context used to create the pivot.
	 * @return the created {@link IInternalMultiVersionActivePivot}.
	 */
	private static IInternalMultiVersionActivePivot createPivot(
			final IActivePivotInstanceDescription instanceDescription,
			ISchemaSelectionSession session,
			final IPartitioningManager partitioningManager,
			final CreationContext creationContext) {

		final String id = instanceDescription.getId();
		// The session is narrowed to this pivot's id before the pivot is built.
		final IPivotSelectionSession filteredSession = PivotSelectionSession.create(id, session);
		final IActivePivotContext context = new ActivePivotContext();

		final IActivePivotDescription apDescription = instanceDescription.getActivePivotDescription();
		// Shared context values are set before the pivot is created, so they are in the context it
		// receives.
		applySharedContextValuesFromDescription(apDescription, context);

		// A cluster definition makes this a data cube; otherwise it is a plain pivot.
		if (useDistribution(instanceDescription)) {
			return IInternalMultiVersionActivePivot.createDataCube(
					id,
					apDescription,
					instanceDescription.getClusterDefinition(),
					filteredSession,
					partitioningManager,
					context,
					creationContext
					);
		} else {
			return IInternalMultiVersionActivePivot.createPivot(
					id,
					apDescription,
					filteredSession,
					partitioningManager,
					context,
					creationContext);
		}
	}

	/**
	 * @param description the {@link IActivePivotInstanceDescription}
	 * @return true if the {@link IActivePivot} represented by {@code description} is a {@link IDataCube}, false if it is a {@link IPivot}
	 */
	public static boolean useDistribution(IActivePivotInstanceDescription description) {
		return description.getClusterDefinition() != null;
	}

	/**
	 * @return the {@link IActivePivotInstanceDescription}.
	 */
	public IActivePivotInstanceDescription getDescription() {
		return this.description;
	}

	/**
	 * Handle shared context values from description.
	 *
	 * @param activePivotDescription the description.
	 * @param contextToModify the context to edit according to the input description.
	 */
	public static void applySharedContextValuesFromDescription(IActivePivotDescription activePivotDescription, IActivePivotContext contextToModify) {
		final IContextValuesDescription sharedContexts = activePivotDescription.getSharedContexts();
		final Set<Class<? extends IContextValue>> unicityCheck = new HashSet<>();
		for (final IContextValue sharedContext : sharedContexts.getValues()) {
			@SuppressWarnings("unchecked")
			final Class<IContextValue> contextInterface = (Class<IContextValue>)sharedContext.getContextInterface();
			// Only one shared value is allowed per context interface, so a second one fails
			// instead of overwriting the first.
			if (!unicityCheck.add(contextInterface)) {
				throw new IllegalStateException(
						"""
								At least two implementations of %s are being provided as shared context.
								This is not allowed here.
								""".formatted(contextInterface.getName()));
			}
			// The value is registered under its context interface, not under its concrete class.
			contextToModify.setShared(contextInterface, sharedContext);
		}
	}

}
