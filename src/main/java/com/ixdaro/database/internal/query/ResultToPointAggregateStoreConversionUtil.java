package com.ixdaro.database.internal.query;

import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

public class ResultToPointAggregateStoreConversionUtil {

	private ResultToPointAggregateStoreConversionUtil() {
		super();
	}

	/**
	 * Creates a new aggregate query result using the provided result model to setup its internal
	 * state.
	 *
	 * @param resultModel The result model of the aggregate query.
	 * @param pageSize The size of the created point aggregate store.
	 * @param trackerSupplier The supplier of the result tracker to use.
	 * @return The aggregate query result.
	 */
	public static AggregateQueryResult createNewAggregateQueryResult(
			IResultModel<? extends IResolvedSelectionField, ? extends IResolvedAggregatedElement> resultModel,
			final int pageSize,
			Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
		// The order of aggregated elements is kept, and the same list is passed both to the
		// aggregate store and to the result, so their columns stay aligned.
		final List<? extends IAggregatedElement> aggregatedElements =
				resultModel.getAggregatedElements().stream()
						.map(IResolvedAggregatedElement::getAggregatedElement)
						.toList();
		final IAggregateStore aggregateStore =
				new AggregateStore(aggregatedElements, pageSize, true, Vectors.DEFAULT_BLOCK_SIZE);

		final var selectionFields = resultModel.getSelectionFields();
		final var selectionSize = selectionFields.size();
		// Each point is a fixed-length int array with one entry per selection field.
		IFixedLengthIntegerArrayDictionary pointList =
				new IntegerArrayDictionaryWithHash(selectionSize);
		// toUnmodifiableMap throws if two selection fields share an alias, so aliases must be
		// unique.
		final Map<String, IDictionary<Object>> dictionaries =
				selectionFieldsToDictionaries(selectionFields);
		final ICoordinatesFormat coordinatesFormat = selectionFieldsToCoordinatesFormat(selectionFields);
		return new AggregateQueryResult(
				new PointAggregateStore(pointList, aggregateStore, trackerSupplier.get()),
				aggregatedElements,
				dictionaries,
				coordinatesFormat);
	}

	/**
	 * Maps each selection field alias to the dictionary of that field.
	 *
	 * @param selectionFields selection fields from resolved selection fields (fields included in
	 *     aggregate query result)
	 * @return map of selection field to implementation of dictionary
	 */
	private static Map<String, IDictionary<Object>> selectionFieldsToDictionaries(
			List<? extends IResolvedSelectionField> selectionFields) {
		return selectionFields.stream()
				.collect(
						Collectors.toUnmodifiableMap(
								IResolvedSelectionField::getFieldAlias,
								IResolvedSelectionField::getDictionary));
	}

	/**
	 * Create {@link ICoordinatesFormat} from a list of {@link IResolvedSelectionField}.
	 *
	 * @param selectionFields fields to retrieve coordinates from
	 * @return coordinates format of selection fields
	 */
	private static ICoordinatesFormat selectionFieldsToCoordinatesFormat(
			List<? extends IResolvedSelectionField> selectionFields) {

		// Names and types come from the same list in the same order, so position i describes the
		// same field in both.
		return new CoordinatesFormat(
				selectionFields.stream().map(IResolvedSelectionField::getFieldAlias).toList(),
				selectionFields.stream().map(IResolvedSelectionField::getType).toList());
	}

	/** Reader on a int array. Only methods necessary are {@link #isNull} and {@link #readInt}. */
	@SuppressFBWarnings(
			value = "EI_EXPOSE_REP2",
			justification = "Array is exposed on purpose.")
	@RequiredArgsConstructor
	public static class IntArrayReader implements IPositionalReader {

		/** Values. */
		private final int[] values;

		@Override
		public boolean isNull(int position) {
			// The backing int array holds no nulls, so every position reads as non-null.
			return false;
		}

		@Override
		public int readInt(int position) {
			return values[position];
		}

		@Override
		public Object read(int position) {
			// Boxes the int; callers on hot paths should use readInt.
			return readInt(position);
		}
	}
}
