package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;

/** Implementation of {@link IDatabaseRetrievalResult} based on a {@link DatabaseRetrieval.DatabaseAggregator}. */
public abstract class ADatabaseRetrievalResult implements IDatabaseRetrievalResult {

  /** The result that is wrapped by this object. */
  protected final DatabaseRetrieval.DatabaseAggregator result;

  /**
   * Creates a new {@link ADatabaseRetrievalResult}, given a {@link DatabaseRetrieval.DatabaseAggregator} to wrap.
   *
   * @param result the {@link DatabaseRetrieval.DatabaseAggregator} to wrap
   */
  protected ADatabaseRetrievalResult(DatabaseRetrieval.DatabaseAggregator result) {
    this.result = result;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    // The format is the dictionarized one, so field values in the wrapped result are read as
    // dictionary-encoded.
    return this.result.queryResultFormat.getDictionarizedRecordFormat();
  }

  @Override
  public IDictionary<Object> getFieldDictionary(final String fieldExpression) {
    // An absent dictionary for the field is returned as null, so callers must handle fields
    // without a dictionary.
    return (IDictionary) this.result.queryResultFormat.getDictionary(fieldExpression).orElse(null);
  }

  @Override
  public List<String> getFields() {
    return this.result.getPointFields();
  }
}
