/*
 * Supplies the feeding policy that ties a cube schema to the database through three pieces: a
 * fact-only mapping builder, a session over streamed views and a datastore contributor. A caller
 * builds the selection mapping first and then passes it to createSession. That method builds one
 * streamed view per stream definition and per partial provider selection, and picks out the views
 * that serve as cube fact views. The contributor later reaches that session through its holder.
 * The policy keeps no state, so each factory call returns a new object.
 */
package com.ixdaro.activepivot.core.impl.internal.contribution.impl;

import com.ixdaro.activepivot.core.impl.internal.store.impl.SchemaSelectionSession;
import com.ixdaro.activepivot.core.impl.private_.source.impl.FactsOnlySelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ActivePivotFeedingPolicies {

	/** The priority of the listener attached to the datastore views. */
	public static final int VIEW_LISTENER_PRIORITY = 1_000_000;

	private ActivePivotFeedingPolicies() {
		// private constructor
	}

	/**
	 * @return the default implementation of the active pivot data feeding policy.
	 */
	public static IActivePivotFeedingPolicy defaultPolicy() {
		return factFeeding();
	}
	
	/**
	 * @return the implementation of active pivot data feeding based on the underlying datastore tables, with one
	 *         datastore contributor.
	 */
	public static IActivePivotFeedingPolicy factFeeding() {
		return new FactFeedingPolicy();
	}

	/**
	 * Keeps no state; each method builds a new object, and createMappingBuilder ignores both of
	 * its arguments.
	 */
	private static final class FactFeedingPolicy implements IActivePivotFeedingPolicy {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ISelectionMappingBuilder createMappingBuilder(ISelectionDescription selectionDescription,
				IDatabaseSchema databaseSchema) {
			return new FactsOnlySelectionMappingBuilder();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public SchemaSelectionSession createSession(
				IDatabase database,
				IActivePivotSchemaDescription description,
				ISelectionMapping selectionMapping) {
			// The internal form of the database is reached through BackdoorGetter.access because
			// createViews compiles list and aggregate queries on it.
			Map<StreamingViewId, IStreamedView> views = DatastoreDataContributor
					.createViews(BackdoorGetter.access(database), selectionMapping);
			// The session receives both the fact-view subset and the full view map, so each fact
			// view appears in both maps.
			return new SchemaSelectionSession(
					database,
					selectionMapping,
					getPivotFactViews(description, selectionMapping, views),
					views);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IDataContributor createDataContributor(ISchemaSelectionSessionHolder selectionSessionHolder,
				boolean considerBranches) {
			return new DatastoreDataContributor(selectionSessionHolder, considerBranches);
		}

	}

	/**
	 * Extracts the fact views of the active pivot instances.
	 */
	public static Map<StreamingViewId, IStreamedView> getPivotFactViews(
			IActivePivotSchemaDescription description,
			ISelectionMapping selectionMapping,
			Map<StreamingViewId, IStreamedView> views) {
		// distinct is needed because several instances may map to the same fact view, and
		// toUnmodifiableMap throws on duplicate keys. It also throws on null values, so every fact
		// view id must already be a key of views. For example, two instances sharing view V yield
		// the one-entry map {V -> views.get(V)}.
		return description
				.getActivePivotInstanceDescriptions()
				.stream()
				.map(IActivePivotInstanceDescription::getId)
				.map(selectionMapping::getFactViewId)
				.distinct()
				.collect(Collectors.toUnmodifiableMap(Function.identity(), views::get));
	}

}
