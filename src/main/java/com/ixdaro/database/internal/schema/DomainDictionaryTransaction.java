/*
 * Binds one domain key to an underlying dictionary provider transaction, so callers name
 * dictionaries only by their key within the domain. Each operation forwards to the underlying
 * transaction with the stored domain key added, either as a separate argument or folded into a
 * global key. Commit, rollback and close are passed through unchanged, so their ordering rules are
 * those of the underlying transaction.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

import lombok.AllArgsConstructor;

/**
 * Transaction for the dictionaries of a domain.
 */
@AllArgsConstructor
public class DomainDictionaryTransaction implements IDomainDictionaryTransaction {

	/** The underlying transaction */
	private final IDictionaryProviderTransaction underlying;

	/** The domain this transaction applies to */
	private final IDomainKey domainKey;

	@Override
	public void newDictionary(
			final IDomainDictionaryKey dictionaryIdentifier,
			final IFieldType fieldType,
			final IAllocationSettings settings) {
		// The field type and allocation settings are wrapped into one configuration, so this
		// overload ends in the same underlying call as the overload that takes a configuration.
		underlying.newDictionary(domainKey, dictionaryIdentifier, new DictionaryConfiguration(fieldType, settings));
	}

	@Override
	public void newDictionary(final IDomainDictionaryKey dictionaryIdentifier, final DictionaryConfiguration allocationInformation) {
		underlying.newDictionary(domainKey, dictionaryIdentifier, allocationInformation);
	}

	@Override
	public void editDictionary(final IDomainDictionaryKey dictionaryIdentifier,
			final DictionaryConfiguration allocationInformation) {
		underlying.editDictionary(domainKey, dictionaryIdentifier, allocationInformation);
	}

	@Override
	public void mergeDictionaries(final IDomainDictionaryKey mainDomainKey, final IDomainDictionaryKey mergedDomainKey) {
		// Both keys are qualified with this transaction's domain, so a merge through this object
		// only joins dictionaries of that one domain.
		underlying.mergeDictionaries(new GlobalDictionaryKey(this.domainKey, mainDomainKey),
				new GlobalDictionaryKey(this.domainKey, mergedDomainKey));
	}

	@Override
	public void commit() {
		underlying.commit();
	}

	@Override
	public void rollback() {
		underlying.rollback();
	}

	@Override
	public GlobalDictionaryKey toGlobalDictionaryKey(IDomainDictionaryKey key) {
		return new GlobalDictionaryKey(this.domainKey, key);
	}

	@Override
	public void close() {
		underlying.close();
	}
}
