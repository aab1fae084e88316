package com.ixdaro.activepivot.copper.private_.util;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ICubeHelper;

/**
 * Abstract implementation of {@link ICubeHelper}. To be extended by the default implementations of
 * {@link ICubeHelper}.
 */
public abstract class ACubeHelper implements ICubeHelper {

  /**
   * ActivePivot description in which existing measures are looked up.
   */
  protected final IActivePivotDescription pivotDescription;

  /**
   * Constructor.
   * 
   * @param pivotDescription ActivePivot description in which existing measures are looked up
   */
  protected ACubeHelper(final IActivePivotDescription pivotDescription) {
    this.pivotDescription = pivotDescription;
  }

  @Override
  public IMeasureMemberDescription retrieveExistingMeasureByName(final String measureName) {
    // Plain measures are searched first, so a plain measure wins over a join measure of the same
    // name.
    for (final IMeasureMemberDescription measure : this.pivotDescription.getMeasuresDescription()
        .getValues()) {
      if (measure.getName().equals(measureName)) {
        return measure;
      }
    }
    // Join measures live inside aggregation procedures rather than in the measures description, so
    // each procedure is scanned in turn.
    for (final IAnalysisAggregationProcedureDescription procedure : this.pivotDescription
        .getAggregationProcedures()) {
      for (final IJoinMeasureDescription measure : procedure.getJoinMeasures()) {
        if (measure.getName().equals(measureName)) {
          return measure;
        }
      }
    }
    // Null means no measure or join measure has this name; callers must handle it.
    return null;
  }

}
