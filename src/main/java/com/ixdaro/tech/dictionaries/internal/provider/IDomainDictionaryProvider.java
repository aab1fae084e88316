package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;

import jakarta.annotation.Nullable;

import java.util.Optional;

/**
 * Domains are a set of domain-local keys for dictionaries.
 */
public interface IDomainDictionaryProvider {

	/**
	 * @return The ongoing transaction. If no transaction started yet it is the responsibility of the domainProvider to create one.
	 * If a transaction is already running, returns it.
	 */
	IDictionaryProviderTransaction getOrCreateTransaction();

	/**
	 * Adds the observer.
	 *
	 * @param observer to register. Should not be {@code null}.
	 * @return if the added observer has been correctly added to the domain (not present before).
	 */
	boolean addObserver(IDictionaryDomainObserver observer);

	/**
	 * Removes the observer.
	 *
	 * @param observer to unregister. Should not be {@code null}.
	 * @return if the removed observer was present, and then it has been removed. If the observer was not present nothing happens.
	 */
	boolean removeObserver(IDictionaryDomainObserver observer);

	/**
	 * @param dictionaryKey of the dictionary.
	 * @return the dictionary if it is present.
	 */
	Optional<IWritableDictionary<?>> getDictionary(
		final @Nullable IDomainDictionaryKey dictionaryKey);

	/**
	 * @return the key of this domain.
	 */
	IDomainKey getDomainKey();
}
