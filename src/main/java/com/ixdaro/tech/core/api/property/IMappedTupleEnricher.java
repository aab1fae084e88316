package com.ixdaro.tech.core.api.property;

import java.io.Serializable;
import java.util.List;

/**
 * {@link IMappedTupleEnricher} is an {@link IMappedTuple} specialized factory. This interface is
 * used to implement per instance specific creation mechanisms. It is similar to a composed
 * {@link IMappedTupleFactory} for input {@link IMappedTuple} classes.
 */
public interface IMappedTupleEnricher extends Serializable {

    /** @return the keys that the input {@link IMappedTuple} won't have in common with this enricher. */
    List<String> getEnrichmentKeys();

    /**
     * Adds this enricher's values to the provided input and returns the enriched tuple.
     *
     * @param input the tuple on which this enricher's values are added. The created {@link
     *     IMappedTuple} may be the provided <var>input</var> itself.
     * @param additionalValues the values to add to the provided tuple.
     * @return the enriched tuple. The created {@link IMappedTuple} may be the provided
     *     <var>input</var> itself.
     */
    IMappedTuple enrich(IMappedTuple input, Object... additionalValues);

    /**
     * Adds this enricher's values to the provided tuple and returns the enriched tuple.
     *
     * @param input the tuple on which this enricher's values are added. The created {@link
     *     IMappedTuple} may be the provided <var>input</var> itself.
     * @param additionalValues the values to add to the provided tuple.
     * @return the enriched tuple. The created {@link IMappedTuple} may be the provided
     *     <var>input</var> itself.
     */
    IMappedTuple enrich(IMappedTuple input, List<?> additionalValues);

    /**
     * Initialise this enricher with the provided sample tuple. Try to determine what will have to be
     * added or removed from the sample with the provided factory rules. Allows this enricher to have
     * its initial state in order to perform minimal work when mapping inputs.
     *
     * @param sampleTuple the tuple for which this enricher has been created.
     * @return a tuple adapted from the provided one according to the initialization.
     */
    IMappedTuple prepare(IMappedTuple sampleTuple);
}
