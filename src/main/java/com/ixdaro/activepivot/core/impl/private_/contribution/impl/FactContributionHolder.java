/*
 * Holds one partition's fact contribution as encoded point coordinates plus a measure table, and
 * decodes a coordinate on demand through the mapping's dictionaries.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.contribution.IFactContributionHolder;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;

public class FactContributionHolder implements IFactContributionHolder {

    protected final IHierarchicalMapping mapping;
    protected final IPointList points;
    protected final IColumnarTable measures;
    protected final int partitionId;

    public FactContributionHolder(
    		int partitionId, IPointList points, IColumnarTable measures, IHierarchicalMapping mapping) {
        super();
        this.partitionId = partitionId;
        this.points = points;
        this.measures = measures;
        this.mapping = mapping;
    }

    @Override
    public int getPartitionId() {
        return this.partitionId;
    }

    public Object getCoordinate(final int contributionId, final int coordinateIndex) {
        // Coordinate indices in the point list must line up with the mapping's dictionary array:
        // the stored int key is decoded by the dictionary at the same index.
        IDictionary<?> dic = this.mapping.getDictionaries()[coordinateIndex];
        final int key = this.points.readCoordinate(contributionId, coordinateIndex);
        return dic.read(key);
    }


    @Override
    public IColumnarTable getValues() {
        return this.measures;
    }

    @Override
    public int size() {
        // The contribution count is the point count; the measure table's row count is not
        // consulted.
        return this.points.size();
    }

    @Override
    public IPointList getPoints() {
        return this.points;
    }

}
