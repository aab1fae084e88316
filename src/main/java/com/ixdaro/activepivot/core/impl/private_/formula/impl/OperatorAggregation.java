/*
 * AGGREGATION formula operator: folds a list of values into one using a named aggregation
 * function. Operand 0 is the function key, operand 1 the starting value, and each later operand is
 * aggregated into it. The operands are exposed as a positional source, bound to a one-row
 * ChunkedColumn through the function's IAggregation, and the result is read from row 0.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.AVirtualArray;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.column.impl.ChunkedColumn;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Aggregation operator.
 * 
 * Takes the following arguments :
 * <ul>
 * <li>The aggregation function to apply
 * <li>The starting operand
 * <li>All the remaining operands to aggregate
 * </ul>
 *
 */
public class OperatorAggregation extends AOperator {

	/**
	 * Chunk size given to the result column, although only row 0 is ever written.
	 */
	protected static final int DEFAULT_AGG_SIZE = 64;

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		// Without at least a key and a starting value there is nothing to aggregate, and NULL is
		// returned.
		if(operands.size() < 2 ) {
			return NULL;
		}
		final Object mainAggregate = operands.get(1);
		
		if(mainAggregate == null) {
			return NULL;
		}
		// The first operand must be a String key resolvable by
		// IGenericAggregationFunction.getFunction, and the function must be an
		// IAggregationFunction, or the casts fail.
		final IAggregationFunction aggFun = (IAggregationFunction) IGenericAggregationFunction.getFunction((String) operands.get(0));
		
		// The aggregation is built over a single source field of object type, named "test".
		final IAggregation aggregation = aggFun.createAggregation(Collections.<String>singletonList("test"), new int[]{Types.TYPE_OBJECT});
		final ChunkedColumn<?> col = new ChunkedColumn<>(aggregation.getAggregatedDataType(), DEFAULT_AGG_SIZE, true, null);
		// The virtual array maps source row i to operand i, so the key at index 0 is never read as
		// a value; only indexes 1 and up are.
		final IPositionalReader operandsReadingArray = new AVirtualArray<Object>(){
			
			@Override
			public Object read(int row) {
				return operands.get(row);
			}
		};
		
		col.ensureCapacity(1);
		
		// Binding links the operand source to the column, so copy and aggregate work by row index:
		// source index first, destination row second.
		final IAggregationBinding binding = aggregation.bindSource(operandsReadingArray, col);
		
		//First we copy the first aggregate in 0
		binding.copy(1, 0);
		
		//We iterate on other ops
		for(int i = 2; i < operands.size(); i++) {
			if(operands.get(i) != null) {
				// Null operands are skipped; for operands [key, a, b, null, c], row 0 starts as a
				// and then folds in b and c.
				binding.aggregate(i, 0);
			}
		}
		
		return Collections.singletonList(col.read(0));
	}

	@Override
	public int getNbOfOperands() {
		return -1;
	}

	@Override
	public String description() {
		return "Aggregation operator which needs: an aggregation function key and, a list of value to aggregate";
	}

	@Override
	public String key() {
		return "AGGREGATION";
	}

}
