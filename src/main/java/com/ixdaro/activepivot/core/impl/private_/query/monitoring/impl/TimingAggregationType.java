package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

/**
 * Enum representing the different types of aggregation available for the timing of a step of a
 * processing component.
 * 
 */
public enum TimingAggregationType {

    /** Denotes that we are interested in the latest value. */
    LATEST,

    /** Denotes that we are interested in the average value. */
    AVG;

    @Override
    public String toString() {
        // The lower-case labels are used when result titles are built.
        return switch (this) {
            case LATEST -> "latest";
            case AVG -> "avg";
        };
    }
}
