package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ADynamicAggregationPostProcessor;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Properties;

/**
 * For each leaf, the aggregation post processor re-aggregates the underlying measure values based
 * on the user's list of filters. Then those values are aggregated using the chosen aggregation
 * function.
 *
 * <p>When can you use this post-processor?
 *
 * <ol>
 *   <li>When using a post-processor at the leaf level is not enough.
 *   <li>When post-processing of the current location depends on a list of computable conditions.
 * </ol>
 *
 * Plugin key: {@value DynamicAggregationPostProcessor#PLUGIN_KEY}
 */
public class DynamicAggregationPostProcessor extends ADynamicAggregationPostProcessor {

  /** {@link #getType()} */
  public static final String PLUGIN_KEY = "DYNAMIC";

  /**
   * Constructor.
   *
   * @param name The name of the post processor.
   * @param creationContext the creation context
   */
  public DynamicAggregationPostProcessor(
      String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    super.init(properties);
    if (evaluator == null) {
      // the evaluator is not specified, there are two options:
      // 	1-> The post-processor has only one underlying measure. In this case "UNDERLYING" must be
      // provided.
      // 	2-> Not a valid case, throw an exception.
      handleNoEvaluator(properties);
    }
  }

  /**
   * Handle the case where no evaluator is defined. Try to set the evaluator to "UNDERLYING" with
   * the same properties passed in parameter, removing the evaluator key defined in properties.
   *
   * @param properties Properties defined to initialise the post-processor
   * @throws IxdaRoException If no evaluator can be found.
   */
  protected void handleNoEvaluator(final Properties properties) throws IxdaRoException {
    // The default evaluator is used only with exactly one underlying measure; null or several
    // measures fall through to the error.
    if (underlyingMeasures != null && underlyingMeasures.size() == 1) {
      // we can set the evaluator to "UNDERLYING"
      final IFactoryValue<IEvaluator> evaluatorFactory =
          Registry.getExtendedPlugin(IEvaluator.class).valueOf("UNDERLYING");
      // The lookup returns null if no plugin is registered under that key, so this is reported
      // rather than left to fail later.
      if (evaluatorFactory == null) {
        // usually this should not happen
        throw new PostProcessorInitializationException(
            "The post processor \"{0}\" with the key \"{1}\" defines no evaluator. The default evaluator key \"{2}\" is not present in the Registry.",
            getName(), getType(), "UNDERLYING");
      } else {
        evaluator = evaluatorFactory.create();
        // The evaluator key is removed from the properties passed on, so the default evaluator
        // sees only the remaining settings.
        evaluator.init(filterOutEvaluatorFrom(properties));
      }
    } else {
      // Reached when underlyingMeasures is null, empty or has more than one entry; the message
      // prints the actual value.
      throw new PostProcessorInitializationException(
          "The post processor \"{0}\" with the key \"{1}\" must define an evaluator. The default evaluator can only be applied if there is exactly one underlying measure, but underlyingMeasures = {2}",
          getName(), getType(), underlyingMeasures);
    }
  }

  /**
   * In the case of a dynamic aggregation post processor, the evaluator is called on the aggregated
   * values.
   */
  @Override
  protected void evaluateLeaf(
      final ILocation leafLocation,
      final IRecordReader underlyingValues,
      final IWritableCell resultCell) {
    // Called per leaf on the re-aggregated values; the framework then aggregates the leaf results.
    evaluator.evaluate(leafLocation, underlyingValues, resultCell);
  }
}
