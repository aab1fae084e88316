package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.tech.aggregation.api.IAggregation;

/** {@link WindowReducer} used to apply a {@link IAggregation} over a vector of element. */
class ToVectorWindowReducer extends ToObjectWindowReducer {

    /**
     * Constructor.
     *
     * @param aggregation the aggregation used in the reducer
     */
    ToVectorWindowReducer(IAggregation aggregation) {
        super(aggregation);
    }

    @Override
    public boolean isVector() {
        // Values are read as objects like the parent class, and only the vector flag differs.
        return true;
    }
}
