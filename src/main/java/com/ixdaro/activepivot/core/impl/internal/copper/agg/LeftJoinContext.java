package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.database.api.schema.FieldPath;

import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Map;

/**
 * The context used with an {@link LeftJoinAnalysisAggregationProcedure}. This context stores the
 * relevant data from the database query: value coordinates, values for each required fields.
 */
public class LeftJoinContext implements IJoinContext {

  /**
   * Context of the underlying inner join operation. This context give access to locations that are
   * matching the query results.
   */
  protected final InnerJoinContext joinContext;

  /**
   * Mark that the main database query returned no result. If {@code true}, the underlying inner
   * join is skipped.
   */
  protected final boolean emptyJoinContext;

  /**
   * Context of an inner join equivalent to a SQL query checking if <b>any</b> locations are
   * matching the equivalent query, <b>ignoring</b> the analysis filters on the source hierarchies.
   */
  protected final InnerJoinContext existenceContext;

  /**
   * Values to use when there is no match between TargetTable and SourceTable. {@code null} entries
   * and empty array are possible but should be ignored when they are not useful.
   */
  protected final Object[] returnedFieldDefaultValues;

  /**
   * Constructor for the context.
   *
   * @param targetScope The scope of the target hierarchy.
   * @param primitiveRetrievalScope The scope of the query, usually a
   *        {@link com.ixdaro.activepivot.core.intf.api.query.IActivePivotQueryWithRetrieve
   *        IActivePivotQueryWithRetrieve} point location.
   * @param databaseResult Database query result, containing the values used to build locations.
   * @param existenceResult Database query result, containing only join keys. May be {@code null}
   *        or empty, in which case no existence check is done.
   * @param underlyingLevelCoordinates Indexes to use when building head members that come from this
   *        AnalysisAggregationAlgorithm.
   * @param fieldMappingIdxs Link directory between the database fields being retrieved to the
   *        coordinate of the corresponding fetched location object.
   * @param defaultValueMapping Mapping between fields returned by the database query and the value
   *        to use when there is no lines.
   */
  public LeftJoinContext(
      final IScopeLocation targetScope,
      final IScopeLocation primitiveRetrievalScope,
      final IDatabaseRetrievalResult databaseResult,
      final IDatabaseRetrievalResult existenceResult,
      final TIntSet underlyingLevelCoordinates,
      final Map<FieldPath, TIntSet> fieldMappingIdxs,
      final Map<FieldPath, Object> defaultValueMapping) {

    this.joinContext = new InnerJoinContext(//
        targetScope,
        primitiveRetrievalScope,
        databaseResult,
        underlyingLevelCoordinates,
        fieldMappingIdxs,
        false);
    // This is checked once at construction so that forEach can skip the inner join entirely on an
    // empty result.
    this.emptyJoinContext = databaseResult.isEmpty();
    if (null != this.joinContext.returnedFields) {
      // Defaults line up by index with returnedFields and returnedFieldRangeIdxs. A field without
      // a mapping gets a null default.
      this.returnedFieldDefaultValues = Arrays.stream(this.joinContext.returnedFields)
          .map(defaultValueMapping::get)
          .toArray();
    } else {
      this.returnedFieldDefaultValues = null;
    }
    // A null or empty existence result disables the check. An unmatched location then goes
    // straight to noMatch.
    this.existenceContext =
        null == existenceResult || existenceResult.isEmpty() ? null
            : new InnerJoinContext(//
                targetScope,
                primitiveRetrievalScope,
                existenceResult,
                underlyingLevelCoordinates,
                fieldMappingIdxs,
                false);
  }

  @Override
  public void forEach(
      final IPointLocationReader primitiveRetrievalLocation,
      final IPointLocationBuilder targetLocationBuilder,
      final IAnalysisAggregationProcedure.ResultConsumer consumer) {
    if (!this.emptyJoinContext) {
      final LeftJoinConsumer c = new LeftJoinConsumer(consumer);
      this.joinContext.forEach(primitiveRetrievalLocation, targetLocationBuilder, c);
      // Either callback counts, because each one has already forwarded the location to the
      // consumer. Continuing would report it a second time.
      if (c.hasMatched) {
        // The Inner Join has matched, no need for the existence query.
        return;
      }
    }
    if (null != this.existenceContext) {
      // Set the parameters of the existence query and execute it.
      for (final InnerJoinContext.JoinMapping mapping : this.existenceContext.primitiveScopeFieldIdxs) {
        // The existence query shares its parameters array across calls. Every mapped slot is
        // overwritten from the current location before it runs.
        this.existenceContext.parameters[mapping.fieldIdx] = primitiveRetrievalLocation
            .getDictionarizedCoordinate(mapping.mappingIdx);
      }
      final boolean[] hasMatched = new boolean[1];
      // Returning false stops at the first row, since only existence matters.
      this.existenceContext.query.forEach(this.existenceContext.parameters, (r, i, f) -> {
        hasMatched[0] = true;
        return false;
      });
      // An existing key with no data row is neither accepted nor reported as noMatch, so the
      // location is silently dropped.
      if (hasMatched[0]) {
        // The result has matched in the existence database, we can return the location as is.
        return;
      }
    }
    // No match. Use default values if there are, then report the missing match.
    if (null != this.returnedFieldDefaultValues) {
      // The default coordinates are written into the builder before noMatch, so the consumer sees
      // the location with its unknown-member values.
      final int[] returnedFieldRangeIdxs = this.joinContext.returnedFieldRangeIdxs;
      for (int i = 0; i < returnedFieldRangeIdxs.length; i++) {
        targetLocationBuilder.setCoordinate(returnedFieldRangeIdxs[i],
            this.returnedFieldDefaultValues[i]);
      }
    }
    consumer.noMatch(targetLocationBuilder);
  }

  /**
   * Result consumer used in {@link LeftJoinContext#forEach the main loop method} to detect the
   * use-cases which do not require any more work.
   */
  protected static class LeftJoinConsumer implements IAnalysisAggregationProcedure.ResultConsumer {
    /**
     * Underlying result consumer to which all the results are transmitted.
     */
    protected final IAnalysisAggregationProcedure.ResultConsumer underlying;
    /**
     * Marks that a {@link #accept(IPointLocationBuilder, int) match result} was triggered during
     * {@link #accept(IPointLocationBuilder, int)} or {@link #noMatch(IPointLocationBuilder)}
     * methods of this instance. When {@code true}, it indicates that the input line has been
     * transmitted to the underlying consumer via the corresponding method.
     */
    protected boolean hasMatched = false;

    /**
     * @param underlying the actual result consumer to transfer the locations to.
     */
    public LeftJoinConsumer(final IAnalysisAggregationProcedure.ResultConsumer underlying) {
      this.underlying = underlying;
    }

    @Override
    public void accept(final IPointLocationBuilder builder, final int matchingLine) {
      this.hasMatched = true;
      this.underlying.accept(builder, matchingLine);
    }

    @Override
    public void noMatch(final IPointLocationBuilder builder) {
      this.hasMatched = true;
      this.underlying.noMatch(builder);
    }

  }

}
