package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ISecurityCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.util.EnvTest;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A calculated measure holding the plugin key of the post-processor factory used to create its
 * {@link IPostProcessor}.
 *
 */
public class PostProcessedMeasure extends AMeasureMember implements IPostProcessedMeasure {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * Dependencies of the underlying {@link IPostProcessor}, initialized by {@link #init()} and cached locally.
	 *
	 * @serial This set can be re-initialized upon de-serialization when {@link #getContextDependencies()} is used.
	 */
	protected Set<Class<? extends IContextValue>> contextDependencies;

	/**
	 * Name of the post-processor.
	 *
	 * @serial
	 */
	protected final String postProcessorName;

	/**
	 * Value type of the post-processor.<br>
	 * Initialized by {@link #init()} and cached locally.
	 *
	 * @serial When undefined in the constructor, this field may be re-initialized when {@link #getDataType()} is used
	 *         upon de-serialization.
	 */
	protected int mutableDataType;

	/**
	 * Key of the external plugin used to create the post-processor.
	 *
	 * @serial
	 */
	protected final String postProcessorPluginKey;

	/**
	 * Inner object in charge of post-processor initialisations.<br>
	 * Stores the initialized {@link IPostProcessor}, or the {@link Exception} thrown during its initialisation (
	 * {@link UnknownUnderlyingMeasureException} only).<br>
	 * <ul>
	 * <li>When the measure is associated with an initialised post-processor, the field can be used to retrieve it.</li>
	 * <li>When the {@link Exception} thrown during initialisation has not been handled, this field is used as storage to
	 * be thrown again with its full stacktrace.</li>
	 * </ul>
	 */
	private transient PostProcessorInitializer postProcessorInitializer;

	/**
	 * @param postProcessor
	 *            the post-processor to use. The <em>name</em>, <em>type</em> and other properties of the measure are
	 *            initialized according to it.
	 * @param props
	 *            the properties to use to build the measure.
	 */
	public PostProcessedMeasure(IPostProcessor postProcessor, Properties props) {
		// The type is passed as the plugin key and no data type is given, so the delegated
		// constructor stores -1 until init() reads the post-processor's output type.
		this(postProcessor.getName(), postProcessor.getType(), null, null, null, true);

		// Set properties
		setProperties(props);

		// Register the post-processor to initialize the related attributes
		prepareInit(postProcessor);

		// Call init(), safely (wrapping exceptions within IxdaRoRuntimeException).
		safeInit(this);
	}

	/**
	 * @param name
	 *            Post-processor name
	 * @param postProcessorPluginKey
	 *            The plugin key of the post-processor
	 * @param folder
	 *            the folder of this measure. It can be <code>null</code>.
	 * @param formatter
	 *            the ActivePivot string formatting of the measure.
	 * @param measureGroup
	 *            the group (or catalog) of the measure. If it is <code>null</code>, the default catalog is used.
	 * @param visible
	 *            iff false, the member will not appear in the hierarchy values ! Nevertheless the measure and its value
	 *            can be requested in a
	 *            query.
	 */
	public PostProcessedMeasure(String name, String postProcessorPluginKey, String folder, String formatter,
			String measureGroup, boolean visible) {
		this(name, -1, postProcessorPluginKey, folder, formatter, measureGroup, visible);
	}

	/**
	 * @see #PostProcessedMeasure(String, String, String, String, String, boolean)
	 */
	protected PostProcessedMeasure(String name,
			int dataType,
			String postProcessorPluginKey,
			String folder,
			String formatter,
			String measureGroup,
			boolean visible) {
		// -1 as data type marks the measure as not yet initialized; getDataType() relies on that
		// value to trigger a lazy init().
		super(name, dataType, folder, formatter, measureGroup, visible, null);
		this.postProcessorName = name;
		this.mutableDataType = dataType;
		this.postProcessorPluginKey = postProcessorPluginKey;
	}

	/**
	 * This must be called before init(), otherwise init() returns without doing anything; the
	 * initializer is transient and so is lost on de-serialization.
	 */
	@Override
	public void prepareInit(IPostProcessor postProcessor) {
		this.postProcessorInitializer = new PostProcessorInitializer(postProcessor);
	}

	@Override
	public void init() throws IxdaRoException {
		// No-op if no post-processor pending initialisation
		if (this.postProcessorInitializer == null) {
			return;
		}

		// Check for a pending exception from previous initialization
		this.postProcessorInitializer.checkAndThrowIfPreviousFailure();

		try {
			// Retrieve the post-processor to initialize
			final IPostProcessor postProcessor = this.postProcessorInitializer.getInitPostProcessor();

			// Initialize the post-processor at this stage to avoid any repetition of this initialisation procedure.
			postProcessor.init(PropertiesUtil.clone(this.properties));

			// Initialize data type
			this.mutableDataType = postProcessor.getOutputType();

			// Initialize context value dependencies (if not already done)
			if (this.contextDependencies == null && this.continuousQueryHandlerKeys == null) {
				initContextDependencies(postProcessor);
				initContinuousQueryHandlerKeys(postProcessor);
			}

			// Discard the initializing post-processor
			this.postProcessorInitializer = null;

		} catch (final Exception e) {
			// Only this exception type is kept for replay; for any other failure the initializer
			// stays in place, so the next init() runs the whole procedure again.
			if (e instanceof UnknownUnderlyingMeasureException) {
				this.postProcessorInitializer.completeExceptionally((UnknownUnderlyingMeasureException) e);
			}
			// Reset context dependencies
			this.contextDependencies = null;
			this.continuousQueryHandlerKeys = null;

			// Re-throw the exception
			throw e;
		}
	}

	/**
	 * Initializes the local cache of {@link IContextValue} dependencies.<br>
	 *
	 * @param postProcessor
	 *            the data-less {@link IPostProcessor}.
	 * @throws IxdaRoRuntimeException
	 *             if the post-processor directly
	 *             exposes a dependency on the {@link IQueryCache}.
	 */
	protected void initContextDependencies(IPostProcessor postProcessor) throws IxdaRoRuntimeException {
		// Every post-processed measure depends on the subcube, filter, restriction, epoch and
		// branch context values, whatever the post-processor declares.
		this.contextDependencies = new HashSet<>();

		// Add basic ActivePivot dependencies
		this.contextDependencies.add(ISubCubeProperties.class);
		this.contextDependencies.add(ICubeFilter.class);
		this.contextDependencies.add(IQueryBasedCubeRestriction.class);
		this.contextDependencies.add(ISecurityCubeRestriction.class);
		this.contextDependencies.add(IAsOfEpoch.class);
		this.contextDependencies.add(IBranch.class);

		final Set<Class<? extends IContextValue>> postProcessorDependencies =
				postProcessor.getContextDependencies();
		// A null set from the post-processor means it declares no extra dependency.
		if (postProcessorDependencies != null) {
			this.contextDependencies.addAll(postProcessorDependencies);
		}

		// Make sure that the post-processor does not directly expose the query cache.
		if (this.contextDependencies.contains(IQueryCache.class)) {
			throw new IxdaRoRuntimeException("Measure " + getName() + " exposes a forbidden dependency" +
					" to the query cache");
		}
	}

	/**
	 * Initialize the local cache of continuous query handler keys
	 *
	 * @param postProcessor
	 *            the data-less {@link IPostProcessor}.
	 */
	protected void initContinuousQueryHandlerKeys(IPostProcessor postProcessor) {
		Set<String> handlerKeys = postProcessor.getContinuousQueryHandlerKeys();
		if (handlerKeys == null || handlerKeys.isEmpty()) {
			// Null or empty keys become an empty list, not null, so the getter does not treat the
			// measure as uninitialized again.
			this.continuousQueryHandlerKeys = Collections.emptyList();
		} else {
			this.continuousQueryHandlerKeys = new ArrayList<>(handlerKeys);
		}
	}

	/**
	 * Wraps the checked exception so the constructor and the lazy getters can trigger init()
	 * without declaring it; the message carries the measure name.
	 */
	protected static final void safeInit(final PostProcessedMeasure measure) {
		try {
			measure.init();
		} catch (IxdaRoException ex) {
			throw new IxdaRoRuntimeException(ex, measure.getName());
		}
	}

	@Override
	public IPostProcessor createPostProcessor(final IPostProcessorCreationContext postProcessorCreationContext) {
		@SuppressWarnings("unchecked")
		final IFactoryValue<IPostProcessor> factoryValue = (IFactoryValue) Registry.getExtendedPlugin(IPostProcessor.class)
				.valueOf(this.postProcessorPluginKey);
		if (factoryValue != null) {
			return factoryValue.create(this.postProcessorName, postProcessorCreationContext);
		} else {
			throw new IllegalArgumentException(
					MessageUtil.formMessage(
							"ERROR on measure {0}: the post-processor with key {1} is not defined in the Registry.",
							this.name,
							postProcessorPluginKey));
		}
	}

	@Override
	public String getPostProcessorType() {
		return postProcessorPluginKey;
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		// A null cache means init() has not completed, for example after de-serialization, since
		// the field is set only by init().
		if (this.continuousQueryHandlerKeys == null) {
			// Measure is not initialized yet
			safeInit(this);
		}
		return super.getContinuousQueryHandlerKeys();
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		// contextDependencies may be null after de-serialization or a failed init; in that case
		// init() runs before the set is returned.
		if (this.contextDependencies == null) {
			// Measure is not initialized yet
			safeInit(this);
		}
		return this.contextDependencies;
	}

	@Override
	public int getDataType() {
		// A data type still at -1 after init() is returned as -1, since init() only sets it once a
		// post-processor was registered.
		if (this.mutableDataType == -1) {
			// Considered as de-serialized and not initialized.
			safeInit(this);
		}
		return this.mutableDataType;
	}

	/**
	 * Set the data type manually - this is only useful if it was not defined in the constructor and cannot be
	 * determined by the post-processor. This adaptation mechanism should not be used in production code!
	 *
	 * @param dataType the testing data type.
	 */
	public void setDataType(final int dataType) {
		// Throws outside a test environment; the value may still be overwritten by a later
		// successful init().
		EnvTest.ensureCalledWithinTests();
		this.mutableDataType = dataType;
	}

	@Override
	public PostProcessedMeasure clone() {
		// The clone is built with this measure's current data type, since it has no post-processor
		// registered for init().
		final PostProcessedMeasure clone = new PostProcessedMeasure(
				this.postProcessorName,
				this.mutableDataType,
				this.postProcessorPluginKey,
				getFolder(),
				getDefaultFormatter(),
				getGroup(),
				isVisible());
		clone.setProperties(getProperties());
		clone.setLevelInfo(getLevelInfo());
		// Copies are made so changes to the clone's caches do not affect this measure.
		clone.contextDependencies =
				this.contextDependencies != null ? new HashSet<>(this.contextDependencies) : null;
		clone.continuousQueryHandlerKeys =
				this.continuousQueryHandlerKeys != null ? new ArrayList<>(this.continuousQueryHandlerKeys) : null;
		return clone;
	}

	/**
	 * Inner object in charge of post-processor initialisations.<br>
	 * Stores the initialized {@link IPostProcessor}, or the {@link Exception} thrown during its initialisation ({@link
	 * UnknownUnderlyingMeasureException} only).<br>
	 * <ul>
	 * <li>When the measure is associated with an initialised post-processor, the field can be used to retrieve it.</li>
	 * <li>When the {@link UnknownUnderlyingMeasureException} thrown during initialisation has not been handled, this field
	 * is used as storage to be thrown again with its full stacktrace.</li>
	 * </ul>
	 *
	 */
	private static class PostProcessorInitializer {
		/** Post-processor to initialize. */
		protected IPostProcessor initPostProcessor;

		/** Handled {@link UnknownUnderlyingMeasureException} thrown during this initialisation if any. */
		protected UnknownUnderlyingMeasureException contextInitializationException;

		public PostProcessorInitializer(final IPostProcessor postProcessor) {
			this.initPostProcessor = postProcessor;
		}

		/**
		 * Check if an exception has been handled during this initialization, in this case throw it.
		 *
		 * @throws UnknownUnderlyingMeasureException
		 *             a stored exception.
		 */
		protected void checkAndThrowIfPreviousFailure() throws UnknownUnderlyingMeasureException {
			if (this.contextInitializationException != null) {
				// Throwing with the full stacktrace.
				throw this.contextInitializationException;
			}
		}

		/**
		 * @return the post-processor to initialize.
		 */
		protected IPostProcessor getInitPostProcessor() {
			return initPostProcessor;
		}

		/**
		 * Complete this initialisation with a handled exception.<br>
		 * The state will reference this exception.
		 *
		 * @param e
		 *            the exception to store.
		 */
		protected void completeExceptionally(final UnknownUnderlyingMeasureException e) {
			this.contextInitializationException = e;
		}
	}
}
