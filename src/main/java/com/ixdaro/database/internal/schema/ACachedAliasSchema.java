package com.ixdaro.database.internal.schema;

import com.ixdaro.database.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.internal.query.resolution.SanitizedTableIdentifier;

/**
 * An base implementation of internal database schema which caches alias for table that are referenced in a query.
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public abstract class ACachedAliasSchema implements IInternalDatabaseSchema {

	/** The dictionary use to get our alias. */
	protected final ReferencedTableAliasDictionary dictionary = new ReferencedTableAliasDictionary();

	/**
	 * The first lookup for a base store aliases every table reachable from it, so aliases stay the
	 * same whatever order later queries ask for them.
	 */
	public SanitizedTableIdentifier getReferencedTableAlias(ReferencedTable table) {
		if (!this.dictionary.hasBaseStoreBeenUsed(table.getBaseStore())) {
			feedDictionaryForAllReachableTableFromBaseTable(table.getBaseStore());
		}
		return dictionary.getName(table);
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}

	private void feedDictionaryForAllReachableTableFromBaseTable(String baseTable) {
		// we loop to add each of our reachable tables to our alias dictionary
		// so we have each table alias no matter the query type that will use them
		for (ReferencedTable referencedTable : ReferencedTable.getAllReachableTables(this, baseTable)) {
			// Called only for its side effect of registering an alias; the returned name is
			// discarded.
			dictionary.getName(referencedTable);
		}
	}
}
