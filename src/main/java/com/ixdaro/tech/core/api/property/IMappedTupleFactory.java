package com.ixdaro.tech.core.api.property;

import java.io.Serializable;
import java.util.List;

/**
 * {@link IMappedTupleFactory} is an immutable value container. Its purpose is to store infos that
 * should not be duplicated each time the container is used. On the other hand it is not expected
 * that one object should create its {@link IMappedTupleFactory} for each container. The best
 * practice is to create one factory used everywhere in the application.
 *
 * @see IMappedTuple#getFactory()
 */
public interface IMappedTupleFactory extends Serializable {
    /**
     * Returns the number of indexed keys in this factory.
     *
     * @return the number of indexed keys in this factory.
     */
    int getKeyCount();

    /**
     * Returns the position of the provided key in the containers built with this factory.
     *
     * @param key the key whose position will be returned.
     * @return the position of the provided key in the containers built with this factory, or -1 if
     *     the factory does not index this key.
     */
    int getKeyPosition(Object key);

    /**
     * Returns the key that is indexed at the provided position.
     *
     * @param index the position for which the key will be returned.
     * @return the key that is indexed at the provided position.
     */
    String getKey(int index);

    /**
     * Returns true if this factory indexes the provided key, false otherwise.
     *
     * @param key to be checked.
     * @return true if this factory indexes the provided key, false otherwise.
     */
    boolean containsKey(Object key);

    /**
     * Creates an empty tuple with this factory.
     *
     * @return an empty tuple.
     */
    IMappedTuple create();

    /**
     * Creates a tuple which content will be filled with the provided values following the factory
     * indexing. The number of provided values MUST correspond to the number of indexed keys.
     *
     * @param values the values to introduce in the tuple.
     * @return the new tuple.
     * @throws IndexOutOfBoundsException if the number of provided values is different that the
     *     number of indexed keys.
     */
    IMappedTuple create(Object... values);

    /**
     * Creates a tuple which content will be filled with the provided values following the factory
     * indexing. The number of provided values MUST correspond to the number of indexed keys.
     *
     * @param values the values to introduce in the tuple.
     * @return the new tuple.
     * @throws IndexOutOfBoundsException if the number of provided values is different that the
     *     number of indexed keys.
     */
    IMappedTuple create(List<?> values);

    /**
     * Returns a specialized {@link IMappedTupleEnricher} able to add the provided keys to this
     * factory's {@link IMappedTuple}. The {@link IMappedTupleEnricher} will have to be called with
     * {@link IMappedTuple} built with this factory.
     *
     * @param additionalKeys Keys required to perform the enrichment.
     * @return An enricher for the provided keys.
     */
    IMappedTupleEnricher getEnricher(List<String> additionalKeys);
}
