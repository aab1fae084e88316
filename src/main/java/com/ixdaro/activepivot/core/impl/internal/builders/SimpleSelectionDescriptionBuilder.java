/*
 * Builds a selection description as a chain of immutable stages: fromBaseStore starts a stage that
 * needs fields, adding one field leads to a some-fields stage, and asking for all fields leads to
 * an all-fields stage. Each stage carries the schema, the base store, a join-path prefix and the
 * fields gathered so far, and each call returns a new stage instead of changing the current one.
 * usingReference returns to the needs-fields stage with a new prefix and keeps the fields gathered
 * so far, so fields can be picked across several references. build turns the gathered fields into
 * a SelectionDescription for the base store. Only the all-fields and all-reachable-fields paths
 * read the schema.
 */
package com.ixdaro.activepivot.core.impl.internal.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.SelectionDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ISelectionDescriptionBuilder;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.impl.ImmutableArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Builder for {@link ISelectionDescription} selecting simple fields of a base store.
 */
public final class SimpleSelectionDescriptionBuilder implements ISelectionDescriptionBuilder {

	/**
	 * The database schema. May be {@code null}
	 *
	 */
	protected IDatabaseSchema schema;

	/**
	 * Main constructor.
	 */
	public SimpleSelectionDescriptionBuilder() {
	}

	/**
	 * Secondary constructor.
	 *
	 * @param schema The schema can be null, in which case {@link NeedsFields#withAllFields()} will throw
	 *            {@link IllegalStateException}
	 */
	public SimpleSelectionDescriptionBuilder(final IDatabaseSchema schema) {
		// The schema is stored as given, even if it is null, and is passed to every stage this
		// builder creates.
		this.schema = schema;
	}

	@Override
	public NeedsFields fromBaseStore(final String baseStore) {
		// An empty join path means field paths resolve on the base store itself, and the chain
		// starts with no fields.
		return new NotBuildableNeedsFields(this.schema, baseStore, JoinPath.empty(), ImmutableArrayList.empty());
	}

	/**
	 * Builder for {@link ISelectionDescription} where public fields are specific to the actual
	 * builders.
	 */
	protected static abstract class Builder {

		/**
		 * If <code>null</code>, methods such as
		 * {@link NeedsFields#withAllFields()} will throw an
		 * {@link IllegalStateException}
		 */
		protected IDatabaseSchema databaseSchema;
		/**
		 * The name of the base-store this builder is for
		 */
		protected final String baseStore;
		/**
		 * The prefix to attach to every field referenced by this selection.
		 */
		protected final JoinPath prefix;
		/**
		 * The concrete fields to select
		 */
		protected final ImmutableList<AliasedField> fields;

		/**
		 * Each stage keeps exactly what it is given; the subclasses create a new stage rather than
		 * change these values.
		 */
		protected Builder(
				final IDatabaseSchema databaseSchema,
				final String baseStore,
				final JoinPath prefix,
				final ImmutableList<AliasedField> fields) {
			this.databaseSchema = databaseSchema;
			this.baseStore = baseStore;
			this.prefix = prefix;
			this.fields = fields;
		}
	}

	/**
	 * Not buildable version (a {@link HasSomeFields} or a {@link HasAllFields} is needed to
	 * build).
	 */
	protected static class NotBuildableNeedsFields extends Builder implements NeedsFields {

		public NotBuildableNeedsFields(
				final IDatabaseSchema schema,
				final String baseStore,
				final JoinPath prefix,
				final ImmutableList<AliasedField> fields) {
			super(schema, baseStore, prefix, fields);
		}

		@Override
		public HasSomeFields withField(final String alias, final FieldPath path) {
			// Delegates to the some-fields stage so the duplicate-alias check and the prefixing of
			// the path are done in one place.
			return new BuildableWithSomeFields(this.databaseSchema, this.baseStore, this.prefix, this.fields)
					.withField(alias, path);
		}

		@Override
		public HasAllFields withAllFields() {
			if (this.databaseSchema == null) {
				throw new IllegalStateException(
						"Cannot call withAllFields() "
								+ "if the builder has not been instantiated with a database schema.");
			}
			// The table is found by following the prefix from the base store, and each of its
			// field names becomes an alias equal to the name, so field "price" under prefix ref is
			// added as alias "price" with path ref/price.
			final IDataTable table = this.databaseSchema.getTable(this.baseStore, this.prefix);
			final List<AliasedField> storeFields = new ArrayList<>();
			for (final String fieldName : table.getFieldNames()) {
				storeFields.add(AliasedField.create(fieldName, new FieldPath(this.prefix, fieldName)));
			}
			// The table's fields are kept apart as currentFields so they can be renamed or
			// excluded before they are merged with the earlier fields.
			return new BuildableWithAllFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					this.fields,
					ImmutableArrayList.of(storeFields));
		}

		@Override
		public HasAllFields withAllReachableFields(final FieldsCollisionHandler collisionHandler) {
			if (this.databaseSchema == null) {
				throw new IllegalStateException(
						"Cannot call withAllReachableFields() "
								+ "if the builder has not been instantiated with a database schema.");
			}
			// Groups every reachable field path by field name, so a name "id" that is reachable
			// both on the base store and through a reference maps to a list of two join paths.
			final Collector<JoinPath, ?, Collection<JoinPath>> toCollection = Collectors.toCollection(ArrayList::new);
			final Map<String, Collection<JoinPath>> reachableFields =
					this.databaseSchema
							.getAllReachableFields(this.baseStore, this.prefix)
							.stream()
							.collect(
									Collectors.groupingBy(
											FieldPath::getField,
											Collectors.mapping(FieldPath::getPath, toCollection)));
			final Map<String, FieldPath> resolvedFields;
			// collisionHandler is only consulted when some name maps to more than one join path;
			// otherwise the built-in NO_COLLISION handler resolves each name.
			if (FieldsCollisionHandler.hasNoCollision(reachableFields)) {
				resolvedFields = FieldsCollisionHandler.NO_COLLISION.handle(reachableFields);
			} else {
				resolvedFields = collisionHandler.handle(reachableFields);
			}
			// Each resolved name becomes the alias of its chosen path, in the map's entry order.
			final List<AliasedField> selectionFields = resolvedFields.entrySet()
					.stream()
					.map(e -> AliasedField.create(e.getKey(), e.getValue()))
					.collect(Collectors.toList());
			return new BuildableWithAllFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					this.fields,
					ImmutableArrayList.of(selectionFields));
		}
	}

	/**
	 * Buildable version (only {@link HasSomeFields}) with ability to reference another
	 * base-store.
	 */
	protected static class BuildableWithSomeFields extends Builder implements HasSomeFields {

		public BuildableWithSomeFields(
				final IDatabaseSchema databaseSchema,
				final String baseStore,
				final JoinPath joinPath,
				final ImmutableList<AliasedField> fields) {
			super(databaseSchema, baseStore, joinPath, fields);
		}

		@Override
		public NeedsFields usingReference(final JoinPath subPath) {
			// subPath replaces the current prefix rather than extending it, and the fields
			// gathered so far carry over unchanged.
			return new NotBuildableNeedsFields(this.databaseSchema, this.baseStore, subPath, this.fields);
		}

		@Override
		public HasSomeFields withAlias(final String name, final String alias) {
			// changeAlias throws IllegalArgumentException when no field has the alias name.
			return new BuildableWithSomeFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					changeAlias(this.fields, name, alias));
		}

		@Override
		public BuildableWithSomeFields excluding(final String... names) {
			// Passing true makes each name that is not found throw IllegalArgumentException.
			return new BuildableWithSomeFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					removeFields(true, this.fields, names));
		}

		@Override
		public HasSomeFields withField(final String alias, final FieldPath path) {
			// The alias must be new in this stage, and the path is prefixed with the current
			// reference, so a later usingReference changes where the paths of later fields point.
			checkAlreadyContainsName(this.fields, alias);
			return new BuildableWithSomeFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					this.fields.add(AliasedField.create(alias, path.prepend(this.prefix))));
		}

		@Override
		public ISelectionDescription build() {
			return new SelectionDescription(this.baseStore, this.fields.toList());
		}

		protected static void checkAlreadyContainsName(final ImmutableList<AliasedField> fields, final String alias) {
			// Aliases are compared with equals, so aliases that differ only in case are treated as
			// different.
			if (fields.some(f -> alias.equals(f.getAlias()))) {
				throw new IllegalStateException("Current set of fields already contains field with alias " + alias);
			}
		}

	}

	/**
	 * Buildable version (only {@link HasAllFields}) with ability to reference another
	 * base-store.
	 */
	protected static class BuildableWithAllFields extends Builder
			implements HasAllFields {

		/**
		 * The current set of all fields
		 */
		protected final ImmutableList<AliasedField> currentFields;

		public BuildableWithAllFields(
				final IDatabaseSchema databaseSchema,
				final String baseStore,
				final JoinPath joinPath,
				final ImmutableList<AliasedField> fields,
				final ImmutableList<AliasedField> currentFields) {
			super(databaseSchema, baseStore, joinPath, fields);
			// The fields added by the last all-fields call are stored apart from the earlier
			// fields until a merge in usingReference or build.
			this.currentFields = currentFields;
		}

		@Override
		public NeedsFields usingReference(final JoinPath subPath) {
			// Merges the current fields into the earlier ones before switching reference, so the
			// check here stops duplicates from passing into the next stage.
			checkCanMergeFields();
			return new NotBuildableNeedsFields(this.databaseSchema, this.baseStore, subPath, this.fields.addAll(this.currentFields));
		}

		@Override
		public BuildableWithAllFields withAlias(final String name, final String alias) {
			// Renaming acts only on the current fields; the earlier fields keep their aliases.
			return new BuildableWithAllFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					this.fields,
					changeAlias(this.currentFields, name, alias));
		}

		@Override
		public BuildableWithAllFields excluding(final String... names) {
			// Unlike except, this removes the names from both lists and does not throw when a name
			// is absent from either one.
			return new BuildableWithAllFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					removeFields(false, this.fields, names),
					removeFields(false, this.currentFields, names));
		}

		@Override
		public ISelectionDescription build() {
			// The merged list puts the earlier fields first, followed by the current fields.
			checkCanMergeFields();
			return new SelectionDescription(this.baseStore, this.fields.addAll(this.currentFields).toList());
		}

		@Override
		public BuildableWithAllFields except(final String... names) {
			// Acts only on the current fields and throws for any name that none of them carries.
			return new BuildableWithAllFields(
					this.databaseSchema,
					this.baseStore,
					this.prefix,
					this.fields,
					removeFields(true, this.currentFields, names));
		}

		protected void checkCanMergeFields() {
			// Duplicates are detected through contains, so one field that is equal in both lists
			// blocks the merge until it is renamed or removed.
			if (this.fields.some(this.currentFields::contains)) {
				throw new IllegalStateException("Cannot merge current subselection " + this.currentFields
						+ " into the rest of the fields " + this.fields + " because there are duplicates. "
						+ "Use HasField.except() or .withAlias(String)");
			}
		}

	}

	private static ImmutableList<AliasedField> removeFields(final boolean throwOnNotFound, final ImmutableList<AliasedField> fields, final String... aliases) {
		// Each alias is checked against the list left after the previous removals, so with
		// throwOnNotFound set, passing "a" twice removes it the first time and throws the second
		// time; the message shows the list as it was passed in.
		ImmutableList<AliasedField> newFields = fields;
		for (final String alias : aliases) {
			assert alias != null;

			if (!newFields.some(f -> alias.equals(f.getAlias())) && throwOnNotFound) {
				throw new IllegalArgumentException(
						"There is no field with alias " + alias + " in current fields " + fields);
			}
			newFields = newFields.filter(f -> !alias.equals(f.getAlias()));
		}
		return newFields;
	}

	private static ImmutableList<AliasedField> changeAlias(
			final ImmutableList<AliasedField> fields,
			final String currentAlias,
			final String newAlias) {
		if (!fields.some(f -> currentAlias.equals(f.getAlias()))) {
			throw new IllegalArgumentException(
					"Cannot find a field with alias: " + currentAlias + ". Available fields are " + fields);
		}
		// Every field that carries currentAlias is renamed and keeps its path, and all other
		// fields stay the same.
		return fields.map(f -> currentAlias.equals(f.getAlias()) ? AliasedField.create(newAlias, f.getFieldPath()) : f);
	}
}
