package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

/**
 * A transaction for one single call to a {@link com.ixdaro.tech.dictionaries.internal.provider.impl.BasicApplicationDictionaryProvider}.
 * Keeps track of the observers when it is opened, and notifies those observers if there was something to update.
 */
public interface IDictionaryProviderTransaction extends AutoCloseable {

	/**
	 * Instantiates an empty dictionary with the specified configuration.
	 *
	 * @param domainKey                domain to link to.
	 * @param dictionaryKey            key of the dictionary (within the domain).
	 * @param fieldType                type of the field the dictionary maps.
	 */
	default void newDictionary(
		final IDomainKey domainKey,
		final IDomainDictionaryKey dictionaryKey,
		final IFieldType fieldType
	) {
		// A null allocation settings value is stored as is; isCompatible compares settings with
		// Objects.equals, so two null settings count as equal.
		newDictionary(domainKey, dictionaryKey, new DictionaryConfiguration(fieldType, null));
	}

	/**
	 * Instantiates an empty dictionary with the specified configuration.
	 *
	 * @param domainKey        domain to which the created dictionary is linked.
	 * @param dictionaryKey    key of the dictionary (within the domain).
	 * @param configuration    configuration of the dictionary to create.
	 */
	void newDictionary(
		IDomainKey domainKey,
		IDomainDictionaryKey dictionaryKey,
		final DictionaryConfiguration configuration
	);

	/**
	 * Edits an existing dictionary and replaces it with the specified configuration.
	 *
	 * @param domainKey        domain to which the created dictionary is linked.
	 * @param dictionaryKey    key of the dictionary (within the domain).
	 * @param configuration    configuration of the dictionary to create.
	 */
	void editDictionary(
		IDomainKey domainKey,
		IDomainDictionaryKey dictionaryKey,
		DictionaryConfiguration configuration
	);

	/**
	 * Removes an existing dictionary.
	 * It is no longer accessible to the domain and this case will be correctly notified to the listening domain observers
	 *
	 * @param domainKey          domain key identifier of the dictionary to remove.
	 * @param dictionaryKey      key of the dictionary (within the level).
	 */
	void removeDictionary(IDomainKey domainKey, IDomainDictionaryKey dictionaryKey);

	/**
	 * Allows to merge 2 dictionaries.
	 *
	 * @param mainKey   the global key of the dictionary with which the merge has to happen.
	 * @param mergedKey the global key of the dictionary that is not in place anymore.
	 */
	void mergeDictionaries(GlobalDictionaryKey mainKey, GlobalDictionaryKey mergedKey);

	/**
	 * Check if a dictionary has been changed during the transaction based on its global key and returns it
	 *
	 * @param key the global key of the dictionary that has potentially changed.
	 * @return true if the dictionary has semantically changed, false otherwise.
	 */
	boolean hasChanged(GlobalDictionaryKey key);

	/**
	 * @param key1 the first key of the dictionary to compare
	 * @param key2 the second key of the dictionary to compare
	 * @return true if the two dictionaries are conceptually the same, false otherwise.
	 */
	boolean hasSameDictionary(GlobalDictionaryKey key1, GlobalDictionaryKey key2);

	/**
	 * Saves the transaction. To commit the transaction, it is necessary to call this method instead of close().
	 */
	void commit();

	/**
	 * Rolls back the transaction. No dictionary is created, no dictionary/domain is removed, no listener is notified
	 */
	void rollback();

	/**
	 * stops the current transaction. If the transaction was not committed (or rolled backed), its effects are automatically rolled back
	 * (ie: no observers are notified of the events, created dictionaries are dropped, removed dictionary are restored)
	 */
	@Override
	void close();

}
