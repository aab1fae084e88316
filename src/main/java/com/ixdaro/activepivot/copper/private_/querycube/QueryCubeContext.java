/*
 * Defines the Copper context used for query cubes, which accepts measures but rejects anything
 * that needs a data cube. Each published measure is first walked node by node and refused if any
 * node needs a data cube; otherwise it goes to the MeasurePublisher, which collects it.
 * updateStructure later copies what the publisher has collected into the pivot structure, so
 * measures must be published before it is called. New hierarchies are always refused, and the
 * level-existence checks do nothing. Level lookups through the cube helper always fail.
 */
package com.ixdaro.activepivot.copper.private_.querycube;

import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.MeasurePublisher;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.DataCubeHelper;
import com.ixdaro.activepivot.copper.private_.util.ACubeHelper;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.internal.copper.ICubeHelper;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.IMeasurePublisher;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.tree.AUndirectedTreeVisitorWithoutContext;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

public class QueryCubeContext implements IInternalCopperContext {

  /** @see #cubeHelper() */
  private final ICubeHelper cubeHelper;

  /**
   * Collects the measures accepted by publish; updateStructure reads them back from here.
   */
  private final MeasurePublisher measurePublisher;

  public QueryCubeContext(
      IDistributedActivePivotDescription pivotDescription, IQueryClusterDefinition clusterDefinition) {
    this.cubeHelper = new QueryCubeHelper(pivotDescription);
    this.measurePublisher = new MeasurePublisher(pivotDescription, this, clusterDefinition.getId());
  }

  @Override
  public void updateStructure(IWritablePivotStructure structure) {
    // Join measure descriptions stay with the publisher and are never added to the structure;
    // every other collected description is added.
    this.measurePublisher
        .getMeasuresToPublish()
        .stream()
        .filter(m -> !(m instanceof IJoinMeasureDescription))
        .forEach(structure::addMeasure);
  }

  @Override
  public ICubeHelper cubeHelper() {
    return this.cubeHelper;
  }

  @Override
  public IMeasurePublisher getMeasurePublisher() {
    return this.measurePublisher;
  }

  /**
   * Does nothing, so a query cube accepts a hierarchy reference without checking or creating it.
   */
  @Override
  public void ensureExist(HierarchyIdentifier hierarchy) {
  }

  /**
   * Does nothing, like the hierarchy overload.
   */
  @Override
  public void ensureExist(LevelIdentifier level) {
  }

  @Override
  public void publish(ICopperAnalysisHierarchy hierarchy) {
    // Every call fails, whatever the hierarchy.
    throw new UserErrorException("Adding new hierarchies is not permitted in Query cubes.");
  }

  @Override
  public void publish(IInternalCopperMeasure measure) {
    // Runs before the try block, so its UserErrorException reaches the caller unwrapped, and a
    // rejected measure never reaches the publisher.
    ensureMeasureDoesNotNeedDataCube(measure);
    try {
      this.measurePublisher.publish(measure);
    } catch (RuntimeException e) {
      // Only failures inside the publisher get wrapped, with the measure name added to the
      // message.
      throw ContextUtils.wrapException(e, "Issue while publishing measure: " + measure.getName());
    }
  }

  private void ensureMeasureDoesNotNeedDataCube(IInternalCopperMeasure measure) {
    // Walks the measure and every measure it depends on, depth first; the first node whose measure
    // needs a data cube stops the walk with an error naming that measure.
    UndirectedTreeUtils.walkDfs(
        new CopperTree(measure), new AUndirectedTreeVisitorWithoutContext<CopperNode>() {
          @Override
          protected boolean visit(CopperNode node) {
            if (node.getMeasure().needsDataCube()) {
              throw new UserErrorException(
                  "The "
                      + QueryCubeContext.this.getMeasureName(node.getMeasure())
                      + " measure cannot be published because it relies on "
                      + "features that only work in Data cubes.");
            }
            // Returning true lets the walk go on to the node's neighbours.
            return true;
          }
        });
  }

  @Override
  public int getType(IMeasureMemberDescription description) {
    // Native measures are always typed long, post-processors take their output type from
    // DataCubeHelper, and any other description kind throws.
    if (description instanceof INativeMeasureDescription) {
      return Types.TYPE_LONG;
    } else if (description instanceof IPostProcessorDescription) {
      final IPostProcessorDescription postProcessorDescription =
          (IPostProcessorDescription) description;
      return DataCubeHelper.getPostProcessorOutputType(postProcessorDescription);
    }
    throw new IllegalArgumentException(
        "Unsupported description type for measure "
            + description.getName()
            + ": "
            + description.getClass().getSimpleName());
  }

  /**
   * Reuses ACubeHelper for the pivot description but overrides level lookup so that it always
   * throws. Any Copper object that asks for level information therefore cannot be published in a
   * query cube.
   */
  private static class QueryCubeHelper extends ACubeHelper {
    public QueryCubeHelper(IActivePivotDescription pivotDescription) {
      super(pivotDescription);
    }

    @Override
    public LevelInformation getLevelInformation(LevelIdentifier level) {
      throw new UserErrorException(
          "A Copper object cannot be published because it relies on features that only work in Data"
              + " cubes.");
    }
  }
}
