package com.ixdaro.tech.core.api.property;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * {@link IMappedTuple} are objects that can be expressed with a {@link Map} but, in reality, stored
 * similar to an {@link List}. {@link IMappedTupleFactory} allows fast field access with
 * only one copy of the key and without overhead of hashing.
 */
public interface IMappedTuple extends Map<String, Object>, Serializable {

    /**
     * Returns the object associated with the provided key.
     *
     * @param index a key to an object in the container.
     * @return the object associated to the provided key.
     */
    Object get(int index);

    /**
     * Sets the object associated with the provided key.
     *
     * @param index a key to an object in the container.
     * @param value the value to associate with the key.
     * @return the element that was previously associated with the key.
     */
    Object put(int index, Object value);

    /**
     * If the specified key is not already associated with a value, associates it with the given
     * value. This is equivalent to
     *
     * <pre>
     *   if (!map.containsKey(key))
     *       return map.put(key, value);
     *   else
     *       return map.get(key);</pre>
     *
     * except that the action is performed atomically.
     *
     * @implNote This implementation makes no guarantees about synchronization or atomicity
     *     properties of this method. Any implementation providing atomicity guarantees must
     *     override this method and document its concurrency properties. In particular, all
     *     implementations of subinterface {@link java.util.concurrent.ConcurrentMap} must document
     *     whether the function is applied once if the value is not present.
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @return the previous value associated with the specified key, or <tt>null</tt> if there was
     *     no mapping for the key. (A <tt>null</tt> return can also indicate that the map
     *     previously associated <tt>null</tt> with the key, if the implementation supports
     *     null values.)
     * @throws UnsupportedOperationException if the <tt>put</tt> operation is not supported by this
     *     map
     * @throws ClassCastException if the class of the specified key or value prevents it from being
     *     stored in this map
     * @throws NullPointerException if the specified key or value is null, and this map does not
     *     permit null keys or values
     * @throws IllegalArgumentException if some property of the specified key or value prevents it
     *     from being stored in this map
     */
    @Override
    Object putIfAbsent(String key, Object value);

    /**
     * Returns the number of keys in this container.
     *
     * @return the number of keys in this container.
     */
    int getKeyCount();

    /**
     * Returns the key for the object at the provided index.
     *
     * @param index the position of the object in the container.
     * @return the key for the object at the provided index.
     */
    String getKey(int index);

    /**
     * Returns the position of the provided key into the container.
     *
     * @param key the key whose position will be returned.
     * @return the position of the provided key into the container or -1 if the container does not
     *     have mapping for this key.
     */
    int getKeyPosition(Object key);

    /**
     * Returns the {@link IMappedTupleFactory} that should have been initially used to create this
     * object.
     *
     * @return the {@link IMappedTupleFactory} that was initially used to create this object.
     */
    IMappedTupleFactory getFactory();

    /**
     * Returns the {@link IMappedTupleEnricher} that should have been initially used to enrich this
     * object.
     *
     * <p>This method is more permissive but it should behavior similar to enrichments made with a
     * similar object. That mens that result of enriching this {@link IMappedTuple} with one enricher
     * returned by this method and one returned for a similar enricher should be semantically the
     * same as enriching the other similar {@link IMappedTuple} with the same enrichment.
     *
     * @param enrichmentKeys keys that are to be added to this object if needed.
     * @return the {@link IMappedTupleEnricher} that should have been used to enrich this object.
     */
    IMappedTupleEnricher getEnricher(List<String> enrichmentKeys);

    /**
     * Returns a shallow copy of this {@link IMappedTuple}. This method should be fast. That means,
     * the underlying values should not be copied.
     *
     * @return a shallow copy of this {@link IMappedTuple}.
     */
    IMappedTuple shallowCopy();
}
