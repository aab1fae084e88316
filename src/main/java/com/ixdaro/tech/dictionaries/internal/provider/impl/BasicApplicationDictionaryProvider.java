package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Basic structure that can handle a set of dictionaries connected to their domains and their bindings.
 */
public class BasicApplicationDictionaryProvider implements IApplicationDictionaryProvider {

	/**
	 * List of every dictionary.
	 */
	protected volatile ProviderBase base;

	/**
	 * Lists the existing domains.
	 */
	protected final Map<IDomainKey, DomainDictionaryProvider> domains;

	/**
	 * Map of every name given to at least one domain with its domain key.
	 */
	protected final Map<String, IDomainKey> namedDomains;

	/**
	 * Give every domain a unique int id.
	 */
	protected final AtomicInteger domainCounter;

	/**
	 * Defines the unique ongoing transaction that can modify the base.
	 */
	protected volatile DictionaryProviderTransaction transaction;

	public BasicApplicationDictionaryProvider() {
		base = new ProviderBase();
		domains = new HashMap<>();
		namedDomains = new HashMap<>();
		domainCounter = new AtomicInteger();
	}

	@Override
	public synchronized IDomainDictionaryProvider getOrCreateDictionaryDomain(final String domainName) {
		// These maps are plain HashMaps, so lookup and creation run under this provider's lock.
		if (namedDomains.containsKey(domainName)) {
			return domains.get(namedDomains.get(domainName));
		} else {
			// The counter keeps two domains with the same name distinct in equality, because
			// DomainKey compares both the name and the id.
			final int idVal = domainCounter.getAndIncrement();
			final DomainKey key = new DomainKey(domainName, idVal);
			final DomainDictionaryProvider domain = new DomainDictionaryProvider(key, this);
			domains.put(key, domain);
			namedDomains.put(domainName, key);
			return domain;
		}
	}

	@Override
	public Optional<IWritableDictionary<?>> getDictionary(
		final GlobalDictionaryKey key
	) {
		return base.getDictionary(key);
	}

	/**
	 * If no transaction is running, returns a new in-construction transaction
	 * If a transaction is running, returns the running transaction.
	 *
	 * @return the ongoing transaction in this provider.
	 */
	@Override
	public IDictionaryProviderTransaction getOrCreateTransaction() {
		{
			// Fast path without locking; the field is volatile, so a transaction published by
			// another thread is seen here.
			final var t = transaction;
			if (null != t) {
				return t;
			}
		}

		// Double-checked creation: the re-read under the lock keeps two racing callers from each
		// building a separate transaction.
		synchronized (this) {
			// second check for the transaction, given the possible concurrency
			var t = transaction;

			if (null == t) {
				t = new DictionaryProviderTransaction(this);
				transaction = t;
			}

			return t;
		}
	}

	/**
	 * Identifies a domain using its name and an integer.
	 */
	@EqualsAndHashCode
	@RequiredArgsConstructor
	private static final class DomainKey implements IDomainKey {

		@Getter
		private final String domainName;

		private final int domainId;

		@Override
		public String toString() {
			// Only the name is printed, so logs cannot tell apart two domains that share a name.
			return domainName;
		}

	}
}
