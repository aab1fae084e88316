package com.ixdaro.activepivot.core.impl.internal.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.ArithmeticFormula;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.private_.formula.IFormula;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Post-processor for formulas that are arithmetic operations involving measures and constants,
 * defined through the {@value #FORMULA_PROPERTY} property.
 */
public class ArithmeticFormulaPostProcessor extends AAdvancedPostProcessor {

  /** Plugin key. */
  public static final String PLUGIN_KEY = "ARITHMETIC_FORMULA";

  /** Key of the formula property. */
  public static final String FORMULA_PROPERTY = "formula";

  protected IFormula formula;

  /**
   * Constructor.
   * 
   * @param name the name of the post processor
   * @param creationContext the object provided for creating and initializing the post-processor
   */
  public ArithmeticFormulaPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    // Set the right type for the arithmetic formula post processor.
    if (properties.getProperty("outputType") == null) {
      // The default is stored in the properties themselves, so super.init and later readers see
      // "Object".
      properties.setProperty("outputType", "Object");
    }

    // Create the root formula of the postprocessor
    this.formula = new ArithmeticFormula(
        getActivePivot(),
        this.getMeasuresProvider(),
        properties.getProperty(FORMULA_PROPERTY, "string[The formula needs to be defined]"));

    // If FORMULA_PROPERTY is absent, the formula above is built from the fallback string rather
    // than failing with an init error.
    this.properties = properties;

    // The formula is created before super.init, because initializePrefetchers and
    // initializeContextDependencies read it.
    super.init(properties);
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties)
      throws PostProcessorInitializationException {
    // The prefetchers come from the formula alone, so the properties are not consulted here.
    return this.formula.getPrefetchers();
  }
  
  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(Properties properties) {
    final Set<Class<? extends IContextValue>> contextDependencies = super.initializeContextDependencies(properties);
    // Adds the formula's dependencies to the set returned by super, so that set must be mutable.
    contextDependencies.addAll(formula.getContextDependencies());
    return contextDependencies;
  }

  @Override
  public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    // The formula reads its measures through the retriever and produces the result.
    this.formula.evaluate(location, retriever);
  }

  @Override
  public String getType() {
    return ArithmeticFormulaPostProcessor.PLUGIN_KEY;
  }
}
