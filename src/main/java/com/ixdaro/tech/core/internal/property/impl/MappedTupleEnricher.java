package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IMappedTuple;
import com.ixdaro.tech.core.api.property.IMappedTupleEnricher;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IMappedTupleEnricher} of the tuples of a {@link MappedTupleFactory}: an enriched tuple has
 * the keys of the source factory followed by the enrichment keys, and keeps the source tuple, to
 * which it reads and writes through.
 */
public class MappedTupleEnricher implements IMappedTupleEnricher {

  private static final long serialVersionUID = 60_000L;

  /** The keys added to the source tuples. */
  protected final List<String> enrichmentKeys;

  /** The factory of the enriched tuples: the source keys, then the enrichment keys. */
  protected final MappedTupleFactory enrichedFactory;

  /**
   * Constructor.
   *
   * @param factory the factory of the source tuples
   * @param enrichmentKeys the keys added to the source tuples, none of which is a source key
   */
  public MappedTupleEnricher(final MappedTupleFactory factory, final List<String> enrichmentKeys) {
    this.enrichmentKeys = enrichmentKeys;
    // Sized for the source keys plus the enrichment keys, so 3 source keys and 2 enrichment keys
    // give capacity 5.
    final List<String> keys = new ArrayList<>(factory.getKeyCount() + enrichmentKeys.size());
    for (int i = 0; i < factory.getKeyCount(); i++) {
      keys.add(factory.getKey(i));
    }
    keys.addAll(enrichmentKeys);
    // A key found both in the source factory and in the enrichment keys makes the
    // MappedTupleFactory constructor throw IllegalArgumentException.
    this.enrichedFactory = new MappedTupleFactory(keys);
  }

  @Override
  public List<String> getEnrichmentKeys() {
    return this.enrichmentKeys;
  }

  @Override
  public IMappedTuple enrich(final IMappedTuple input, final Object... additionalValues) {
    // One value per enrichment key is required, so two enrichment keys with three values throw.
    if (additionalValues.length != this.enrichmentKeys.size()) {
      throw new IllegalArgumentException(
          "The enrichment of a tuple takes one value by enrichment key " + this.enrichmentKeys
              + ", got " + additionalValues.length + ".");
    }
    return new EnrichedMappedTuple(this.enrichedFactory, input, additionalValues);
  }

  @Override
  public IMappedTuple enrich(final IMappedTuple input, final List<?> additionalValues) {
    // The list is copied to an array, and its size is then checked by the array overload.
    return enrich(input, additionalValues.toArray());
  }

  @Override
  public IMappedTuple prepare(final IMappedTuple sampleTuple) {
    // The enrichment values start empty.
    return enrich(sampleTuple, new Object[this.enrichmentKeys.size()]);
  }
}
