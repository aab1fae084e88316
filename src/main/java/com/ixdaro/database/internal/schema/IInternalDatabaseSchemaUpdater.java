package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

/**
 * Internal version of the {@link IDatabaseSchemaUpdater}.
 *
 */
public interface IInternalDatabaseSchemaUpdater extends IDatabaseSchemaUpdater {

	/**
	 * @param field The field
	 * @return The global dictionary key for this field
	 * @throws IllegalStateException If no dictionary is defined for this field in the current schema
	 */
	IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(StoreField field);
}
