/*
 * Stages dictionary changes on a copy of the provider's base and records, per global key, the set
 * of impact types each change causes. The constructor snapshots the base and every domain's
 * observer list; the new, edit, remove and merge methods change only that copy and the impact map.
 * commit then swaps the copy into the provider and sends each domain's observers a result built
 * from its share of the impact. An atomic flag lets exactly one of commit or rollback run, and a
 * second call throws; close rolls back only when neither has run.
 */
package com.ixdaro.tech.dictionaries.internal.provider.impl;

import static java.lang.System.lineSeparator;
import static java.util.logging.Level.FINE;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toMap;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryDomainObserver;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * A transaction for one single call to a {@link BasicApplicationDictionaryProvider}.
 * Keeps track of the observers when it is opened, and notifies those observers if there was something to update.
 */
public class DictionaryProviderTransaction implements IDictionaryProviderTransaction {

	private static final Logger LOGGER = TechLoggerConstants.DICTIONARY_LOGGER;
	private static final Logger OLD_LOGGER = Logger.getLogger(DictionaryProviderTransaction.class.getName());

	private static final String DICTIONARY_TRANSACTION_LOG = "Dictionary transaction on provider ";

	private static final String WITH_LOCAL_KEY_LOG = "  with local key : ";

	/**
	 * Provider the transaction works on.
	 */
	protected final BasicApplicationDictionaryProvider parent;

	/**
	 * The base transformed by the current opened transaction.
	 */
	protected final ProviderBase newBase;

	/**
	 * List the dictionaries that will be changed by the transaction.
	 */
	protected Map<GlobalDictionaryKey, Set<ImpactType>> impact;

	/**
	 * List of all the domain observers impacted by the transaction.
	 */
	protected final Map<IDomainKey, List<IDictionaryDomainObserver>> observers;

	/**
	 * To ensure the terminal state of the transaction : commit or rollback
	 */
	private final AtomicBoolean applied = new AtomicBoolean(false);

	/**
	 * Observer lists are frozen here with List.copyOf, so observers added to or removed from a
	 * domain after this point do not change who is notified on commit. A domain created later has
	 * no entry and gets no callback.
	 */
	public DictionaryProviderTransaction(final BasicApplicationDictionaryProvider provider) {
		impact = new ConcurrentHashMap<>();
		observers = new HashMap<>();
		parent = provider;

		// Every change goes to newBase; parent.base, which the provider's getDictionary reads,
		// stays untouched until commit assigns newBase to it.
		newBase = ProviderBase.copyOf(provider.base);

		provider.domains.forEach(
			(domainKey, domain) -> observers.put(domainKey, List.copyOf(domain.observers))
		);

		LoggerSwitcher.fine(
			OLD_LOGGER,
			LOGGER,
			() ->
				"Opened dictionary transaction on provider "
					+ provider
					+ " with the following domains : "
					+ provider.domains.keySet()
		);
	}

	@Override
	public void newDictionary(
		final IDomainKey domainKey,
		final IDomainDictionaryKey dictionaryIdentifier,
		final DictionaryConfiguration config
	) {
		this.logDictionaryOperation(
			" - New dictionary request for domain : :", domainKey, dictionaryIdentifier);
		final GlobalDictionaryKey key =
			new GlobalDictionaryKey(domainKey, dictionaryIdentifier);

		// CREATE is recorded only when this call returns true; a false result leaves the impact
		// map unchanged.
		final boolean creation = newBase.newDictionary(key, config, null);
		// creates the impact object.
		if (creation) {
			impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CREATE);
		}
	}

	private void logDictionaryOperation(
		final String requestType,
		final IDomainKey domainKey,
		final IDomainDictionaryKey dictionaryIdentifier
	) {
		LoggerSwitcher.fine(
			OLD_LOGGER,
			LOGGER,
			() ->
				DICTIONARY_TRANSACTION_LOG
					+ parent
					+ requestType
					+ domainKey
					+ WITH_LOCAL_KEY_LOG
					+ dictionaryIdentifier);
	}

	@Override
	public void editDictionary(
		final IDomainKey domainKey,
		final IDomainDictionaryKey dictionaryIdentifier,
		final DictionaryConfiguration configuration
	) {
		this.logDictionaryOperation(" - Edit request for domain : :", domainKey, dictionaryIdentifier);
		final GlobalDictionaryKey key =
			new GlobalDictionaryKey(domainKey, dictionaryIdentifier);

		newBase.editDictionary(key, configuration);

		// Unlike creation, an edit is recorded as CHANGED on every call, whatever the base did
		// with the configuration.
		impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CHANGED);
	}

	@Override
	public void removeDictionary(
		final IDomainKey domainKey,
		final IDomainDictionaryKey dictionaryIdentifier
	) {
		this.logDictionaryOperation(" - Edit request for domain : :", domainKey, dictionaryIdentifier);
		final GlobalDictionaryKey key =
			new GlobalDictionaryKey(domainKey, dictionaryIdentifier);

		newBase.removeDictionary(key);
		// A dictionary created and removed within one transaction is reported to nobody; otherwise
		// the deletion is recorded beside any earlier impact on this key.
		if (impact.getOrDefault(key, Set.of()).contains(ImpactType.CREATE)) {
			impact.remove(key);
		} else {
			impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.DELETED);
		}
	}

	@Override
	public void mergeDictionaries(
		final GlobalDictionaryKey mainKey,
		final GlobalDictionaryKey mergedKey
	) {
		LoggerSwitcher.fine(
			OLD_LOGGER,
			LOGGER,
			() ->
				DICTIONARY_TRANSACTION_LOG
					+ parent
					+ " : Merge request for dictionary :"
					+ mergedKey
					+ "  into the dictionary of : "
					+ mainKey);

		// The base reports the impact sets the merge caused on each affected key. They are merged
		// into any sets already recorded for the same key.
		newBase
			.mergeDictionaries(mainKey, mergedKey)
			.forEach(
				(externalKey, impacts) ->
					impact.computeIfAbsent(externalKey, ignored -> new HashSet<>()).addAll(impacts));
	}

	@Override
	public boolean hasChanged(final GlobalDictionaryKey key) {
		final var dicImpact = impact.getOrDefault(key, Set.of());

		// A dictionary created in this transaction does not count as changed. For example,
		// {CREATE, CHANGED} gives false, {CHANGED} gives true, and {DELETED} or a key with no
		// entry gives false.
		return dicImpact.contains(ImpactType.CHANGED) && !dicImpact.contains(ImpactType.CREATE);
	}

	@Override
	public boolean hasSameDictionary(
		final GlobalDictionaryKey key1,
		final GlobalDictionaryKey key2
	) {
		return newBase.hasSameDictionary(key1, key2);
	}

	@Override
	public void commit() {
		LoggerSwitcher.fine(
			OLD_LOGGER,
			LOGGER,
			() ->
				DICTIONARY_TRANSACTION_LOG
					+ parent
					+ " : Commit transaction with effective impact :"
					+ lineSeparator()
					+ impact.toString());
		// The flag is set before any other work. If a later step in commit throws, the transaction
		// is still marked applied, so a following rollback throws and close does nothing.
		if (!this.applied.compareAndSet(false, true)) {
			throw new IllegalStateException("Multiple commits/rollbacks to this transaction");
		}
		// This runs before the base swap: each key marked CREATE must already resolve in newBase,
		// or orElseThrow throws before parent.base is replaced.
		this.forceDictionariesInstantiation();

		// The order matters. The base is published first, so observers reading the provider during
		// callbacks see the new dictionaries. The transaction is cleared last, so
		// getOrCreateTransaction called from a callback still returns this transaction.
		parent.base = newBase;
		broadcastUpdate();
		parent.transaction = null;
	}

	private void broadcastUpdate() {
		// Impact is regrouped by domain, then keyed by local dictionary key. For example,
		// {(D1,a):{CREATE}, (D1,b):{DELETED}, (D2,c):{CHANGED}} becomes D1→{a:{CREATE},
		// b:{DELETED}} and D2→{c:{CHANGED}}. toMap cannot see duplicate keys here, because each
		// (domain, dictionary) pair is one map key.
		final Map<IDomainKey, Map<IDomainDictionaryKey, Set<ImpactType>>> impactPerDomain =
			impact.entrySet().stream()
				.collect(
					groupingBy(
						entry -> entry.getKey().getDomainKey(),
						toMap(entry -> entry.getKey().getDictionaryKey(), Map.Entry::getValue)));

		impactPerDomain.forEach(
			(domainKey, domainImpact) -> {
				// One result object is built per impacted domain and shared by all of that
				// domain's observers. Domains with no impact receive no call.
				final LocalDictionaryTransactionResult r = new LocalDictionaryTransactionResult(domainImpact);
				observers.getOrDefault(domainKey, Collections.emptyList())
					.forEach(listener -> listener.onDictionaryUpdate(r));
			});
	}

	@Override
	public void rollback() {
		if (this.applied.compareAndSet(false, true)) {
			doRollBack();
		} else {
			throw new IllegalStateException("Multiple commits/rollbacks to this transaction");
		}
	}

	/**
	 * Nothing was written to parent.base, so dropping newBase and clearing the impact and
	 * observers is enough to discard every staged change.
	 */
	private void doRollBack() {
		LoggerSwitcher.fine(
			OLD_LOGGER,
			LOGGER,
			() -> DICTIONARY_TRANSACTION_LOG + parent + " : Rolled back ongoing transaction");
		parent.transaction = null;
		impact.clear();
		observers.clear();
	}

	/**
	 * Ensures that all the dictionaries created in the transaction are instantiated before committing it.
	 */
	private void forceDictionariesInstantiation() {
		final StringBuilder sb = new StringBuilder();
		impact.entrySet().stream()
			.filter(entry -> entry.getValue().contains(ImpactType.CREATE))
			.map(Map.Entry::getKey)
			.forEach(
				globalKey -> {
					final IWritableDictionary<?> dictionary = newBase.getDictionary(globalKey).orElseThrow();
					// Only the log text depends on the level. getDictionary above runs for every
					// created key either way, and that call is what forces instantiation.
					if (LoggerSwitcher.isLoggable(OLD_LOGGER, LOGGER, FINE)) {
						if (!sb.isEmpty()) {
							sb.append(lineSeparator());
						}
						sb.append(DICTIONARY_TRANSACTION_LOG)
							.append(parent)
							.append(" Instantiated key:")
							.append(globalKey)
							.append(lineSeparator())
							.append("\t")
							.append("Instance : ")
							.append(dictionary.getClass().getName())
							.append("@")
							.append(Integer.toHexString(dictionary.hashCode()));
					}
				});
		LoggerSwitcher.fine(OLD_LOGGER, LOGGER, sb::toString);
	}

	@Override
	public void close() {
		// After commit or rollback this is a no-op, which suits try-with-resources. Without either
		// call, closing discards the transaction.
		if (this.applied.compareAndSet(false, true)) {
			this.doRollBack();
		}
	}

}
