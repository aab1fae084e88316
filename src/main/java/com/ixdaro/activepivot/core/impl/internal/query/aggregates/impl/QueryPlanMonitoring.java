/*
 * Groups the monitoring switches of a cube's query plan with an optional export of primitive
 * retrievals. The switches are flags in a MonitoringState that the public enable, disable and
 * query methods set or read. The names in availableOperations match the public methods they
 * describe, and the component reports them through IMonitoredComponent. The exporter exists only
 * when the constructor's flag is true. Each export method checks it for null first, so with export
 * disabled they return an empty list or do nothing.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.MonitoringState;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrievalExporter;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Class grouping all operations related to the query plan monitoring and the primitive retrieval exports.
 */
@Getter
public class QueryPlanMonitoring implements IMonitoredComponent {

	private final MonitoringState monitoringState;
	private final PrimitiveRetrievalExporter primitiveRetrievalExporter;


	/**
	 * No attributes are exposed, so the component is only reached through the operations listed
	 * below.
	 */
	protected static final List<IProperty> availableAttributes = Collections.emptyList();
	/**
	 * Only seven calls are advertised. enableQueryPlanSummary and the cycle-detection methods are
	 * public but have no entry here.
	 */
	protected static final List<IOperationInfo> availableOperations = List.of(
			new SimpleCallOperationInfo(
					"enableExecutionPlanningPrintFull",
					"Enable full logging for the execution plan"
				),
			new SimpleCallOperationInfo(
					"enableExecutionPlanningPrintAsSummary",
					"Enable logging for the execution plan as summary"
				),
			new SimpleCallOperationInfo(
					"disableExecutionPlanningPrint",
					"Disable logging for the execution plan"
				),
			new SimpleCallOperationInfo(
					"enableExecutionTimingPrintFull",
					"Enable full logging for execution plan timing"
				),
			new SimpleCallOperationInfo(
					"enableExecutionTimingPrintAsSummary",
					"Enable logging for execution plan timing as summary"
				),
			new SimpleCallOperationInfo(
					"disableExecutionTimingPrint",
					"Disable logging for execution plan timing"
				),
			new SimpleCallOperationInfo(
					"disableQueryPlanSummary",
					"Disable summary mode for the query plan creation"
				)
		);

	/**
	 * Constructor.
	 *
	 * @param pivotId the pivot id
	 * @param isPrimitiveRetrievalExporterEnabled whether primitive retrievals are exported
	 */
	public QueryPlanMonitoring(final String pivotId, final boolean isPrimitiveRetrievalExporterEnabled) {
		this.monitoringState = new MonitoringState();
		// Building the exporter creates a temporary directory and a file handler at once, so
		// enabling export has a file-system cost at construction. A failure to create the
		// directory surfaces here as an IxdaRoRuntimeException.
		this.primitiveRetrievalExporter = isPrimitiveRetrievalExporterEnabled
				? new PrimitiveRetrievalExporter(pivotId)
				: null;
	}

	/* IMonitoredComponent overrides */
	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		// Callers of this component must accept null statistics.
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// Returns null rather than an empty map, so a caller walking the monitoring tree must
		// treat null as having no children.
		return null;
	}

	/* Monitoring state methods */
	public void enableExecutionPlanningPrintFull() {
		// Only the print flag is set, so a summary mode turned on earlier stays on until
		// disableQueryPlanSummary is called.
		this.monitoringState.setExecutionPlanPrint(true);
	}

	public void enableExecutionPlanningPrintAsSummary() {
		// The summary flag is shared with the timing print, so this also switches timing output to
		// summary mode.
		this.monitoringState.setExecutionPlanPrint(true);
		this.monitoringState.setQueryPlanSummary(true);
	}

	public void disableExecutionPlanningPrint() {
		// Leaves the summary flag as it is, so a later full enable still prints in summary mode.
		this.monitoringState.setExecutionPlanPrint(false);
	}

	public void enableExecutionTimingPrintFull() {
		this.monitoringState.setExecutionTimingPrint(true);
	}

	public void enableExecutionTimingPrintAsSummary() {
		this.monitoringState.setExecutionTimingPrint(true);
		this.monitoringState.setQueryPlanSummary(true);
	}

	public void disableExecutionTimingPrint() {
		this.monitoringState.setExecutionTimingPrint(false);
	}

	public void enableQueryPlanSummary() {
		this.monitoringState.setQueryPlanSummary(true);
	}

	public void disableQueryPlanSummary() {
		this.monitoringState.setQueryPlanSummary(false);
	}

	public boolean hasExecutionPlanningPrintEnabled() {
		return this.monitoringState.isExecutionPlanPrint();
	}

	public boolean hasExecutionTimingPrintEnabled() {
		return this.monitoringState.isExecutionTimingPrint();
	}

	public boolean hasQueryPlanSummaryEnabled() {
		return this.monitoringState.isQueryPlanSummary();
	}

	public void enableQueryPlanCycleDetection() {
		this.monitoringState.setDetectCyclesInQueryPlan(true);
	}

	public void disableQueryPlanCycleDetection() {
		this.monitoringState.setDetectCyclesInQueryPlan(false);
	}

	public boolean detectCyclesInQueryPlan() {
		return this.monitoringState.isDetectCyclesInQueryPlan();
	}

	/* Handle primitive retrieval exports */

	/**
	 * Import all primitive retrievals.
	 *
	 * @return the list of {@link IPrimitiveRetrievalExporter.PrimitiveRetrieval}
	 */
	public List<IPrimitiveRetrievalExporter.PrimitiveRetrieval> importPrimitiveRetrievals() {
		if (this.primitiveRetrievalExporter == null) {
			return Collections.emptyList();
		}
		// Throws IxdaRoRuntimeException when the export directory no longer exists, and reads
		// every rotated file that matches the export name pattern.
		return this.primitiveRetrievalExporter.importAll();
	}

	/**
	 * Close the logger of the primitive retrieval exporter, clear all files and set up a new file handler.
	 */
	public void clearPrimitiveRetrievals() {
		if (this.primitiveRetrievalExporter == null) {
			return;
		}
		// The exporter closes its handler, deletes the exported files and opens a new handler, so
		// later exports keep being written.
		this.primitiveRetrievalExporter.clear();
	}

	/**
	 * Close all resources of the primitive retrieval exporter and clear its files.
	 */
	public void close() {
		if (this.primitiveRetrievalExporter == null) {
			return;
		}
		// After this call the exporter has no file handler and its files are deleted. Later
		// exports are dropped because its logger does not use parent handlers.
		this.primitiveRetrievalExporter.close();
	}

}
