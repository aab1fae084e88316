package com.ixdaro.database.internal.schema;

import com.ixdaro.database.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.internal.query.resolution.SanitizedTableIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.ToString;

/**
 * Thread conscious map holder between a table referenced in a query and its name in the query.
 */
@ToString
public class ReferencedTableAliasDictionary {

	/**
	 * Aliases are this prefix plus a counter per base store, e.g. T0, T1; tables on different base
	 * stores can therefore get the same alias.
	 */
	private static final String TABLE_ALIAS_PREFIX = "T";
	private static final int INITIAL_UNIQUE_ID = 0;

	/**
	 * The table aliases, grouped by base store.
	 */
	private final Map<String, Map<ReferencedTable, SanitizedTableIdentifier>> dictionariesByBaseStore =
			new ConcurrentHashMap<>();

	/**
	 * The unique id generator for the generation of table aliases. Used to compute a unique name for
	 * each table of a given base store.
	 */
	@ToString.Exclude
	private final Map<String, AtomicInteger> uniqueIdGeneratorsByBaseTable = new ConcurrentHashMap<>();

	/**
	 * Returns the alias of a given table.
	 *
	 * @param table table to get the alias of.
	 * @return alias of the table.
	 */
	public SanitizedTableIdentifier getName(final ReferencedTable table) {
		final Map<ReferencedTable, SanitizedTableIdentifier> baseStoreDictionary =
				dictionariesByBaseStore.computeIfAbsent(table.getBaseStore(), key -> new ConcurrentHashMap<>());

		// computeIfAbsent makes concurrent lookups of the same table share one alias and draw only
		// one id.
		return baseStoreDictionary.computeIfAbsent(table, k -> generateUniqueName(table.getBaseStore()));
	}

	public boolean hasBaseStoreBeenUsed(final String baseTable) {
		// True once any table of that base store has been given an alias; nothing here ever
		// removes an entry.
		return this.dictionariesByBaseStore.containsKey(baseTable);
	}

	/**
	 * Generates a unique name based on the base store.
	 *
	 * @param baseStore base store to get the unique name for.
	 * @return a unique name for this base store.
	 */
	private SanitizedTableIdentifier generateUniqueName(final String baseStore) {
		// Counters are kept per base store, so each store starts at T0 independently of the
		// others.
		final AtomicInteger uniqueIdGenerator = uniqueIdGeneratorsByBaseTable.computeIfAbsent(
				baseStore,
				key -> new AtomicInteger(INITIAL_UNIQUE_ID));
		return new SanitizedTableIdentifier(
				ReferencedTableAliasDictionary.TABLE_ALIAS_PREFIX + uniqueIdGenerator.getAndIncrement());
	}

}
