package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.contribution.IFactContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IBasicAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.array.impl.ChunkArray;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleTimestamp;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.impl.ChunkDictionary;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Stores a fact contribution holder (for aggregate provider).
 * @see IGlobalContributionHolder
 */
public class GlobalContributionHolder implements IGlobalContributionHolder {

  /**
   * Hierarchical mapping retrieving information about records format and computation. Also responsible to
   * convert records into points from points list.
   */
  protected final IInternalHierarchicalMapping mapping;
  /** The contribution records. */
  protected final IRecordBlock<? extends IRecordReader> contributions;
  /** Id of the partition to which the points belong. */
  protected final int partitionId;
  /** Timestamp to set on the contribution */
  protected final ITimestamp timestamp;

  /** Related aggregated measures (from the pivot). */
  protected final IAggregatedMeasure[] aggregatedMeasures;
  protected final List<int[]> dropConditionsFields;

  @Getter
  private final Map<String, IDictionary<Object>> measureDictionaries;

  /**
   * Constructor.
   *
   * @param mapping              The {@link IInternalHierarchicalMapping} to use
   * @param measureDictionaries  The dictionaries of the dictionarized measure columns, by field name
   * @param contributions        The initial records
   * @param dropConditionsFields The fields used in the drop conditions computation.
   * @param partitionId          The Id of the partition
   * @param timestamp            The epoch corresponding to this contribution
   */
  public GlobalContributionHolder(
      final IInternalHierarchicalMapping mapping,
      final Map<String, IDictionary<Object>> measureDictionaries,
      final IRecordBlock<? extends IRecordReader> contributions,
      final List<int[]> dropConditionsFields,
      final int partitionId,
      final ITimestamp timestamp
  ) {
    this.mapping = mapping;
    this.measureDictionaries = measureDictionaries;
    this.contributions = contributions;
    this.partitionId = partitionId;
    this.timestamp = timestamp;
    this.dropConditionsFields = dropConditionsFields;
    // duplicates are NOT allowed
    final Set<String> filteredMeasures = new HashSet<>();
    // The reserved names are seeded first so a measure whose field is named like one of them is
    // skipped, and so the "update" column added in extractMeasureStore is never also taken from a
    // measure.
    filteredMeasures.add("contributors");
    filteredMeasures.add("update");
    final List<IAggregatedMeasure> measureList = new ArrayList<>();
    for (final IAggregatedMeasure member : this.mapping.getAggregatedMeasureMembers()) {
      // A basic measure is kept only if its field name was not seen before; a join measure does not
      // record its name, so a later measure on the same field is still kept.
      if (member instanceof final IBasicAggregatedMeasure basicAggregatedMeasure) {
        // Join measures are skipped
        if (!(member instanceof IJoinMeasure)
            && filteredMeasures.add(basicAggregatedMeasure.getFieldName())) {
          // Add the measure
          measureList.add(member);
        }
      } else if (member instanceof IAdvancedAggregatedMeasure) {
        // addAll returns true if at least one field is new, so an advanced measure sharing only
        // some fields with earlier measures is still kept; the overlap is handled by the
        // de-duplication in extractMeasureStore.
        if (filteredMeasures.addAll(member.getFieldNames())) {
          // Add the advanced measure if at least one of its fields is not already present
          measureList.add(member);
        }
      }
    }
    // Order follows getAggregatedMeasureMembers after filtering, and extractMeasureStore lays out
    // its columns in this order.
    this.aggregatedMeasures = measureList.toArray(new IAggregatedMeasure[0]);
  }

  @Override
  public int getPartitionId() {
    return this.partitionId;
  }

  @Override
  public IRecordBlock<? extends IRecordReader> getContributions() {
    return this.contributions;
  }

  @Override
  public ITimestamp getTimestamp() {
    return this.timestamp;
  }

  @Override
  public IInternalHierarchicalMapping getHierarchicalMapping() {
    return this.mapping;
  }

  @Override
  public int size() {
    return this.contributions.size();
  }

  @Override
  public IFactContributionHolder convertContributions() {
    final IPointList points = convertToPoints(contributions);
    final IColumnarTable measureStore = createMeasureStore(contributions, this.timestamp);
    return new FactContributionHolder(partitionId, points, measureStore, mapping);
  }

  /**
   * Create a {@link IPointList} from a {@link IRecordBlock}. Can be overriden if needed.
   *
   * @param records the contributions
   * @return the created {@link IPointList}
   */
  protected IPointList convertToPoints(final IRecordBlock<? extends IRecordReader> records) {
    final int numCoordinates = mapping.getStandardCoordinateCount();
    final List<FieldFromSelection> fieldsFromSelection = mapping.getFactSelectionFields();

    final IArray[] columns = new IArray[numCoordinates];
    // Only the first getStandardCoordinateCount selection fields become point coordinates; get(c)
    // throws if the mapping returns fewer fields than that count.
    for (int c = 0; c < numCoordinates; ++c) {
      final FieldFromSelection fieldFromSelection = fieldsFromSelection.get(c);
      final int columnIdx = fieldFromSelection.position();
      columns[c] = records.getColumn(columnIdx);
    }

    // The point list wraps the record columns by reference, with one point per record.
    return new ColumnWrappingPointList(columns, records.size());
  }

  /**
   * Create a {@link IColumnarTable} companion from a {@link IRecordBlock} built with the columns
   * of the contributions needed to compute the aggregated measures.
   *
   * @param contributions the records to use as a source
   * @param timestamp     the timestamp to use for all lines of the table
   * @return a key-value table containing only the contributions columns needed to compute the aggregated measures
   */
  protected IColumnarTable createMeasureStore(final IRecordBlock<?> contributions, final ITimestamp timestamp) {

    // A chunk-set block can hand out its chunks directly; any other block is read through a
    // wrapper store that does the same measure and dictionary handling per record.
    if (contributions instanceof final ChunkSetRecordBlock chunkSetRecordBlock) {
      return extractMeasureStore(chunkSetRecordBlock, timestamp);
    }
    return new RecordBlockMeasureStore(contributions, timestamp, aggregatedMeasures, measureDictionaries);
  }

  /**
   * Builds a measure-store with columns of the given record block. Used fields depend on the used aggregated measures.
   *
   * @param contributions the recordBlock to read from.
   * @param timestamp     the timestamp to use for all lines of the table
   * @return The measureStore
   */
  protected IColumnarTable extractMeasureStore(final ChunkSetRecordBlock contributions,
      final ITimestamp timestamp) {
    // Total includes fields counted twice when measures share a field, for example 2 measures with
    // fields [a,b] and [b,c] give 4 slots, deduplicated to 3 later.
    int nbColumns = 0;
    for (final IAggregatedMeasure aggregatedMeasure : aggregatedMeasures) {
      nbColumns += aggregatedMeasure.getFieldNames().size();
    }

    // Fields (Add 1 for the update/timestamp column)
    // Column might be a dictionarized one
    final IChunk<?>[] fieldColumns = new IChunk[nbColumns + 1];
    final String[] fieldNames = new String[nbColumns + 1];

    int pos = 0;
    for (final IAggregatedMeasure measure : aggregatedMeasures) {
      final int internalMeasureSize = measure.getFieldNames().size();
      for (int j = 0; j < internalMeasureSize; j++) {
        // Find the column in the contributions block
        final String columnName = measure.getFieldNames().get(j);
        fieldColumns[pos] = mapInitialContributionsAtPosition(columnName, contributions);
        fieldNames[pos] = columnName;
        pos++;
      }
    }

    // Add the timestamp/update column
    fieldColumns[nbColumns] = new ChunkSingleTimestamp(timestamp);
    // The timestamp column goes in the last slot, after every measure field, and holds a single
    // timestamp for all rows.
    fieldNames[nbColumns] = "update";

    // Remove eventual duplicate columns (same field name == same underlying chunk column)
    final Map<String, IChunk<?>> mappingWithoutDuplicatedColumns = new LinkedHashMap<>();
    for (int j = 0; j < fieldColumns.length; j++) {
      // putIfAbsent keeps the first occurrence, so the column order is first appearance and
      // "update" stays last unless a measure already used that name.
      mappingWithoutDuplicatedColumns.putIfAbsent(fieldNames[j], fieldColumns[j]);
    }

    return new ChunkArray(mappingWithoutDuplicatedColumns.values().toArray(new IChunk[0]), mappingWithoutDuplicatedColumns.keySet().toArray(new String[0]));
  }

  /**
   * Gets the column of the given field in the record block, wrapped with its dictionary if the field is dictionarized.
   *
   * @param columnName         the name of the field.
   * @param contributionsToMap the recordBlock to read from.
   * @return The column
   */
  private IChunk<?> mapInitialContributionsAtPosition(final String columnName, final ChunkSetRecordBlock contributionsToMap) {
    // The column is looked up by name, so every measure field must exist in the block.
    final int columnIndex = contributionsToMap.getColumnIndex(columnName);
    final IDictionary<Object> columnDictionary = measureDictionaries.get(columnName);
    if (columnDictionary != null) {
      // A dictionarized field is stored as integer positions; wrapping with its dictionary lets
      // readers get the decoded values. The cast requires that column to be an integer chunk.
      return new ChunkDictionary<>(columnDictionary, (IChunkInteger) contributionsToMap.getColumn(columnIndex));
    } else {
      return contributionsToMap.getColumn(columnIndex);
    }
  }

  @Override
  public List<int[]> getDropConditionsFields() {
    return this.dropConditionsFields;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{" + "partitionId: " + partitionId + ", contribution size: " + contributions.size() + '}';
  }
}
