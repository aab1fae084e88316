package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

/**
 * Specification of dictionaries for a same domain.
 * <p>
 * The changes are not applied until they are validated.
 * The changes to do are described in this static definition.
 * When calling an operation of this interface the changes are cumulated in this unique specification.
 * </p>
 * <p>
 * This procedure ensures compliance over its lifetime of some rules that helps for instance
 * avoid or limit data corruption. For instance if a dictionary already exists we shouldn't be able to create another one with the same identifier.
 * </p>
 */
public interface IDomainDictionaryTransaction extends AutoCloseable {

	/**
	 * Creates a new dictionary.
	 *
	 * @param dictionaryIdentifier the dictionary identifier
	 * @param fieldType the field type the dictionary will hold
	 * @param settings the allocation information
	 */
	void newDictionary(IDomainDictionaryKey dictionaryIdentifier, IFieldType fieldType, IAllocationSettings settings);

	/**
	 * Creates a new dictionary.
	 *
	 * @param dictionaryIdentifier the dictionary identifier
	 * @param configuration the allocation and eviction information
	 */
	void newDictionary(IDomainDictionaryKey dictionaryIdentifier, DictionaryConfiguration configuration);

	/**
	 * Edits a dictionary.
	 *
	 * @param dictionaryIdentifier the dictionary identifier
	 * @param configuration the allocation and eviction information
	 */
	void editDictionary(IDomainDictionaryKey dictionaryIdentifier, DictionaryConfiguration configuration);

	/**
	 * Merges a dictionary into another one.
	 *
	 * @param mainDomainKey the dictionary that will hold the dictionary attached to {@code mergedDomainKey}
	 * @param mergedDomainKey the dictionary to be merged inside {@code mainDomainKey}
	 */
	void mergeDictionaries(IDomainDictionaryKey mainDomainKey, IDomainDictionaryKey mergedDomainKey);

	/**
	 * Applies the changes.
	 */
	void commit();

	/**
	 * Rollback the changes that were not committed.
	 */
	void rollback();

	/**
	 * Create a new domain dictionary key. This method exists so implementations of this interface
	 * can be more easily wrapped
	 *
	 * @param key the domain dictionary key specific to the transaction
	 * @return a domain dictionary key
	 */
	GlobalDictionaryKey toGlobalDictionaryKey(IDomainDictionaryKey key);

	/**
	 * Allow the garbage collector to collect temporary resources of this transaction.
	 * This method can be called after {@link #commit()} or {@link #rollback()} having been
	 * called on this object.
	 */
	@Override
	void close();
}
