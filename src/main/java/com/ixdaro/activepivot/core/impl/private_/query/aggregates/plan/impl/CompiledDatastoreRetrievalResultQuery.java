/*
 * Answers parameterized lookups over a point aggregate store result. The object overload turns
 * each parameter into a dictionary position, and the int overload walks the matching rows through
 * a sub-point index picked by the parameter field indices. For each row it copies the
 * returned-field coordinates into a buffer and hands them to the caller's procedure. The position
 * and coordinate buffers are fields, so every call on one instance shares them.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubPointIntegerArrayIndex;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Implementation of {@link IDatabaseRetrievalResult.ICompiledQuery}. */
public class CompiledDatastoreRetrievalResultQuery implements IDatabaseRetrievalResult.ICompiledQuery {

	protected final IDatabaseRetrievalResult result;
	protected final IFixedLengthIntegerArrayDictionary pointsResult;

	protected final int[] parameterIndices;
	protected final IDictionary<Object>[] parameterDictionaries;

	protected final int[] returnedFieldIdxs;
	protected final IDictionary<Object>[] returnedFieldDictionaries;

	/** Reused by forEach(Object[], ICompiledQueryProcedure). */
	protected final int[] parameterValues;

	/** Reused for each call to accept(IDatabaseRetrievalResult, int, int[]). */
	protected final int[] returnedFieldValuesDic;

	protected final ISubPointIntegerArrayIndex index;

	public CompiledDatastoreRetrievalResultQuery(IDatabaseRetrievalResult result,
			IPointAggregateStore internalResult,
			int[] parameterIndices,
			IDictionary<Object>[] parameterDictionaries,
			int[] returnedFieldIdxs,
			IDictionary<Object>[] returnedFieldDictionaries,
			Map<List<Integer>, ISubPointIntegerArrayIndex> indexCache) {
		super();
		this.result = result;
		this.pointsResult = internalResult.getPoints();

		this.parameterIndices = parameterIndices;

		this.parameterDictionaries = parameterDictionaries;

		// One slot per parameter field, refilled by each call to the object overload of forEach.
		this.parameterValues = new int[this.parameterIndices.length];

		this.returnedFieldIdxs = returnedFieldIdxs;
		this.returnedFieldDictionaries = returnedFieldDictionaries;
		this.returnedFieldValuesDic = new int[this.returnedFieldIdxs.length];
		// The index cache is keyed by the boxed parameter indices, so indices {2, 5} look up the
		// list [2, 5]; a missing entry leaves index null.
		final List<Integer> paramList = Arrays.stream(parameterIndices).boxed().collect(Collectors.toList());
		this.index = indexCache.get(paramList);
	}

	@Override
	public IDatabaseRetrievalResult getFullResult() {
		return this.result;
	}

	@Override
	public void forEach(Object[] parameters, IDatabaseRetrievalResult.ICompiledQueryProcedure procedure) {

		for (int i = 0; i < parameters.length; i++) {
			this.parameterValues[i] = this.parameterDictionaries[i].getPosition(parameters[i]);

			// A negative position means the value is absent from the dictionary, so no point can
			// match and the procedure is never called.
			if (this.parameterValues[i] < 0) {
				// Not in dictionary = no matching point
				return;
			}
		}

		forEach(this.parameterValues, procedure);
	}

	@Override
	public void forEach(int[] parameters, IDatabaseRetrievalResult.ICompiledQueryProcedure procedure) {
		// Each matching row overwrites returnedFieldValuesDic before accept runs, so a procedure
		// reading that array sees only the current row's values.
		this.index.forEachMatchingPoints(
				parameters,
				(row) -> {
					// dictionarize to ids and call procedure action
					this.pointsResult.transferCoordinates(
							row,
							this.returnedFieldIdxs,
							this.returnedFieldValuesDic);

					return procedure.accept(
							this.result,
							row,
							this.returnedFieldValuesDic);
				});
	}
}
