package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Resolver of query attributes concerning dictionaries. */
public interface IDictionaryResolver {

	/**
	 * Returns the dictionary of the given field.
	 *
	 * @param field A reachable field.
	 * @return the dictionary of the field.
	 */
	IWritableDictionary<Object> getDictionary(ReachableField field);

	/**
	 * Resolves the {@link CoordinatesFormat} of each grouping field.
	 *
	 * @param databaseSchema The schema of the underlying database.
	 * @param baseStore The base store being queried.
	 * @param fields The field selected in the query.
	 * @return The coordinates format.
	 */
	static CoordinatesFormat resolveCoordinates(
			IDatabaseSchema databaseSchema, String baseStore, List<AliasedField> fields) {
		// Types are read from the schema, so every field path must resolve from baseStore or
		// getField fails.
		return resolveCoordinates(
				field -> databaseSchema.getField(field).getType(),
				baseStore,
				fields);
	}

	/**
	 * Resolves the {@link CoordinatesFormat} of each grouping field.
	 *
	 * @param fieldTypeResolver A function to retrieve the {@link IFieldType} from a {@link
	 *     ReachableField}.
	 * @param baseStore The base store being queried.
	 * @param fields The field selected in the query.
	 * @return The coordinates format.
	 */
	private static CoordinatesFormat resolveCoordinates(
			final Function<ReachableField, IFieldType> fieldTypeResolver,
			final String baseStore,
			List<AliasedField> fields) {
		// Names are aliases, not field paths, so two fields with the same path but different
		// aliases stay separate entries.
		final List<String> fieldNames =
				fields.stream().map(AliasedField::getAlias).collect(Collectors.toList());
		final List<IFieldType> fieldTypes =
				fields.stream()
						.map(
								field -> {
									FieldPath fieldPath = field.getFieldPath();
									// Every field path is resolved starting from the same base
									// store.
									ReachableField reachableField = new ReachableField(baseStore, fieldPath);
									return fieldTypeResolver.apply(reachableField);
								})
						.collect(Collectors.toList());
		return new CoordinatesFormat(fieldNames, fieldTypes);
	}

	/**
	 * Resolves the dictionaries of each grouping field.
	 *
	 * @param query The query being resolved where the table and the grouping fields' names are
	 *     specified.
	 * @param dictionaryResolver The resolver of the query dictionaries.
	 * @return The dictionaries used in the query.
	 */
	static Map<String, IDictionary<Object>> resolveDictionaries(
			AggregateQuery query, IDictionaryResolver dictionaryResolver) {
		// Keyed by alias; a duplicate alias keeps only the last dictionary, with no error.
		final Map<String, IDictionary<Object>> dictionaries = new HashMap<>();

		// Only group-by fields get a dictionary; aggregated fields are not included.
		for (final AliasedField field : query.getGroupByFields()) {
			final IWritableDictionary<Object> dictionary =
					dictionaryResolver.getDictionary(
							new ReachableField(query.getBaseTable(), field.getFieldPath()));
			dictionaries.put(field.getAlias(), dictionary);
		}

		return dictionaries;
	}
}
