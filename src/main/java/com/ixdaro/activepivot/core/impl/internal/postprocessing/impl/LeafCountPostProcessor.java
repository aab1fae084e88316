package com.ixdaro.activepivot.core.impl.internal.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABaseDynamicAggregationPostProcessor;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;
import java.util.Properties;

/**
 * Post processor that counts the number of leaves of a location along the leaf levels. The
 * aggregation function must be SUM.
 */
public class LeafCountPostProcessor extends ABaseDynamicAggregationPostProcessor {

  public static final String PLUGIN_KEY = "LEAF_COUNT";

  public static final String SKIP_DATAMEMBERS_PROPERTY = "skipDataMembers";

  /** Whether we should remove all data members from the count. */
  protected boolean skipDataMembers;

  /** Array of associated hierarchy index to the leaf in a location. */
  protected int[] hierarchyIndexes;

  /** Array of level ordinals (depth) of a leaf in a location. */
  protected int[] levelOrdinals;

  public LeafCountPostProcessor(String name,
      IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // Both types are forced to long before the parent init, because the transform writes longs of
    // 0 or 1.
    properties.setProperty("outputType", "long");
    properties.setProperty("leafType", "long");

    super.init(properties);

    // Only SUM is accepted, because summing the 0 or 1 leaf values gives the number of leaves.
    if (!this.getAggregationFunction().key().equals("SUM")){
      throw new PostProcessorInitializationException("The aggregation function must be SUM");
    }

    this.skipDataMembers =
        Boolean.parseBoolean(properties.getProperty(SKIP_DATAMEMBERS_PROPERTY, "false"));

    // Both arrays are parallel to the leaf levels, so entry i of each describes the same leaf
    // level.
    this.hierarchyIndexes = new int[this.getLeafLevelsInfo().size()];
    this.levelOrdinals = new int[this.getLeafLevelsInfo().size()];
    int i = 0;
    for (final ILevelInfo leafLevel : this.getLeafLevelsInfo()) {
      // The minus one converts the 1-based hierarchy ordinal into the 0-based index used by
      // locations.
      this.hierarchyIndexes[i] = leafLevel.getHierarchyInfo().getOrdinal() - 1;
      this.levelOrdinals[i] = leafLevel.getOrdinal();
      i++;
    }
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  protected ITransformProcedure createLeafEvaluationProcedure(
      IIterableAggregatesRetrievalResult result,
      int[] measureIds) {
    return new TransformProcedure();
  }

  /** Transform procedure that emits 1 for leaf locations and 0 otherwise. */
  protected class TransformProcedure implements ITransformProcedure {

    /**
     * {@inheritDoc}
     *
     * @see ITransformProcedure#getTransformedType()
     */
    @Override
    public int getTransformedType() {
      return Types.TYPE_LONG;
    }

    /**
     * Implementation of the abstract transformation method from the {@link ITransformProcedure}.
     *
     * @param pointReader point location reader of the point to transform
     * @param rowId id of the point to transform
     * @param underlyingValues measure values
     * @param resultCell result writer
     *
     * @see ITransformProcedure#doTransform(IPointLocationReader, int, IRecordReader, IWritableCell)
     */
    @Override
    public void doTransform(final IPointLocationReader pointReader,
        final int rowId,
        final IRecordReader underlyingValues,
        final IWritableCell resultCell) {
      // Copying the fields into locals avoids repeated outer-instance field reads in this
      // per-point loop.
      final int[] localHierarchyIndexes = LeafCountPostProcessor.this.hierarchyIndexes;
      final int[] localLevelOrdinals = LeafCountPostProcessor.this.levelOrdinals;

      final int numHier = localHierarchyIndexes.length;
      for (int i = 0; i < numHier; i++) {
        final int hi = localHierarchyIndexes[i];
        final int lo = localLevelOrdinals[i];
        // This is the deepest level index the point reaches on the hierarchy, counted from 0.
        final int ld = pointReader.getLevelDepth(hi) - 1;
        // When skipping is enabled, a point whose member is the data member counts as 0 for every
        // leaf level.
        if (LeafCountPostProcessor.this.skipDataMembers &&
            Objects.equals("_DATAMEMBER_", pointReader.getCoordinate(hi, ld))) {
          resultCell.writeLong(0);
          return;
        }
        // A point deeper than the leaf level is not a leaf, so it contributes 0. With leaf ordinal
        // 2, depth index 3 gives 0 and 2 gives 1.
        if (ld > lo) {
          resultCell.writeLong(0);
          return;
        }
      }

      // Reached only when no leaf level excluded the point. With no leaf levels configured, every
      // point counts 1.
      resultCell.writeLong(1);
    }
  }
}
