package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.api.experimental.database.DatabaseMeasureBuilder;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Properties;
import java.util.function.Function;

/**
 * {@link IDistributedPostProcessor} implementation that delegates computation to an external
 * interface.
 */
public class DatabasePostProcessor extends ABasicPostProcessor implements IDistributedPostProcessor {
	/**
	 * Key of the property for Post Processor definition.
	 */
	public static final String PLUGIN_KEY = "Copper.Database";

	/**
	 * Property pointing to the function creating the context of the computation
	 */
	public static final String CONTEXT_FACTORY_PROPERTY = "contextFactory";
	/**
	 * Property pointing to a possible {@link DatabaseMeasureBuilder.DatabaseMeasureComputation}
	 */
	public static final String COMPUTATION_PROPERTY = "computation";
	
	private final String queryCacheKey;
	
	/** The object that will compute the Post processor value for each position */
	private DatabaseMeasureBuilder.DatabaseMeasureComputation<Object> computation;
	/** The Function creating context for each execution */
	private Function<IDatabaseVersion, ?> contextFactory;
	
	/** The latest computed context, if ( latest epoch ) matches the current epoch, it can be reused */
	private IPair<Object, IEpoch> cachedContext;
	
	/**
	 * Constructor.
	 *
	 * @param name the name of the post-processor
	 * @param creationContext the creation context of the post processor
	 */
	public DatabasePostProcessor(final String name,
			final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
		// Each post-processor name gets its own query cache entry, such as "ixdaro.myMeasure".
		this.queryCacheKey = QUERY_CACHE_PREFIX + name;
	}

	static final String QUERY_CACHE_PREFIX = "ixdaro.";
	
	@Override
	@SuppressWarnings("unchecked")
	public void init(final Properties properties) throws IxdaRoException {
		super.init(properties);
		this.computation = (DatabaseMeasureBuilder.DatabaseMeasureComputation<Object>) properties.get(COMPUTATION_PROPERTY);
		this.contextFactory = (Function<IDatabaseVersion, ?>) properties.get(CONTEXT_FACTORY_PROPERTY);
		// A context is built at initialization for the current database version and stored with
		// its epoch for later reuse.
		IDatabaseVersion dbVersion = getDatabaseVersionOutsideQuery();
		// A missing context factory property makes this line fail, so it must always be set.
		Object context = this.contextFactory.apply(dbVersion);
		this.cachedContext = new Pair<>(context, dbVersion.getEpoch());
	}
	
	/**
	 * Gets the current database version, outside of a query.
	 * The version may not be the latest (i.e. it could come from a checkpoint). 
	 */
	private IDatabaseVersion getDatabaseVersionOutsideQuery() {
		ActivePivotVersion apv = (ActivePivotVersion) this.getActivePivot();
		return apv.retrieveMatchingDatabase();
	}
	
	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public void evaluate(final ILocation location,
			final IRecordReader aggregatedMeasures,
			final IWritableCell resultCell) {
		IQueryCache queryCache = getQueryCache();
		Object context = getOrCreateContext(queryCache);
		this.computation.apply(aggregatedMeasures, resultCell, context, queryCache);
	}

	private Object getOrCreateContext(IQueryCache queryCache) {
		// The context is created at most once per query cache, then shared by every location
		// evaluated in that query.
		return queryCache.computeIfAbsent(this.queryCacheKey, __ -> {
			IDatabaseVersion dbVersion = queryCache.getDatabaseVersion();
			// The startup context is reused only when the query reads the same epoch; otherwise a
			// new one is built for that version.
			if (dbVersion.getEpochId() == this.cachedContext.getRight().getId()) {
				return this.cachedContext.getLeft();
			} else {
				return this.contextFactory.apply(dbVersion);
			}
		});
	}

	@Override
	public boolean canBeDistributed(final ILocation location, final Collection<ILevelInfo> distributingLevels) {
		// This post processor can always be distributed
		return true;
	}
}
