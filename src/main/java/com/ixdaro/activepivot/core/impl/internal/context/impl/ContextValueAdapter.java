/*
 * Converts between context values and a flat map of string keys and values, using exactly one
 * translator per context value interface. The constructor indexes the translators by interface and
 * collects their keys. decode first checks that every root found in the map has a known key. It
 * then hands the whole map to each translator in turn and keeps the values they return. encode
 * goes the other way, writing into a map the caller owns, and skips entries it cannot translate.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.private_.context.impl.FlatContextValuesHolder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.internal.context.IContextValueAdapter;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ContextValueAdapter implements IContextValueAdapter {

  /** Class logger */
  private static final Logger LOGGER =
      Logger.getLogger(ContextValueAdapter.class.getName());

  /** Translators by context value interface */
  protected final Map<Class<? extends IContextValue>, IContextValueTranslator<IContextValue>>
      translatorsMap;
  /** A collection of all the keys that can be translated */
  protected final Set<String> keys;

  /**
   * Constructor.
   *
   * @param translators All available {@link IContextValueTranslator}, one per interface.
   */
  public ContextValueAdapter(Collection<? extends IContextValueTranslator<IContextValue>> translators) {
    // A LinkedHashMap keeps the order in which translators were given, which fixes the order
    // decode asks them in and so the order of its returned list.
    translatorsMap = new LinkedHashMap<>();
    keys = new HashSet<>();
    for (final var translator : translators) {
      // put returns the mapping it replaced, so a non-null result means a second translator for
      // the same interface.
      final var existing = translatorsMap.put(translator.getContextInterface(), translator);

      if (existing != null) {
        throw new IllegalArgumentException(
            "Providing multiple translators for the same context value interface is not allowed. Please ensure that only one translator is defined for the following interface : "
                + translator.getContextInterface().getSimpleName());
      }
      final var translatorKey = translator.key();
      // This runs after the duplicate check, so when both problems apply the duplicate-interface
      // error is the one reported.
      if (translatorKey.contains(".")) {
        throw new IllegalArgumentException(
            "Context value translator must not contain '.'. " +
                String.format(
                    "Invalid key `%s` for translator %s for type %s",
                    translatorKey, translator.getClass().getName(), translator.getContextInterface())
        );
      }
      // Two translators for different interfaces may share a key; the set then holds it once and
      // no error is raised.
      keys.add(translatorKey);
    }
  }

  /**
   * @see #ContextValueAdapter(Collection)
   */
  public static ContextValueAdapter createFromRegistry() {
    // Every registered IContextValueTranslator plugin goes through the same constructor checks, so
    // two plugins for one interface make this throw.
    return new ContextValueAdapter(getRegistryTranslators());
  }

  /** Return the translators registered in the Registry. */
  protected static Collection<IContextValueTranslator<IContextValue>> getRegistryTranslators() {
    // A lookup by raw class cannot yield the parameterized type, so the result is cast through
    // Collection<?>; the cast is unchecked because of erasure.
    final var translators = Registry.getPlugin(IContextValueTranslator.class).values();
    // type-erasure type magic
    @SuppressWarnings("unchecked")
    final var typedCollection = (Collection<IContextValueTranslator<IContextValue>>) (Collection<?>) translators;
    return typedCollection;
  }

  @Override
  public List<IContextValue> decode(final Map<String, String> repository)
      throws ContextValueTranslationException {
    // Validation comes first, so an unknown root fails before any translator runs.
    testAllRepositoryIsTranslatable(repository);
    final List<IContextValue> values = new ArrayList<>(repository.size());
    // Each translator receives the full map, not only its own entries, and picks out what it
    // handles.
    for (final var translator : translatorsMap.values()) {
      final var cv = translator.decode(repository);
      // A null result means this translator found nothing of its own in the map.
      if (cv != null) {
        values.add(cv);
      }
    }

    return values;
  }

  /**
   * Tests if all {@link IContextValueTranslator} required for this repository are available.
   *
   * @param repository properties handled to decode
   * @throws ContextValueTranslationException If some translator are not available
   */
  protected void testAllRepositoryIsTranslatable(Map<String, String> repository)
      throws ContextValueTranslationException {
    // test that all mandatory translators are in the ContextValueAdapter
    final var roots = StringMapRepositoryAdapter.getRoots(repository);
    for (final String root : roots) {
      if (!keys.contains(root)) {
        final StringBuilder message =
            new StringBuilder("No translator found for the given root: ").append(root)
                .append(", available values are: ");
        boolean first = true;
        for (final String key : keys) {
          if (!first) {
            message.append(", ");
          }
          first = false;
          message.append(key);
        }
        // The first unknown root stops the check; the listed keys follow HashSet order, which is
        // not stable.
        throw new ContextValueTranslationException(message.toString(), null, null, null);
      }
    }
  }

  @Override
  public void encode(
      final List<? extends IContextValue> contextValues, final Map<String, String> repository) {
    if (contextValues != null) {
      // Stringify all the given values
      for (final IContextValue cv : contextValues) {
        // Holder entries are copied into the repository as they are, without any translator, and
        // replace keys already present.
        if (cv instanceof FlatContextValuesHolder) {
          final var flatContextValuesHolder = (FlatContextValuesHolder) cv;
          final Map<String, String> map = flatContextValuesHolder.getMapping();
          repository.putAll(map);
          continue;
        }
        // The null check must come before getContextInterface is called; a null already fails the
        // instanceof test above.
        if (cv == null) {
          LOGGER.info(() -> "Null context value has been ignored while encoding.");
          continue;
        }

        final var translator = translatorsMap.get(cv.getContextInterface());
        if (translator != null) {
          translator.encode(cv, repository);
        } else {
          LOGGER.warning(() -> "No translator for Context value " + cv + ". Ignored...");
        }
      }
    }
  }

  @Override
  public Set<Class<? extends IContextValue>> getSupportedInterfaces() {
    // This is a view of the translator map's keys in registration order, not a copy.
    return translatorsMap.keySet();
  }

  @Override
  public Set<String> getSupportedKeys() {
    // The internal set itself is returned.
    return keys;
  }
}
