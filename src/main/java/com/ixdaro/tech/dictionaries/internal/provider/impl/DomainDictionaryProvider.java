/*
 * Gives one domain its view of a store of dictionaries shared across domains. Each lookup pairs
 * the caller's local key with this instance's domain key in a GlobalDictionaryKey and passes it to
 * the global provider, so every domain reads and writes the same store. Transactions also come
 * from the global provider. Observers are only kept in a list here. Each lookup is logged at FINE
 * level, with the dictionary's first elements added at FINEST.
 */
package com.ixdaro.tech.dictionaries.internal.provider.impl;

import static com.ixdaro.tech.core.internal.log.LoggerSwitcher.fine;
import static com.ixdaro.tech.core.internal.log.LoggerSwitcher.isLoggable;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.MessagesComposer;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryDomainObserver;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Implementation of {@link IDomainDictionaryProvider} that tunnels all calls to its parent {@link
 * BasicApplicationDictionaryProvider}.
 *
 * <p>Thereby, each instance of this class is given an {@link IDomainKey} and its {@link
 * BasicApplicationDictionaryProvider}.
 *
 */
public class DomainDictionaryProvider implements IDomainDictionaryProvider {

  /**
   * Both loggers are passed together to every LoggerSwitcher call in this class.
   */
  private static final Logger LOGGER = TechLoggerConstants.DICTIONARY_LOGGER;
  private static final Logger OLD_LOGGER = MessagesComposer.getLogger(DomainDictionaryProvider.class);

  /** The domain key of this domain dictionary provider */
  @Getter
  protected final IDomainKey domainKey;
  /** The BasicApplicationDictionaryProvider which handles the transactions */
  protected final BasicApplicationDictionaryProvider globalProvider;
  /** The list of dictionary changes observers */
  protected final List<IDictionaryDomainObserver> observers = new ArrayList<>();

  public DomainDictionaryProvider(
      IDomainKey key,
      BasicApplicationDictionaryProvider globalProvider) {
    domainKey = key;
    this.globalProvider = globalProvider;
  }

  /** {@inheritDoc} */
  @Override
  public IDictionaryProviderTransaction getOrCreateTransaction() {
    // Transactions are not per domain: every domain provider built on the same global provider
    // gets whatever transaction that provider returns.
    return globalProvider.getOrCreateTransaction();
  }

  /** {@inheritDoc} */
  @Override
  public boolean addObserver(IDictionaryDomainObserver observer) {
    // The list keeps duplicates, so an observer added twice is stored twice and ArrayList.add
    // always returns true.
    return observers.add(observer);
  }

  /** {@inheritDoc} */
  @Override
  public boolean removeObserver(IDictionaryDomainObserver observer) {
    // Removes only the first occurrence that matches by equals, and returns false when none is
    // stored.
    return observers.remove(observer);
  }

  @Override
  public Optional<IWritableDictionary<?>> getDictionary(
      @Nullable IDomainDictionaryKey localKey) {
    // A null local key is still wrapped with the domain key.
    final Optional<IWritableDictionary<?>> fetchedDictionary = globalProvider.getDictionary(
        new GlobalDictionaryKey(domainKey, localKey));
    logDictionaryInfo(localKey, fetchedDictionary);
    return fetchedDictionary;
  }

  private void logDictionaryInfo(@Nullable final IDomainDictionaryKey localKey,
                                 final Optional<IWritableDictionary<?>> fetchedDictionary) {
    // Returning early here avoids building the message when FINE is disabled.
    if (!isLoggable(OLD_LOGGER, LOGGER, Level.FINE)) {
      return;
    }
    final StringBuilder sb = new StringBuilder();
    sb.append("Dictionary provider for domain ")
        .append(getDomainKey())
        .append(" was asked for the dictionary matching the local key : ")
        .append(localKey == null ? "null" : localKey.toString())
        .append(System.lineSeparator())
        .append("\t")
        .append("Obtained : ");
    if (fetchedDictionary.isEmpty()) {
      sb.append("[404] : No such dictionary");
    } else {
      final IWritableDictionary<?> dico = fetchedDictionary.get();
      // Prints the identity rather than the contents, so a hash of 255 yields "ClassName@ff".
      sb.append(dico.getClass().getName()).append("@").append(Integer.toHexString(dico.hashCode()));
      // The contents are added only when the finer FINEST level is enabled.
      if (isLoggable(OLD_LOGGER, LOGGER, Level.FINEST)) {
        sb.append(System.lineSeparator())
            .append("\t")
            .append("Containing : ")
            .append(dico.getFirstElements());
      }
    }
    // The message is passed as a supplier, so toString runs only inside the logging call.
    fine(OLD_LOGGER, LOGGER, sb::toString);
  }
}
