package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.function.SerializableConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Properties;

/**
 * Computes a constant value.
 */
public class ConstantValuePostProcessor extends ABasicPostProcessor implements IDistributedPostProcessor {
	/** The type of {@link ConstantValuePostProcessor}. */
	public static final String TYPE = "CopperII.ConstantValue";
	/** The key under which the property providing the value of the post processor must be set. */
	public static final String VALUE_PROPERTY_NAME = "value";
	/**
	 * Function to write the constant value inside the result cell.
	 */
	protected SerializableConsumer<IWritableCell> constantValueWriter;
	
	/**
	 * Constructor.
	 *
	 * @param name
	 *            the name of the post processor
	 * @param creationContext
	 *            the creation context of the post processor
	 */
	public ConstantValuePostProcessor(final String name,
			final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}
	
	@Override
	public void init(final Properties properties) throws IxdaRoException {
		super.init(properties);
		// The writer is built once here so evaluate only replays it; it needs the output type, so
		// it runs after super.init has read the properties.
		this.constantValueWriter = initializeConstantValue(properties);
	}
	
	/**
	 * Gets a {@link SerializableConsumer consumer} that writes a constant value in the {@link IWritableCell
	 * writable cell} passed to {@link #evaluate(ILocation, IRecordReader, IWritableCell)}.
	 *
	 * @param properties
	 *            the properties of the post processor
	 * @return a writer of the constant value
	 * @throws PostProcessorInitializationException
	 *             if no constant value is found in the {@link Properties post processor definition}
	 */
	private SerializableConsumer<IWritableCell> initializeConstantValue(final Properties properties)
			throws PostProcessorInitializationException {
		// A key present with a null value is treated the same as a missing key and fails
		// initialization.
		if (properties.containsKey(VALUE_PROPERTY_NAME) && null != properties.get(VALUE_PROPERTY_NAME)) {
			final Object value = properties.get(VALUE_PROPERTY_NAME);
			final int cellType = getOutputType();
			return PostProcessorUtils.createConstantValueWriter(value, cellType);
		} else {
			throw new PostProcessorInitializationException(
					"No constant value is set under the property key " + VALUE_PROPERTY_NAME + ".");
		}
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public void evaluate(final ILocation location,
			final IRecordReader aggregatedMeasures,
			final IWritableCell resultCell) {
		// Every location gets the same value, whatever the aggregated measures hold.
		this.constantValueWriter.accept(resultCell);
	}
	
	@Override
	public boolean canBeDistributed(final ILocation location, final Collection<ILevelInfo> distributingLevels) {
		// The PP can always be distributed since there is no underlying aggregated measures.
		return true;
	}
}
