/*
 * Computes each result cell by applying a Copper function to that cell's underlying values, the
 * location and the pivot's current context. The function is read from the "mapper" property during
 * init. The context dependencies are extended with any collection stored under
 * "DistributedContextValues". Distribution is allowed only when the function is an ACopperFunction
 * that reports it can be distributed without reduction at the location.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * 1:1 mapper post-processor. Computes a new cell value for each cell of the source cube.
 */
public class MapperPostProcessor extends ABasicPostProcessor implements IDistributedPostProcessor {

	/** Unique PostProcessor type. */
	public static final String TYPE = "CopperII.Mapper";

	public static final String MAPPER_PROPERTY_NAME = "mapper";

  /** The mapping function. */
  protected ICopperFunction function;

  /** Constructor. */
  public MapperPostProcessor(String name, IPostProcessorCreationContext creationContext) {
	super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // evaluate uses this function directly, so init must complete before evaluation.
    this.function = new PropertiesCodec(getProperties())
        .readAndInitCopperFunction(MAPPER_PROPERTY_NAME, getActivePivot());
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(Properties properties) {
    final Set<Class<? extends IContextValue>> contextDependencies = super.initializeContextDependencies(properties);
    // The cast fails with ClassCastException if the property holds a non-collection; its element
    // types are not checked.
    final Collection<Class<? extends IContextValue>> contextDependenciesFromProperties =
        (Collection<Class<? extends IContextValue>>) properties.get("DistributedContextValues");
    if (null != contextDependenciesFromProperties) {
      // Extra classes are added into the set returned by the superclass, which therefore must be
      // mutable.
      contextDependencies.addAll(contextDependenciesFromProperties);
    }
    return contextDependencies;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void evaluate(final ILocation location, final IRecordReader underlyingValues, final IWritableCell resultCell) {
    // The context is read on every evaluation, so each cell sees the pivot's current context.
    function.evaluate(location, underlyingValues, getActivePivot().getContext(), resultCell);
  }

  @Override
  public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
    if (function instanceof ACopperFunction) {
      return ((ACopperFunction) function).canBeDistributedWithoutReduction(location);
    } else {
      // Any other function implementation is never distributed.
      return false;
    }
  }
}
