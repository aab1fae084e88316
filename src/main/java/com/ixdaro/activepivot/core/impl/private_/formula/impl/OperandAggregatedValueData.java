package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;

import java.util.Collections;
import java.util.List;

/**
 * {@link IOperandData} which returns a singleton list with the value of the passed measure at
 * <code>location</code>.
 */
public class OperandAggregatedValueData implements IOperandData {

    /**
     * The retrieval results to read the measure value from.
     */
    protected final IAggregatesRetrievalResult results;

    /**
     * The id of the measure, or -1 if there are no results.
     */
    protected final int measureId;

    /**
     * Constructor.
     *
     * @param results
     *            The retrieval results to read from.
     * @param measureName
     *            The name of the measure.
     */
    public OperandAggregatedValueData(final IAggregatesRetrievalResult results, final String measureName) {
        // A null results is kept as is; getValues checks it before any read, so measureId is never
        // used while it is -1.
        this.results = results;
        if (results == null) {
            this.measureId = -1;
        } else {
            this.measureId = results.getMeasureId(measureName);
        }
    }

    @Override
    public List<Object> getValues(final ILocation location) {

        // Both null and empty results give a one-element list holding null, never an empty list,
        // so callers always see exactly one value.
        if ((results == null) || results.isEmpty()) {
            return Collections.singletonList(null);
        } else {
            // The row comes from the location; the value read is whatever the results hold for
            // that row and the measure resolved at construction.
            final int rowId = this.results.getRow(location);
            return Collections.singletonList(this.results.read(rowId, this.measureId));
        }
    }

}
