package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * Gets a {@link IContextValue context value}, set on construction, from the {@link IContext}.
 * <p>
 * The type of the context value (i.e. the class) must be set under the property
 * {@link #CONTEXT_VALUE_TYPE_PROPERTY_NAME}.
 */
public class ContextValuePostProcessor extends ABasicPostProcessor implements IDistributedPostProcessor {
	/** The type of {@link ContextValuePostProcessor}. */
	public static final String TYPE = "CopperII.ContextValue";
	/** The key under which the property providing the type of the context value of the post processor must be set. */
	public static final String CONTEXT_VALUE_TYPE_PROPERTY_NAME = "contextValueType";
	
	/**
	 * Type of the context value.
	 */
	protected Class<? extends IContextValue> contextValueType;
	
	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the name of the post processor
	 * @param creationContext
	 *            the creation context of the post processor
	 */
	public ContextValuePostProcessor(final String name,
			final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}
	
	@Override
	public void init(final Properties properties) throws IxdaRoException {
		// The type must be set before super.init, which calls initializeContextDependencies and
		// adds this field to the dependency set; swapping the two lines would add null.
		this.contextValueType = initializeContextValue(properties);
		super.init(properties);
	}
	
	/**
	 * @param properties
	 *            the properties of the post processor
	 * @return the type of the context value for this post processor
	 * @throws PostProcessorInitializationException
	 *             if no context value type is found in the {@link Properties post processor definition}
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends IContextValue> initializeContextValue(final Properties properties)
			throws PostProcessorInitializationException {
		// The property must hold a Class object, not a class name; any other object fails this
		// cast where it is used, not here.
		final Class<? extends IContextValue> contextValueClass =
				(Class<? extends IContextValue>) properties.get(CONTEXT_VALUE_TYPE_PROPERTY_NAME);
		if (null == contextValueClass) {
			throw new PostProcessorInitializationException(
					"No context value type is set under the property key " +
							CONTEXT_VALUE_TYPE_PROPERTY_NAME + ".");
		}
		return contextValueClass;
	}
	
	@Override
	protected Set<Class<? extends IContextValue>> initializeContextDependencies(
			final Properties properties) {
		final Set<Class<? extends IContextValue>> values =
				super.initializeContextDependencies(properties);
		// Declaring the context value as a dependency lets the framework treat results as
		// depending on it; this relies on the returned set being mutable.
		values.add(this.contextValueType);
		return values;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public void evaluate(final ILocation location,
			final IRecordReader aggregatedMeasures,
			final IWritableCell resultCell) {
		final IContext context = getActivePivot().getContext();
		// The value is read from the current query context at each evaluation, so it may differ
		// between queries, and may be null if unset.
		final Object contextValueValue = context.get(this.contextValueType);
		resultCell.write(contextValueValue);
	}
	
	@Override
	public boolean canBeDistributed(final ILocation location, final Collection<ILevelInfo> distributingLevels) {
		// The PP can always be distributed since there is no underlying aggregated measures.
		return true;
	}
}
