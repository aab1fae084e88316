/*
 * Holds a snapshot of one database retrieval's request and per-partition measurements for
 * profiling and debugging output. buildDatabaseRetrievalInfo reads the request from a retrieval,
 * and the result sizes and timings from all of its partitioned siblings. appendRetrievalDetail
 * then writes them as an indented text block: the header, one line per attribute, then the timing
 * section. noop builds an instance through the all-arguments constructor when no request was
 * issued, with an empty store name, no fields, a single zero result size and an empty timing map.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import static com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren.NEWLINE;
import static com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren.indent;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalInfo;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Profiling and debugging information for {@link DatabaseRetrieval}.
 */
@ToString(onlyExplicitlyIncluded = true)
@Getter
@AllArgsConstructor
public class DatabaseRetrievalInfo implements IDatabaseRetrievalInfo {
    static final long serialVersionUID = 60000L;

    /** Indicates the type of retrieval being described. */
    private static final String TYPE = DatabaseRetrieval.class.getSimpleName();

    /** The store on which the request was made. */
    @ToString.Include
    protected final String store;

    /** Fields requested by the retrieval. */
    protected final Set<FieldPath> fields;

    /** The fields corresponding to the measures joined with the store. */
    protected final Set<String> joinedMeasure;

    /** Condition used to retrieve data from the database. */
    protected final String condition;

    /** Index of the retrieval in the DAG. */
    @ToString.Include
    protected final int retrievalId;

    /** Size of the result (one value per partition). */
    protected final int[] resultSizes;

    /** Duration of this retrieval (one entry per partition). */
    protected final Map<IRetrievalInfo.TimingDescription, long[]> timingInfo;

    public DatabaseRetrievalInfo(
        DatabasePrefetchRequest request,
        int retrievalId,
        int[] resultSizes,
        Map<IRetrievalInfo.TimingDescription, long[]> timingInfo
    ) {
        this.store = request.baseStore;
        this.fields = request.fields;
        // Measures are reduced to their names in a set, so two joined measures with the same name
        // show up once.
        this.joinedMeasure =
            request.measures.stream().map(IOlapElement::getName).collect(Collectors.toSet());
        // A null condition is shown as the text of BaseConditions.TRUE, so the printed condition
        // never reads "null".
        this.condition = request.condition == null ? BaseConditions.TRUE.toString() : request.condition.toString();
        this.retrievalId = retrievalId;
        this.resultSizes = resultSizes;
        this.timingInfo = timingInfo;
    }

    /**
     * @param retrId     Identifier of the retrieval
     * @param condition  Condition used to build the request
     * @return profiling informations, when the info is required but no request was issued.
     */
    public static IDatabaseRetrievalInfo noop(final int retrId, final String condition) {
        // The single zero in the sizes array reports one partition that returned no rows.
        return new DatabaseRetrievalInfo(
            "",
            Collections.emptySet(),
            Collections.emptySet(),
            condition,
            retrId,
            new int[] {0},
            new EnumMap<>(IRetrievalInfo.TimingDescription.class)
        );
    }

    public static IDatabaseRetrievalInfo buildDatabaseRetrievalInfo(final DatabaseRetrieval retrieval, int retrId, final long executionStartTime) {
        // Timings and sizes come from every partitioned sibling in retrieval.retrievals, not only
        // the given retrieval. Each array therefore holds one entry per partition, in sibling
        // order.
        final EnumMap<IRetrievalInfo.TimingDescription, long[]> timings = IRetrievalInfo.buildTimingDetails(retrieval.retrievals, executionStartTime);
        final int[] resultSize = computeResultSizes(retrieval.retrievals);
        return new DatabaseRetrievalInfo(retrieval.request, retrId, resultSize, timings);
    }

    protected static int[] computeResultSizes(IDatabaseRetrieval[] retrievals) {
        // Entry i of the result is the result size of retrievals[i], which keeps sizes aligned
        // with the timing arrays.
        return Arrays.stream(retrievals).mapToInt(IRetrieval::getResultSize).toArray();
    }

    @Override
    public void appendRetrievalHeader(int indentation, StringBuilder sb) {
        // For retrievalId 3 this writes "DatabaseRetrieval  #3:", with two spaces before the hash,
        // and then a newline.
        indent(sb, indentation).append("DatabaseRetrieval  #").append(retrievalId).append(":").append(NEWLINE);
    }

    @Override
    public void appendRetrievalDetail(int indentation, StringBuilder sb) {
        appendRetrievalHeader(indentation, sb);
        // Attribute lines sit one indentation level below the header, so nested retrievals stay
        // visually grouped.
        indent(sb, indentation + 1).append("Store= ").append(store).append(NEWLINE);
        indent(sb, indentation + 1).append("Requested fields= ").append(fields.toString()).append(NEWLINE);
        indent(sb, indentation + 1).append("JoinedMeasures= ").append(joinedMeasure.toString()).append(NEWLINE);
        indent(sb, indentation + 1).append("Condition= ").append(condition).append(NEWLINE);
        indent(sb, indentation + 1).append("ResultSize= ").append(Arrays.toString(resultSizes)).append(NEWLINE);
        appendTiming(indentation + 1, sb);
    }

    @Override
    public void appendTiming(int indentation, StringBuilder sb) {
        // timingInfo can be null when an instance is built through the all-arguments constructor;
        // the whole timing section is then skipped rather than failing.
        if (timingInfo != null) {
            indent(sb, indentation).append("TimingInfo:").append(NEWLINE);
            // Keys come out in the map's iteration order, which for an EnumMap is the enum's
            // declaration order. Each line is the key immediately followed by its per-partition
            // array, for example the key then "[5, 7]", with no separator.
            timingInfo.keySet().forEach(k ->
                indent(sb, indentation + 1).append(k).append(Arrays.toString(timingInfo.get(k))).append(NEWLINE)
            );
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
