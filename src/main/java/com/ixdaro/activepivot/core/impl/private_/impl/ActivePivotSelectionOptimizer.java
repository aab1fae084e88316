package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.private_.builders.ActivePivotConditionBuilder;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.api.selection.impl.Selection;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.internal.function.Option;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Utility allowing to optimize queries on the fly. It rebases a given selection (and assigned
 * filtering condition) on the closest possible store that can still retrieve all involved fields.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ActivePivotSelectionOptimizer {

	/** The schema for which the selection optimizer is executed. */
	IDatabaseSchema databaseSchema;
	/** The original database selection base store. */
	String baseStore;
	/** The original database selection's fields. */
	List<AliasedField> fields;
	/** The original selection condition. */
	ICondition condition;

	/**
	 * API method for selection optimization. If a selection can be safely optimized, it calculates
	 * the new {@link SelectionDefinition} using the prioprietary optimization rules and returns it.
	 * If the selection can't be optimized using, this method returns <code>null</code>.
	 * @param databaseSchema the schema that must contain all paths and stores
	 * @param selection the unoptimized selection definition
	 * @return the optimized selection or <code>null</code> if the original selection is already optimal
	 */
	public static SelectionDefinition<ICondition> optimizeSelection(
			final IDatabaseSchema databaseSchema,
			final SelectionDefinition<ICondition> selection
	) {
		// The optimizer is stateless apart from its inputs; a new instance is created for each
		// call.
		return new ActivePivotSelectionOptimizer(
				databaseSchema,
				selection.getBaseStore(),
				selection.getFields(),
				selection.getCondition()
		).optimize();
	}

	/**
	 * Tries to optimize the given query. If the query fields are covered by a sub-store,
	 * rebases it using this sub-store and rewrites the filtering condition to respect the new base store and
	 * aliased fields.
	 * <p>
	 * If the selection can't be optimized with that trick, it returns <code>null</code>.
	 *
	 * @return the optimized selection definition, or <code>null</code>
	 */
	private SelectionDefinition<ICondition> optimize() {
		// The nearest store is the table reached from the base store along the longest join path
		// shared by all fields.
		final String nearestBaseStore = getNearestStore(this.baseStore, this.fields);
		final Option<ICondition> conditionRewriteResult = tryRewriteHierarchyCondition(this.condition, this.fields);
		// Both conditions must hold. If the store is unchanged or the condition cannot be
		// rewritten, the result is null.
		if (!Objects.equals(nearestBaseStore, this.baseStore) && conditionRewriteResult.isOk()) {
			// We were able to rewrite the selection
			final List<AliasedField> rebasedFields = rebaseSelectionFields(this.fields, this.baseStore, nearestBaseStore);
			return new SelectionDefinition<>(
					nearestBaseStore,
					rebasedFields,
					conditionRewriteResult.get()
			);
		} else {
		    // We were not able to rewrite the selection
			return null;
		}
	}

	/**
	 * Finds the 'closest' store to the given base store, compatible with the given list of aliased fields.
	 *
	 * @param startStore   the base store to start from
	 * @param fields       the stored field that must be accessible from the resulting store
	 * @return the name of the found joined store
	 */
	private String getNearestStore(
			final String startStore,
			final List<AliasedField> fields) {
		final JoinPath commonPath = getCommonPath(fields);
		final IDataTable targetTable = this.databaseSchema.getTable(startStore, commonPath);
		return targetTable.getName();
	}

	/**
	 * Finds the parent-most common path for all provided stored fields.
	 */
	protected static JoinPath getCommonPath(List<AliasedField> fields) {
		// With no fields, the empty path is returned, so the nearest store is the base store
		// itself.
		if (fields.isEmpty()) {
			return JoinPath.empty();
		}
		JoinPath commonPath = null;
		for (AliasedField field : fields) {
			final JoinPath fieldPath = field.getFieldPath().getPath();
			if (commonPath==null) {
			    commonPath = fieldPath;
			    continue;
			} else {
				// The common path is shortened until it is a prefix of the field's path. For
				// example, paths a/b/c and a/b/d give a/b, and then a/x gives a.
				while (!fieldPath.startsWith(commonPath)) {
					// Not a prefix of each other, goes parent-ward
					commonPath = commonPath.getParent();
				}
			}
			// Once the common path is empty, no later field can lengthen it, so the loop stops
			// early.
			if (commonPath.isEmpty()) {
				// No common path is possible, break
				return commonPath;
			}
		}
		return commonPath;
	}


	/**
	 * Tries to rewrite the condition using the given fields. If impossible, the returned option will be in empty state.
	 */
	public static Option<ICondition> tryRewriteHierarchyCondition(ICondition condition, List<AliasedField> hierarchyFields) {
		if (condition == null) {
			// A missing condition counts as a successful rewrite to null. It therefore never
			// blocks optimization.
			return Option.ok(null);
		}
		try {
			// Only the alias names of the fields are passed on to the condition rewrite.
			final ICondition result = ActivePivotConditionBuilder.rewriteConditionForHierarchy(
					condition,
					hierarchyFields.stream().map(AliasedField::getAlias).collect(Collectors.toSet())
			);
			if (result != null) {
				return Option.ok(result);
			} else {
				// A null rewrite and a ConfigurationException are both reported as an empty
				// option.
				return Option.empty();
			}
		} catch (ConfigurationException e) {
			// In case the expression can't be rewritte, an exception is thrown
			return Option.empty();
		}
	}

	/**
	 * Rebases a list of selection fields to a new base store.
	 *
	 * @param fields the original selection's fields
	 * @param oldBaseStore the original selection's base store's name
	 * @param newBaseStore the new selection's base store's name
	 * @return the new list of aliased fields equivalent to the selection's fields, but on the new base store
	 * @throws IllegalArgumentException if the new store is not derived from (or the same) as the old one
	 */
	protected List<AliasedField> rebaseSelectionFields(
			final List<AliasedField> fields,
			final String oldBaseStore,
			final String newBaseStore
	) throws IllegalArgumentException {
		return fields.stream()
				.map(field -> rewriteField(field, oldBaseStore, newBaseStore))
				.toList();
	}

	/**
	 * Rewrites the given field path from start to target store.
	 */
	protected AliasedField rewriteField(final AliasedField field, final String startStore, final String targetStore) {
		final FieldPath rewrittenField = DatabaseSchemaUtil.rewritePath(
				this.databaseSchema,
				startStore,
				field.getFieldPath(),
				targetStore
		);
		// The alias is kept, and only the path is rewritten relative to the target store.
		return AliasedField.create(field.getAlias(), rewrittenField);
	}

	/**
	 * Represents a full selection definition, that is a {@link ISelection} and an optional
	 * {@link ICondition}.
	 */
	@Getter
	@EqualsAndHashCode
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
	public static class SelectionDefinition<ConditionT> {

		ISelection selection;
		ConditionT condition;

		public SelectionDefinition(String baseStore, List<AliasedField> fields, ConditionT condition) {
			// The base store and fields are wrapped in a Selection; the getters below read them
			// back from it.
			this.selection = new Selection(baseStore, fields);
			this.condition = condition;
		}

		public String getBaseStore() {
			return this.selection.getBaseStore();
		}

		public List<AliasedField> getFields() {
			return this.selection.getFields();
		}

	}

}
