/*
 * Evaluates each leaf location by passing its underlying values through a copier that
 * PostProcessorUtils builds for the leaf type, writing the result into the leaf's cell. init must
 * run before any evaluation, because it is what sets the copier.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ADynamicAggregationPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Properties;

public class LeafIdentityPostProcessor extends ADynamicAggregationPostProcessor {

  public static final String TYPE = "CopperII.LeafIdentity";

  /**
   * Null until init runs; evaluateLeaf calls it for every leaf.
   */
  protected SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;

  public LeafIdentityPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // Chosen from getLeafType, so the copier matches the leaf type configured for this
    // post-processor.
    this.mappingFunction =
        PostProcessorUtils.createReaderToCellAggregateCopier(this.getLeafType());
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  protected void evaluateLeaf(
      ILocation leafLocation, IRecordReader underlyingValues, IWritableCell resultCell) {
    // The leaf location is ignored, so the result depends only on the underlying values.
    this.mappingFunction.accept(underlyingValues, resultCell);
  }
}
