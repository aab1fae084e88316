package com.ixdaro.database.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import org.junit.jupiter.api.Test;

/**
 * A structural transaction changes the schema as the cube does when it synchronizes with the
 * database (ActivePivotManagerStructureUtil, WritablePivotStructure): it dictionarizes the field of
 * a level and merges its dictionary with the dictionary of the level.
 */
class SchemaTransactionTest {

	/** The key of the dictionary of a level, in the domain of a cube. */
	private record LevelKey(String level) implements IApplicationDictionaryProvider.IDomainDictionaryKey {}

	@Test
	void aDictionarizedFieldSharesItsDictionaryWithTheLevelMergedWithIt() {
		// The Trades table alone, with nothing pulled yet, so the structural change comes before
		// any data.
		final IxdaRoDatabase database = Trades.database(Trades.shipped());
		final IApplicationDictionaryProvider provider = database.context.getDictionaryProvider();
		final IDomainKey cube = provider.getOrCreateDictionaryDomain("PIVOT-cube").getDomainKey();
		final IApplicationDictionaryProvider.GlobalDictionaryKey level =
				new IApplicationDictionaryProvider.GlobalDictionaryKey(cube, new LevelKey("Desk"));
		final StoreField desk = new StoreField("Trades", "Desk");

		// The licence is checked by startStructureUpdate(), above the code tested here.
		try (IStructuralSchemaTransaction<DatabaseSchemaUpdater> transaction =
				database.schemaTransactionManager().startStructureUpdate(false)) {
			transaction.updateSchema(updater -> {
				// Desk is made non-nullable and dictionarized first, because the merge below needs
				// the key of the field's dictionary.
				updater.makeFieldNonNullable(desk, java.util.Optional.empty());
				updater.dictionarizeField(desk);
				provider.getOrCreateTransaction().newDictionary(
						level.getDomainKey(), level.getDictionaryKey(), FieldType.setNullable(FieldType.ofString("N/A")));
				provider.getOrCreateTransaction().mergeDictionaries(updater.getDictionaryKey(desk), level);
			});
			transaction.commit();
		}

		// Before any data, the change redefines the initial version.
		final IInternalDatabaseVersion initial = database.getVersionAccessor().getMasterHead();
		// No version was pulled before the commit, so the master head still has the initial epoch.
		assertThat(initial.getEpoch()).isSameAs(Epoch.INITIAL_EPOCH);
		assertThat(database.getCurrentSchema().getTable("Trades").getField("Desk").isDictionarized()).isTrue();

		// The pull comes after the commit, so the rows go through the merged dictionary.
		Trades.pull(database, "Trades");
		@SuppressWarnings("unchecked")
		final IDictionary<Object> levelDictionary = (IDictionary<Object>) provider.getDictionary(level).orElseThrow();
		assertThat(levelDictionary.getPosition("Rates")).isNotNegative();
		// After the merge the level and the field share one instance, so "Rates", written by the
		// pull, shows up in the level's dictionary.
		assertThat(levelDictionary).isSameAs(database.dictionary(desk));
	}
}
