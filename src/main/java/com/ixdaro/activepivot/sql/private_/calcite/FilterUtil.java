package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.TableScan;

/**
 * Utility class for evaluating filters.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FilterUtil {

	/**
	 * Checks if the filter references any measure.
	 *
	 * @param filter the filter to analyze
	 * @return true if the filter references at least one measure
	 */
	public static boolean referencesMeasure(final Filter filter) {
		// Only a single-input chain down to a scan is recognised; filters above joins report no
		// measure.
		final Optional<TableScan> tableScan =
				CalciteNodeUtil.findAncestorOfType(filter.getInput(), TableScan.class);
		if (tableScan.isEmpty()) {
			return false;
		}
		final AtotiTable atotiTable = tableScan.get().getTable().unwrap(AtotiTable.class);
		if (atotiTable == null) {
			return false;
		}
		final List<String> fieldNames = filter.getInput().getRowType().getFieldNames();
		final var usedInputRefs = RelOptUtil.InputFinder.bits(filter.getCondition());
		// Indices beyond the input's field list are ignored instead of throwing.
		return usedInputRefs.asList().stream()
				.anyMatch(
						index ->
								index < fieldNames.size()
										&& atotiTable.getMeasures().containsKey(fieldNames.get(index)));
	}
}
