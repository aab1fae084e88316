package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;

/**
 * Interface to access some information about execution statistics of a GAQ on an {@link IActivePivot}.
 * 
 * @see AContinuousQueryMonitorsGrouper
 * @see AContinuousQueryMonitor
 */
public abstract class AContinuousQueryStatistics extends AbstractStatistics {

	/**
	 * Identifier of the <i> latest continuous query registration duration </i> statistic for the continuous query.
	 */
	public static final String REGISTRATION_DURATION = "Registration - latest (ms)";

	/**
	 * Identifier of the <i> latest computed impact duration </i> statistic for the continuous query.
	 */
	public static final String LATEST_COMPUTE_IMPACTS_DURATION = "Compute impacts - latest (ms)";

	/**
	 * Identifier of the <i> max computed impact duration </i> statistic for the continuous query.
	 */
	public static final String MAX_COMPUTE_IMPACTS_DURATION = "Compute impacts - max (ms)";

	/**
	 * Identifier of the <i> last query evaluation duration </i> statistic for the continuous query.
	 */
	public static final String LATEST_QUERY_EVALUATION_DURATION = "Evaluation - latest (ms)";

	/**
	 * Identifier of the <i> max time taken to compute </i> statistic for the continuous query.
	 */
	public static final String MAX_QUERY_EVALUATION_DURATION = "Evaluation - max (ms)";

	/**
	 * Identifier of the <i> latest query update duration </i> statistic for the continuous query.
	 */
	public static final String LATEST_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - latest (ms)";

	/**
	 * Identifier of the <i> max query update duration </i> statistic for the continuous query.
	 */
	public static final String MAX_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - max (ms)";

	/**
	 * Identifier of the <i> last epochId when query update notification to the client occurred </i> statistic
	 * for the continuous query.
	 */
	public static final String LATEST_QUERY_UPDATE_PUBLICATION_EPOCH_ID = "Epoch ID - latest";

	/**
	 * Identifier of the <i> max epochId when query update notification to the client occurred </i> statistic
	 * for the continuous query.
	 */
	public static final String MAX_QUERY_UPDATE_PUBLICATION_EPOCH_ID = "Epoch ID - max";

	/**
	 * Identifier of the <i> latest total duration </i> statistic for the continuous query.
	 */
	public static final String LATEST_QUERY_TOTAL_DURATION = "Total - latest (ms)";

	/**
	 * Identifier of the <i> max total duration </i> statistic for the continuous query.
	 */
	public static final String MAX_QUERY_TOTAL_DURATION = "Total - max (ms)";

	/**
	 * Constructor.
	 * 
	 * @param name Identifier the GAQ for which statistics are gathered.
	 */
	protected AContinuousQueryStatistics(final String name) {
		// Only these eleven names are registered. The getType checks below cover the same set,
		// including the epoch IDs and the registration duration.
		super(name);
		registerStandaloneStatistic(REGISTRATION_DURATION);
		registerStandaloneStatistic(LATEST_COMPUTE_IMPACTS_DURATION);
		registerStandaloneStatistic(MAX_COMPUTE_IMPACTS_DURATION);
		registerStandaloneStatistic(LATEST_QUERY_EVALUATION_DURATION);
		registerStandaloneStatistic(MAX_QUERY_EVALUATION_DURATION);
		registerStandaloneStatistic(LATEST_QUERY_UPDATE_PUBLICATION_DURATION);
		registerStandaloneStatistic(MAX_QUERY_UPDATE_PUBLICATION_DURATION);
		registerStandaloneStatistic(LATEST_QUERY_UPDATE_PUBLICATION_EPOCH_ID);
		registerStandaloneStatistic(MAX_QUERY_UPDATE_PUBLICATION_EPOCH_ID);
		registerStandaloneStatistic(LATEST_QUERY_TOTAL_DURATION);
		registerStandaloneStatistic(MAX_QUERY_TOTAL_DURATION);
	}

	/**
	 * Switching standalone statistics on or off clears the collected values in both directions, so
	 * no stale figures survive a toggle.
	 */
	@Override
	protected void enableStandaloneStatistics() {
		reset();
	}

	@Override
	protected void disableStandaloneStatistics() {
		reset();
	}

	protected abstract void reset();

	/**
	 * The name match ignores case. Unlisted names defer to the base class rather than defaulting
	 * to Object.
	 */
	@Override
	protected Class<?> getType(String statisticName){
		if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_EVALUATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_EVALUATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_TOTAL_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_TOTAL_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(REGISTRATION_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_EPOCH_ID)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_EPOCH_ID)) {
			return Long.class;
		}
		// No getValue override is shown in this class, so the values for these names are resolved
		// by the base class.
		return super.getType(statisticName);
	}

	/**
	 * @return Duration of the <i> Continuous Query </i> registration operation (ms).
	 */
	public abstract long getRegistrationDuration();

	/**
	 * @param stream
	 * @return Duration of the <i> last computed impact </i> operation for the given stream (ms).
	 */
	public abstract long getLatestComputeImpactsDuration(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> last query evaluation </i> operation for the given stream (ms).
	 */
	public abstract long getLatestQueryEvaluationDuration(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> last notification to clients </i> request for the given stream (ms).
	 */
	public abstract long getLatestQueryUpdateNotificationDuration(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> last operation </i> from the new epoch detection to the client
	 *         notification for the given stream (ms).
	 */
	public abstract long getLatestQueryTotalDuration(String stream);

	/**
	 * @param stream
	 * @return The latest epoch Id for which a notification to clients was made for the given stream.
	 */
	public abstract long getLatestQueryUpdateNotificationEpochId(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> avg computed impact </i> operation for the given stream (ms).
	 */
	public abstract long getAvgComputeImpactsDuration(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> avg query evaluation </i> operation for the given stream (ms).
	 */
	public abstract long getAvgQueryEvaluationDuration(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> avg notification to clients </i> request for the given stream (ms).
	 */
	public abstract long getAvgQueryUpdateNotificationDuration(String stream);

	/**
	 * @param stream
	 * @return Duration of the <i> avg operation </i> from the new epoch detection to the client
	 *         notification for the given stream (ms).
	 */
	public abstract long getAvgQueryTotalDuration(String stream);
}
