/*
 * Holds a single transformed value for an aggregation binding. setTransformedValue runs the
 * transform procedure for one position into a cell typed from the procedure's transformed type,
 * and the read methods return that cell's content. Reads are accepted only for the position most
 * recently passed to setTransformedValue, so every position must be set before it is read.
 */
package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.internal.cell.impl.BooleanCell;
import com.ixdaro.tech.core.internal.cell.impl.DoubleCell;
import com.ixdaro.tech.core.internal.cell.impl.FloatCell;
import com.ixdaro.tech.core.internal.cell.impl.IntegerCell;
import com.ixdaro.tech.core.internal.cell.impl.LongCell;
import com.ixdaro.tech.core.internal.cell.impl.ObjectCell;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Transformers which stores a buffer of transformed values.
 *
 */
public class TransformedReader implements ITransformedReader {

	/** Transform procedure */
	protected final ITransformProcedure transformProcedure;

	/** Buffered transformed value */
	protected final IWritableCell valueBuffer;

	/** Position of the written value */
	protected int position;

	/**
	 * Constructor.
	 *
	 * @param transformProcedure Transform procedure
	 */
	public TransformedReader(ITransformProcedure transformProcedure) {
		// The buffer cell type follows the procedure's transformed type. The default label falls
		// through to the OBJECT case, so any type other than the five primitive kinds is buffered
		// in an ObjectCell.
		super();
		this.transformProcedure = transformProcedure;
		ContentType type = ContentType.fromType(transformProcedure.getTransformedType());
		switch (type) {
		case INTEGER:
			valueBuffer = IntegerCell.empty();
			break;
		case LONG:
			valueBuffer = LongCell.empty();
			break;
		case FLOAT:
			valueBuffer = FloatCell.empty();
			break;
		case DOUBLE:
			valueBuffer = DoubleCell.empty();
			break;
		case BOOLEAN:
			valueBuffer = BooleanCell.empty();
			break;
		default:
		case OBJECT:
			valueBuffer = ObjectCell.empty();
			break;
		}
	}

	@Override
	public boolean setTransformedValue(int position, IPointLocationReader pointLocation, IRecordReader underlyingRecord) {
		this.position = position;
		// Clearing the cell first means a procedure that writes nothing leaves null rather than
		// the previous position's value. The procedure's boolean result is returned to tell the
		// caller whether the value is usable.
		valueBuffer.writeNull();
		return transformProcedure.transform(pointLocation, position, underlyingRecord, valueBuffer);
	}

	@Override
	public boolean isNull(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.isNull();
	}

	@Override
	public Object read(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.read();
	}

	@Override
	public boolean readBoolean(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.readBoolean();
	}

	@Override
	public int readInt(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.readInt();
	}

	@Override
	public long readLong(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.readLong();
	}

	@Override
	public double readDouble(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.readDouble();
	}

	@Override
	public float readFloat(int position) {
		checkCorrectPositionForRead(position);
		return valueBuffer.readFloat();
	}

	/**
	 * Checks the position of a read and validates it.
	 *
	 * @param position the position input by the current aggregation function binding
	 * @throws IllegalArgumentException this reader stores a value for position {@link #position} and the given position is different
	 */
	protected void checkCorrectPositionForRead(int position) {
		// After setTransformedValue(5, ...), readDouble(5) returns the buffered value, while
		// readDouble(6) throws because only one position is held at a time.
		if (position != this.position) {
			throw new IllegalArgumentException("This reader only contains a value for the last transformed position, which is " + this.position);
		}
	}

}
