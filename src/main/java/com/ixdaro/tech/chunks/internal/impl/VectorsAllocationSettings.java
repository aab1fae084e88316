/*
 * Describes a vector allocation setup (an optional swap directory, a block size and a scalar
 * component type) and gives each distinct combination a small integer id. The id comes from a
 * process-wide map keyed by the settings themselves, so two instances that are equal under equals
 * and hashCode share one id, while a new combination takes the next counter value. Every static
 * factory passes a null swap directory and picks the component type either directly or by
 * converting an array content type.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.ToString;

@ToString(of = { "id" })
public class VectorsAllocationSettings implements IAllocationSettings {

    // Keyed on equals and hashCode, which cover component type, swap directory and block size but
    // not id, so an instance can serve as its own key before its id is assigned.
    private static final Map<VectorsAllocationSettings, Integer> IDS =
            new ConcurrentHashMap<>();

    // Starts at zero and advances only when a combination is first registered, so the first
    // distinct settings get id 0 and the next get 1.
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(0);

    protected final String swapDir;
    protected final int vectorBlockSize;
    protected final int componentType;
    protected final int id;

    public VectorsAllocationSettings(final String swapDir, final int vectorBlockSize, final int componentType) {
        // The component type must be a scalar element type; an array type is rejected, with its
        // Types.toString form as the message.
        if (Types.isArray(componentType)) {
            throw new IllegalArgumentException(Types.toString(componentType));
        }
        this.swapDir = swapDir;
        this.vectorBlockSize = vectorBlockSize;
        this.componentType = componentType;
        // All three compared fields are assigned above, so the hash this key is stored under is
        // already final when it is registered.
        this.id = computeId(this);
    }

    private static int computeId(VectorsAllocationSettings settings) {
        // The plain get is a fast path for known settings. computeIfAbsent runs its function at
        // most once per absent key, so threads racing on equal settings still get the same id and
        // the counter advances once.
        final Integer savedId = IDS.get(settings);
        if (savedId != null) return savedId;
        return IDS.computeIfAbsent(settings, unused -> ID_COUNTER.getAndIncrement());
    }

    @Override
    public String getSwapDirectory() {
        return this.swapDir;
    }

    @Override
    public int getVectorBlockSize() {
        return this.vectorBlockSize;
    }

    @Override
    public int getComponentType() {
        return this.componentType;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.componentType;
        result = prime * result + (this.swapDir == null ? 0 : this.swapDir.hashCode());
        result = prime * result + this.vectorBlockSize;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        final VectorsAllocationSettings other = (VectorsAllocationSettings) obj;
        if (this.componentType != other.componentType)
            return false;
        if (this.swapDir == null) {
            if (other.swapDir != null)
                return false;
        } else if (!this.swapDir.equals(other.swapDir))
            return false;
        if (this.vectorBlockSize != other.vectorBlockSize)
            return false;
        return true;
    }

    // Maps an array content type to the element type stored in each vector, for example
    // DOUBLE_ARRAY to Types.TYPE_DOUBLE; any other content type throws IllegalArgumentException.
    public static int convertType(ContentType type) {
        int i;
        switch (type) {
            case BOOLEAN_ARRAY:
                i = Types.TYPE_BOOLEAN;
                break;
            case INTEGER_ARRAY:
                i = Types.TYPE_INT;
                break;
            case LONG_ARRAY:
                i = Types.TYPE_LONG;
                break;
            case FLOAT_ARRAY:
                i = Types.TYPE_FLOAT;
                break;
            case DOUBLE_ARRAY:
                i = Types.TYPE_DOUBLE;
                break;
            case STRING_ARRAY:
                i = Types.TYPE_STRING;
                break;
            case OBJECT_ARRAY:
                i = Types.TYPE_OBJECT;
                break;
            default:
                throw new IllegalArgumentException("Not an array type: " + type.name());
        }
        return i;
    }

    public static IAllocationSettings create(final int vectorBlockSize, ContentType type) {
        return new VectorsAllocationSettings(null, vectorBlockSize, convertType(type));
    }

    public static IAllocationSettings createDouble(final int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_DOUBLE);
    }

    public static IAllocationSettings createFloat(final int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_FLOAT);
    }

    public static IAllocationSettings createLong(final int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_LONG);
    }

    public static IAllocationSettings createInt(final int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_INT);
    }

    public static IAllocationSettings createObject() {
        // Object vectors get a block size of -1 rather than one supplied by the caller.
        return new VectorsAllocationSettings(null, -1, Types.TYPE_OBJECT);
    }
}
