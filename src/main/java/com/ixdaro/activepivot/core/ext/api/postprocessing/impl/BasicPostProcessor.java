package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Properties;

/**
 * The basic aggregation post-processor gets aggregated values from the underlying measures. Those
 * values are then used as inputs for an evaluator, in order to compute the returned value.
 *
 * <p>When can you use this post-processor?
 *
 * <ol>
 *   <li>When you need a post-processor that depends on less than the aggregated values of the
 *       current location.
 *   <li>When you need a post-processor that depends on the aggregated values of the current
 *       location only (when the aggregation is set to {@code none}).
 * </ol>
 *
 * <p>Plugin key: <code>BASIC</code>
 */
public final class BasicPostProcessor extends ABasicPostProcessor {

  /** {@link #getType()} */
  public static final String PLUGIN_TYPE = "BASIC";

  /**
   * Constructor.
   *
   * @param name The name of the post processor.
   * @param creationContext The creation context
   */
  public BasicPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_TYPE;
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    // The parent init is expected to read the evaluator from the properties, so the null check
    // below must come after it.
    super.init(properties);

    // This post-processor has no fallback evaluator: evaluate calls it directly, so init fails at
    // startup instead of at query time.
    if (evaluator == null) {
      throw new IllegalStateException(
          MessageUtil.formMessage(
              "An evaluator must be defined in the properties of the post processor \"{0}\" with the key \"{1}\"",
              getType(), "evaluator"));
    }
  }

  @Override
  public void evaluate(
      final ILocation location,
      final IRecordReader aggregatedMeasures,
      final IWritableCell resultCell) {
    // Receives only the measures already aggregated at this location; nothing is re-aggregated
    // here.
    evaluator.evaluate(location, aggregatedMeasures, resultCell);
  }
}
