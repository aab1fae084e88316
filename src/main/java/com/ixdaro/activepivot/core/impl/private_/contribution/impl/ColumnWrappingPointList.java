/*
 * Presents a set of integer columns as a point list: column c holds coordinate c of every point,
 * so point p is the row made by reading position p from each column. Reads and comparisons go
 * straight to the columns without copying. The size passed in, not the column length, sets how
 * many points the list reports. Building a point as a new array or point object is refused, so
 * callers read coordinates into arrays they own.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

/**
 * Wraps raw columns as an {@link IPointList}. The columns can have sizes higher than the number of
 * points stored in this point list.
 * <em>Undefined results will be returned when trying to use the rows beyond the number of facts.</em>
 */
public class ColumnWrappingPointList implements IPointList {

    private static final long serialVersionUID = 1L;

    /**
     * One column per coordinate; each column is read with readInt at the point position.
     */
    protected final IArray[] columns;
    /**
     * Returned by size(); no method here checks a position against it.
     */
    protected final int size;

    public ColumnWrappingPointList(IArray[] columns, int size) {
        this.columns = columns;
        this.size = size;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public int getColumnCount() {
        return this.columns.length;
    }

    @Override
    public int readLength(int pointPosition) {
        // Every point has the same length, the column count, whatever the position.
        return this.columns.length;
    }

    @Override
    public int readCoordinate(int pointPosition, int coordinateIndex) {
        return this.columns[coordinateIndex].readInt(pointPosition);
    }

    @Override
    public void transferCoordinates(int pointPosition, int[] coordinates) {
        IArray[] columnsSnapshot = this.columns;
        final int numColumns = columnsSnapshot.length;
        assert coordinates != null && coordinates.length == numColumns;
        for (int c = 0; c < numColumns; ++c) {
            // Fills the whole target array in coordinate order; the assert, checked only when
            // assertions are enabled, requires the array length to equal the column count.
            coordinates[c] = columnsSnapshot[c].readInt(pointPosition);
        }
    }

    @Override
    public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
        IArray[] columnsSnapshot = this.columns;
        // Only the filtered coordinate indices are read; the target array holds one slot per
        // filter entry.
        final int numFilters = filter.length;
        assert coordinates != null && coordinates.length == numFilters;
        for (int f = 0; f < numFilters; ++f) {
            // Example: with filter {2, 0}, slot 0 receives coordinate 2 of the point and slot 1
            // receives coordinate 0.
            final int c = filter[f];
            // The target slot is the filter position, so the array is sized to the filter.
            coordinates[f] = columnsSnapshot[c].readInt(pointPosition);
        }
    }

    @Override
    public int readHashCode(int pointPosition) {
        // The hash is computed by PointHashing from this list and the position.
        return PointHashing.hashCode(this, pointPosition);
    }

    @Override
    public boolean equals(int position, int[] coordinates) {
        IArray[] columnsSnapshot = this.columns;
        final int numColumns = columnsSnapshot.length;
        assert coordinates != null && coordinates.length == numColumns;
        for (int c = 0; c < numColumns; ++c) {
            // Stops at the first coordinate that differs from the given array.
            if (coordinates[c] != columnsSnapshot[c].readInt(position)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(int position, int[] filter, int[] coordinates) {
        IArray[] columnsSnapshot = this.columns;
        final int numFilters = filter.length;
        assert coordinates != null && coordinates.length == numFilters;
        for (int f = 0; f < numFilters; ++f) {
            final int c = filter[f];
            // As in the filtered transfer, coordinates is indexed by filter slot, while the column
            // read is the filtered coordinate.
            if (coordinates[f] != columnsSnapshot[c].readInt(position)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(int position1, int position2, int coordinate) {
        IArray column = this.columns[coordinate];
        return column.readInt(position1) == column.readInt(position2);
    }

    @Override
    public boolean equals(int position1, int position2, int[] filter) {
        IArray[] columnsSnapshot = this.columns;
        final int numFilters = filter.length;
        for (int f = 0; f < numFilters; ++f) {
            IArray column = columnsSnapshot[filter[f]];
            // Compares two stored points on the filtered coordinates only, with no caller array
            // involved.
            if (column.readInt(position1) != column.readInt(position2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int[] readCoordinates(int pointPosition) {
        // Both whole-point readers throw; read through transferCoordinates with a caller-supplied
        // array instead.
        throw new UnsupportedOperationException("Inefficient");
    }

    @Override
    public IPoint readPoint(int pointPosition) {
        throw new UnsupportedOperationException("Inefficient");
    }
}
