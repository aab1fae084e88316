package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;
import java.util.Properties;

/**
 * Evaluator that maps consecutive computations of the underlying measure(s) to the cell.
 */
public class UnderlyingMeasureEvaluator implements IEvaluator {

	/** Plugin key for this class. */
	public static final String PLUGIN_KEY = "UNDERLYING";

	/** The datatype of the elements reported by the properties. */
	protected int outputType = Types.TYPE_OBJECT;

	/** Funtion applying the underlying measure(s) onto the cell. */
	protected SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * Initializes the evaluator.
	 * Requires outputType to be defined.
	 *
	 * @param properties properties of the evaluator.
	 *
	 * @throws PostProcessorInitializationException if the outputType is not defined.
	 */
	@Override
	public void init(Properties properties) throws PostProcessorInitializationException {
		// Retrieve the output type
		initializeUnderlyingOutputType(properties);

		// The copier depends on outputType, so it has to be built after
		// initializeUnderlyingOutputType.
		this.mappingFunction = initializeMappingFunction();
	}

	/**
	 * Retrieves the {@link Types type} used to read the data from the underlying measures raw data.
	 *
	 * @param properties properties of the post-processor.
	 *
	 * @throws PostProcessorInitializationException if the {@code outputType} property is not defined
	 */
	protected void initializeUnderlyingOutputType(Properties properties) throws PostProcessorInitializationException {
		final String outputTypeProperty = properties.getProperty("outputType");
		// A missing outputType fails right away, so the "Object" fallback passed to
		// requireNonNullElse below is never used.
		if (null == outputTypeProperty) {
			throw new PostProcessorInitializationException(
					"Cannot initialize the evaluator " + getClass().getSimpleName()
							+ " without the property " + "outputType"
							+ " being defined."
			);
		}
		// checkAndGetType parses the literal type name, which must be one it recognises.
		final ILiteralType outputLiteralType = LiteralType.checkAndGetType(
				Objects.requireNonNullElse(outputTypeProperty, "Object"));

		// The packed type keeps the content type plus the array and primitive flags of the
		// declared literal type; the three fixed booleans are the same for every evaluator.
		this.outputType = Types.createType(outputLiteralType.getContentType(),
				false,
				true,
				true,
				outputLiteralType.isArray(),
				outputLiteralType.isPrimitive());
	}

	/**
	 * Creates the function used to copy aggregated value in the output {@link IWritableCell cell}.
	 *
	 * @return the function used to copy aggregated value in the output {@link IWritableCell cell}.
	 */
	protected SerializableBiConsumer<IArrayReader, IWritableCell> initializeMappingFunction() {
		return PostProcessorUtils.createReaderToCellAggregateCopier(this.outputType);
	}


	@Override
	public void evaluate(
			ILocation location,
			IRecordReader aggregatedMeasures,
			IWritableCell resultCell) {

		// The cell gets exactly what the copier reads from the aggregated record, with no
		// conversion beyond the configured output type.
		this.mappingFunction.accept(aggregatedMeasures, resultCell);
	}

}
