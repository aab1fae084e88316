/*
 * Builds an IFormula from the formula property through the Registry, then hands that formula the
 * prefetchers, the context dependencies and each location's computation. The post processor holds
 * no logic of its own beyond this forwarding. init must run first: the prefetcher,
 * context-dependency and compute methods all read this.formula, which is null until init sets it.
 */
package com.ixdaro.activepivot.core.impl.internal.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.private_.formula.IFormula;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Postprocessor that delegates its computation to a {@link IFormula}.
 *
 * @see IFormula
 */
public class FormulaPostProcessor extends AAdvancedPostProcessor {

  /** The plugin key of this PP. */
  public static final String PLUGIN_KEY = "FORMULA";

  /** The property of the formula to evaluate. */
  public static final String FORMULA_PROPERTY = "formula";

  /** Formula to evaluate. */
  protected IFormula formula;

  /**
   * Constructor.
   *
   * @param name the name of the post processor being contributed
   * @param creationContext the post processor creation context
   */
  public FormulaPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    final String outputTypeProperty = properties.getProperty("outputType");
    // Object is used as the output type only when the caller gave none, so an explicit outputType
    // is kept.
    if (outputTypeProperty == null) {
      properties.setProperty("outputType", "Object");
    }

    // The formula is created before super.init so that it already exists for any later step that
    // reads this.formula. A missing formula property falls back to a fixed placeholder expression
    // instead of null.
    this.formula = Registry.create(
        IFormula.class,
        this.getActivePivot(),
        this.getMeasuresProvider(),
        properties.getProperty(FORMULA_PROPERTY, "string[The formula needs to be defined]"));

    this.properties = properties;
    super.init(properties);
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(
      Properties measureCreationProperties) throws PostProcessorInitializationException {
    // The formula owns its prefetchers, so the list is returned as the formula builds it.
    return this.formula.getPrefetchers();
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(
      Properties properties) {
    final Set<Class<? extends IContextValue>> contextDependencies = super
        .initializeContextDependencies(
        properties);
    // The formula's dependencies are added to the base set, so the result holds both.
    contextDependencies.addAll(this.formula.getContextDependencies());
    return contextDependencies;
  }

  @Override
  public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    // The formula writes its values straight into the retriever.
    this.formula.evaluate(location, retriever);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
