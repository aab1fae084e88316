/*
 * Runs Power BI queries after rewriting distinct counts in the logical plan through
 * PowerBiDistinctCountRewriter, keeping the original plan's field origins. With a positive decimal
 * precision, the measure indices reported by the rewrite are recast to BIGINT in the field
 * descriptions, and the matching row values are multiplied by 10^precision. Direct execution
 * scales the rows at once. Preparation stores the indices in a PowerBiPreparedSql, and
 * postProcessResult reads them back to scale the rows of later executions.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.PhysicalPlanWithResult;
import com.ixdaro.activepivot.sql.private_.calcite.PowerBiDistinctCountRewriter;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Power BI strategy that applies {@link PowerBiDistinctCountRewriter} to the logical plan
 * before execution, then scales the result if a decimal precision is configured.
 * <p>
 * The scaled indices (when {@link #decimalPrecision} &gt; 0) are stored in {@link PowerBiPreparedSql}
 * at preparation time and used in {@link #postProcessResult} at execution time.
 */
public class PowerBiDistinctCountStrategy extends AStrategy {

    /**
     * BIGINT type used as the scaled DISTINCT COUNT type.
     */
    private static final RelDataType BIGINT_TYPE =
        new JavaTypeFactoryImpl().createSqlType(SqlTypeName.BIGINT);

    /**
     * Number of decimal digits kept by scaling. Zero or a negative value disables scaling. A value
     * above 18 makes scaleFactor throw once a factor is computed.
     */
    private final int decimalPrecision;

    public PowerBiDistinctCountStrategy(final int decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
    }

    @Override
    public QueryResultWithPlans execLogicalPlan(
        LogicalPlanWithFieldOrigins originalLogicalPlanWithFieldOrigins,
        SqlNode parsedQuery,
        StrategyContext context) {
        final PowerBiDistinctCountRewriter.RewriteResult rewriteResult =
            PowerBiDistinctCountRewriter.rewrite(originalLogicalPlanWithFieldOrigins.logicalPlan());
        // Only the plan is replaced; the original field origins are reused for the rewritten plan.
        final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins =
          new LogicalPlanWithFieldOrigins(
            rewriteResult.logicalPlan(),
            originalLogicalPlanWithFieldOrigins.fieldOrigins());
        SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER
            .atInfo()
            .log(() -> printPlan("Logical plan", logicalPlanWithFieldOrigins.logicalPlan()));
        this.setMetadataProvider(logicalPlanWithFieldOrigins, context);
        final PhysicalPlanWithResult physicalPlanWithResult =
            this.execLogicalPlanByCalcite(logicalPlanWithFieldOrigins, context);

        // Example: precision 3 marks the rewritten measure columns and multiplies their values by
        // 1000, so 2.5 becomes 2500. Precision 0 leaves the index set empty and the rows
        // untouched.
        final boolean shouldScale = this.decimalPrecision > 0;
        final Set<Integer> scaledIndices = shouldScale ? rewriteResult.measureFieldIndices() : Set.of();

        // The scaled columns are recast to BIGINT so their declared type matches the long values
        // produced by scaleResult.
        final List<FieldDescription> fieldDescriptions =
            generateScaledFieldDescriptions(logicalPlanWithFieldOrigins, context.schema(), scaledIndices);

        // scaleFactor is called only for a positive precision, so its range check can fail only
        // for precisions above 18.
        final Enumerable<Object[]> result = shouldScale
            ? scaleResult(physicalPlanWithResult.result(), scaledIndices,
                PowerBiConstants.DecimalPrecision.scaleFactor(this.decimalPrecision))
            : physicalPlanWithResult.result();

        return new QueryResultWithPlans(
            parsedQuery,
            convertToQueryResult(fieldDescriptions, result),
            logicalPlanWithFieldOrigins.logicalPlan(),
            physicalPlanWithResult.physicalPlan());
    }

    @Override
    public IPreparedSql buildPreparedSql(
        final LogicalPlanWithFieldOrigins originalLogicalPlanWithFieldOrigins, final SqlNode parsedQuery,
        final Map<String, IContextSnapshot> contextSnapshots, final SqlBridgeSchema schema, final String sqlQuery,
        final Map<String, Object> contextVariables) {
        final PowerBiDistinctCountRewriter.RewriteResult rewriteResult =
            PowerBiDistinctCountRewriter.rewrite(originalLogicalPlanWithFieldOrigins.logicalPlan());
        final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins =
            new LogicalPlanWithFieldOrigins(
                rewriteResult.logicalPlan(),
                originalLogicalPlanWithFieldOrigins.fieldOrigins());

        SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER
            .atInfo()
            .log(() -> printPlan("Logical plan", logicalPlanWithFieldOrigins.logicalPlan()));

        final boolean shouldScale = this.decimalPrecision > 0;
        final Set<Integer> scaledIndices = shouldScale ? rewriteResult.measureFieldIndices() : Set.of();
        final List<FieldDescription> fieldDescriptions =
            generateScaledFieldDescriptions(logicalPlanWithFieldOrigins, schema, scaledIndices);
        final BasicPreparedSql base =
            doBuildPreparedSql(logicalPlanWithFieldOrigins, parsedQuery, contextSnapshots, schema, sqlQuery,
                contextVariables, fieldDescriptions);
        // The base statement is copied into a PowerBiPreparedSql so the indices travel with it to
        // postProcessResult.
        return new PowerBiPreparedSql(base, scaledIndices);
    }

    @Override
    protected Enumerable<Object[]> postProcessResult(
        final BasicPreparedSql preparedSql, final Enumerable<Object[]> rawResult) {
        // Only statements built by this strategy's buildPreparedSql carry scaled indices; any
        // other prepared statement is rejected with an exception.
        if (preparedSql instanceof PowerBiPreparedSql pbi) {
            // Nothing was marked for scaling when no positive precision is configured
            if (this.decimalPrecision <= 0) {
                return rawResult;
            }
            // The factor comes from this strategy's precision; only the indices come from the
            // prepared statement.
            return scaleResult(rawResult, pbi.scaledIndices(),
                PowerBiConstants.DecimalPrecision.scaleFactor(this.decimalPrecision));
        }
        throw new IxdaRoRuntimeException(
            "Expected a Power BI-specific prepared SQL, got a " + preparedSql.getClass());
    }

    @Override
    public List<FieldDescription> generateFieldDescriptionsWithoutExecutingLogicalPlan(
      final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins, final SqlBridgeSchema schema) {
    	final Set<Integer> scaledIndices;
    	// Without a positive precision no column is scaled, so the rewrite is skipped entirely.
    	if (this.decimalPrecision > 0) {
    		final PowerBiDistinctCountRewriter.RewriteResult rewriteResult =
    			PowerBiDistinctCountRewriter.rewrite(logicalPlanWithFieldOrigins.logicalPlan());
    		// A reference comparison decides whether a rewrite happened. When the rewriter returns
    		// the same plan object, no column is recast to BIGINT.
    		scaledIndices = rewriteResult.logicalPlan() != logicalPlanWithFieldOrigins.logicalPlan()
    			? rewriteResult.measureFieldIndices()
    			: Set.of();
    	} else {
    		scaledIndices = Set.of();
    	}
    	return generateScaledFieldDescriptions(logicalPlanWithFieldOrigins, schema, scaledIndices);
    }

    /**
     * Scales DISTINCT COUNT values by the given factor (= 10^decimalPrecision).
     * <p>
     * This ensures that the PowerBI driver receives an integer type even if it caches the type
     * from a previous execution.
     */
    private static Enumerable<Object[]> scaleResult(
        final Enumerable<Object[]> result, final Set<Integer> measureIndices, final long factor) {
        // Each row is copied into a new array rather than changed in place. Unlisted columns, and
        // listed values that are null or not numbers, pass through unchanged.
        return result.select(row -> {
            final Object[] scaled = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                if (measureIndices.contains(i) && row[i] instanceof Number n) {
                    // Floating-point values are rounded, other numbers are multiplied and converted to long
                    scaled[i] = switch (n) {
                        // BigDecimal results are truncated, not rounded: 1.2345 with factor 1000
                        // gives 1234.5, and longValue yields 1234.
                        case final BigDecimal  bd -> bd.multiply(BigDecimal.valueOf(factor)).longValue();
                        case final BigInteger  bi -> bi.multiply(BigInteger.valueOf(factor)).longValue();
                        // Example: 2.75 with factor 10 gives 27.5, and Math.round yields 28.
                        case final Double       d -> Math.round(d.doubleValue() * factor);
                        case final Float        f -> Math.round(f.doubleValue() * factor);
						// Covers the remaining numbers, such as Long or Integer: 7 with factor
						// 1000 gives 7000. Any fraction is dropped by longValue before
						// multiplying.
						case final Number      nb -> nb.longValue() * factor;
                    };
                } else {
                    scaled[i] = row[i];
                }
            }
            return scaled;
        });
    }

    /**
     * Generates field descriptions with the given field indices scaled to BIGINT.
     * When {@code scaledMeasureIndices} is empty, no measure types are overridden.
     */
    private static List<FieldDescription> generateScaledFieldDescriptions(
        LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
        SqlBridgeSchema schema,
        Set<Integer> scaledMeasureIndices) {
        final List<FieldDescription> fieldDescriptions =
            generateFieldDescriptions(logicalPlanWithFieldOrigins, schema);
        // Each listed entry is replaced in place with a copy that changes only the type, keeping
        // the name, origin and column number.
        scaledMeasureIndices.forEach(idx ->
            fieldDescriptions.set(idx, fieldDescriptions.get(idx).cast(BIGINT_TYPE)));
        return fieldDescriptions;
    }
}
