/*
 * Stores query cells as rows of an aggregate store, with a dictionary that maps each location to a
 * row id, and records which rows were written under each scope location. Writes come in two ways.
 * DirectCellSetWriter copies whole aggregate rows from a bound store at once.
 * BufferedCellSetWriter buffers single-measure values for batches of FLUSH_LIMIT locations, maps
 * them to row ids together, and copies them into an auxiliary column under that column's lock.
 * Reads go through readAggregate, which checks an auxiliary column before the main store, and the
 * scopes feed partial cell sets and per-scope location iteration.
 */
package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AbstractCellSet;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.PartialCellSet;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IDirectCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.ChunkedColumn;
import com.ixdaro.tech.chunks.internal.column.impl.ColumnBoolean;
import com.ixdaro.tech.chunks.internal.column.impl.LazyChunkedColumn;
import com.ixdaro.tech.chunks.internal.cursor.impl.LongArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IClone;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.list.array.TIntArrayList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Implementation for an {@link IScopedCellSet}.
 *
 * <p>Cells are stored as raw data in a {@link IAggregateStore aggregate store}
 *
 */
public class ScopedCellSet extends AbstractCellSet implements IScopedCellSet, Externalizable {
  private static final long serialVersionUID = 6160883202194181046L;

  /**
   * Shared lock for every auxiliary view onto a main-store column, so buffered writers for
   * different measures that land in the same aggregate store serialize their flushes with each
   * other.
   */
  protected final Lock aggregatesLock = new ReentrantLock();

  /**
   * One lock per auxiliary measure name, looked up by buffered writers on their first flush;
   * putIfAbsent keeps the first lock registered for a name.
   */
  protected final ConcurrentMap<String, Lock> auxiliaryAggregatesLock = new ConcurrentHashMap<>();

  /**
   * Maps each scope location to the row ids written under it; entries are created on demand by
   * getOrCreateScope, and no method here removes one.
   */
  @Getter protected final ConcurrentMap<ILocation, IScope> scopes;

  /** Constructor. */
  public ScopedCellSet() {
    this(new AggregateStore(List.of(), true));
  }

  /**
   * Constructor.
   *
   * @param measures the measures stored by this
   */
  public ScopedCellSet(final Collection<? extends IAggregatedMeasure> measures) {
    // Copies the collection into an array so the array constructor builds the store in the
    // collection's iteration order.
    this(measures.toArray(new IAggregatedMeasure[measures.size()]));
  }

  /**
   * Constructor.
   *
   * @param measures the measures stored by this
   */
  public ScopedCellSet(final IAggregatedMeasure[] measures) {
    this(new AggregateStore(Arrays.asList(measures), true));
  }

  /**
   * Constructor.
   *
   * @param aggregateStore aggregate store to use
   */
  public ScopedCellSet(final IAggregateStore aggregateStore) {
    super(aggregateStore);
    this.scopes = new ConcurrentHashMap<>();
  }

  /** {@inheritDoc} */
  @Override
  protected ConcurrentMap<String, IColumn<?>> createAuxiliaryStore() {
    // A concurrent map lets buffered writers on several threads register auxiliary columns through
    // putIfAbsent without extra locking.
    return new ConcurrentHashMap<String, IColumn<?>>();
  }

  /** {@inheritDoc} */
  @Override
  public void forEachCell(ICellProcedure procedure) {
    // Passes the main store's measures plus the auxiliary ones; availableMeasures builds them from
    // a HashSet, so their order is not stable.
    forEachCell(procedure, availableMeasures());
  }

  /** {@inheritDoc} */
  @Override
  public void forEachCell(final ICellProcedure procedure, final String... selectedMeasures) {
    // Visits rows in row-id order and, within each row, measures in the given order; null values
    // are skipped without calling the procedure, and a false return from the procedure ends the
    // whole traversal at once.
    final int nbLocations = locations.size();

    for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
      final ILocation location = locations.read(aggregateId);
      for (final String selectedMeasure : selectedMeasures) {
        final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
        if (selectedValue != null && !procedure.execute(location, selectedMeasure, selectedValue))
          return;
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public Set<ILocation> getLocations() {
    final int nbLocations = locations.size();
    // Builds a new set on each call, sized from the dictionary, so writes made afterwards do not
    // show up in the returned set.
    final Set<ILocation> locationSet = new HashSet<>(nbLocations);
    for (int i = 0; i < nbLocations; i++) locationSet.add(locations.read(i));
    return locationSet;
  }

  /** {@inheritDoc} */
  @Override
  public int getLocationCount(final ILocation scope) {
    // An unknown scope counts as zero; a point scope yields 0 or 1, and a range scope yields the
    // number of row ids it has collected.
    final IScope targetScope = this.scopes.get(scope);
    if (targetScope != null) return targetScope.getLocationCount();
    return 0;
  }

  /**
   * Get the value of a cell.
   *
   * @param location {@link ILocation location} of the cell
   * @param measure name of the measure
   * @return the aggregated value or <code>null</code> if no value was found at this location
   */
  @Override
  public Object getCellValue(final ILocation location, final String measure) {
    // For a location that is not in the dictionary, getPosition gives a negative position, which
    // the row-id overload turns into null.
    return getCellValue(this.locations.getPosition(location), measure);
  }

  /**
   * Get the value of a cell.
   *
   * @param rowId the position or <code>-1</code> if the position is unknown
   * @param measure name of the measure
   * @return the aggregated value or <code>null</code> if no value was found at this position
   */
  @Override
  public Object getCellValue(int rowId, final String measure) {
    // If the position is known, this is the fastest way to get the data
    if (rowId >= 0) return readAggregate(rowId, measure);
    else return null;
  }

  @Override
  public ILocation getLocation(int rowId) {
    // Checks bounds against the dictionary size, so a -1 from getRowId or a stale id returns null
    // rather than throwing.
    if (rowId >= 0 && rowId < this.locations.size()) return this.locations.read(rowId);
    // -1 or unexpectedly high
    return null;
  }

  @Override
  public int getRowId(ILocation location) {
    return this.locations.getPosition(location);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isEmpty() {
    // A null dictionary counts as empty, as does a dictionary with no entries.
    return null == this.locations || this.locations.size() == 0;
  }

  public void ensureCapacity(int capacity) {
    // Grows the main store and every auxiliary column together so later writes below this capacity
    // need no further allocation; views onto main-store columns pass the request on to the same
    // store.
    aggregates.ensureCapacity(capacity);
    // Same for auxiliary stores
    for (IColumn<?> auxiliary : this.auxiliaryAggregates.values()) auxiliary.ensureCapacity(capacity);
  }

  /** {@inheritDoc} */
  @Override
  public String[] availableMeasures() {
    // Merges the main store's measure names with the auxiliary names; a name present in both
    // appears once because of the set.
    final Set<String> availableMeasures = new HashSet<>(aggregates.getAvailableMeasures());
    availableMeasures.addAll(auxiliaryAggregates.keySet());
    return availableMeasures.toArray(new String[availableMeasures.size()]);
  }

  /**
   * Retrieve the bitmap of all location positions contributing to a given list of scopes.
   *
   * @param scopes list of scopes to take into account to locate from the returned bitmap
   * @return the bitmap of positions with the given scopes
   */
  protected IBitmap computeContribution(final Collection<ILocation> scopes) {
    // ORs the rows of each known scope into a new bitmap, holding that scope's monitor, which
    // writers also hold while adding ids; scopes missing from the map add nothing. Example: a
    // point scope at row 3 and a range scope with rows {1,5} give {1,3,5}.
    final IBitmap scopesFilter = new Bitmap();
    for (final ILocation scopeLocation : scopes) {
      final IScope scopeFilter = this.scopes.get(scopeLocation);
      if (scopeFilter != null) {
        synchronized (scopeFilter) {
          scopeFilter.contributeTo(scopesFilter);
        }
      }
    }
    return scopesFilter;
  }

  @Override
  public ICellSet getPartialCellSet(
      final Collection<ILocation> scopes, final Collection<String> measures) {
    final IBitmap scopesFilter = computeContribution(scopes);
    // A null measure list means all available measures, taken at this moment, so auxiliary
    // measures created later are not part of the result.
    final Collection<String> selectedMeasures =
        measures == null ? Arrays.asList(availableMeasures()) : measures;
    return new PartialCellSet<>(this, scopesFilter, selectedMeasures);
  }

  public void writeDirect(final ILocation singleLocation, final IAggregateStore aggregateRow) {
    // Only point locations can own a row; range locations appear only as scope keys.
    if (singleLocation.isRange())
      throw new IllegalArgumentException(
          "Cannot write the range location '"
              + singleLocation
              + "' on a writable cellset.");
    // map returns the row id, adding the location when it is new, so writing the same location
    // twice targets the same row.
    final int aggregateId = this.locations.map(singleLocation);
    writeDirect(aggregateId, aggregateRow);
  }

  public void writeDirect(final int aggregateId, final IAggregateStore aggregateRow) {
    // The id must already be mapped, since its location is read back; that location becomes its
    // own point scope, which accepts only this one id.
    final ILocation location = this.locations.read(aggregateId);
    final IScope scope = getOrCreateScope(location);
    // Scope and store are grown to aggregateId + 1 first so that row aggregateId is addressable.
    scope.ensureCapacity(aggregateId + 1);
    scope.add(aggregateId);
    aggregates.ensureCapacity(aggregateId + 1);
    // A new binding is built on each call and the source row is always row 0 of aggregateRow.
    final IAggregationBinding binding = aggregates.bindAggregates(aggregateRow);
    binding.copy(0, aggregateId);
  }

  /** {@inheritDoc} */
  @Override
  public IDirectCellSetWriter createDirectCellSetWriter(
      final ILocation scope, final IAggregateStore aggregateStore) {
    // The binding built by bindAggregates links this cell set's store to the given store; the
    // writer copies bound rows through it.
    return new DirectCellSetWriter(scope, this.aggregates.bindAggregates(aggregateStore));
  }

  public IDirectCellSetWriter createDirectPartialCellSetWriter(
      final ILocation scope, final IAggregateStore aggregateStore) {
    // Differs from createDirectCellSetWriter only in building the binding with
    // partialBindAggregates.
    return new DirectCellSetWriter(scope, this.aggregates.partialBindAggregates(aggregateStore));
  }

  /** {@inheritDoc} */
  @Override
  public IBufferedCellSetWriter createBufferedCellSetWriter(
      final ILocation scope, final String measureName, final int dataType) {
    // The numeric data type is turned into a ContentType here and back into a column type code
    // inside the writer.
    return new BufferedCellSetWriter<>(scope, measureName, ContentType.fromType(dataType));
  }

  @Override
  @SneakyThrows
  public void forEachLocation(final ILocationProcedure procedure, final ILocation scope) {
    // Iterates a clone taken under the scope's monitor, so writers can keep adding ids while the
    // procedure runs; ids added after the clone are not visited. An unknown scope visits nothing.
    final IScope scopeFilter = this.scopes.get(scope);
    if (scopeFilter != null) {
      final IScope cloned;
      synchronized (scopeFilter) {
        cloned = scopeFilter.clone();
      }
      cloned.forEachEntry(
          aggregateId -> {
            final ILocation location = this.locations.read(aggregateId);
            return procedure.execute(location, aggregateId);
          });
    }
  }

  @Override
  public String toString() {
    // One line per row: the location, then measure=value for every available measure, with null
    // printed for missing cells.
    final StringBuilder sb = new StringBuilder();
    final String[] availableMeasures = availableMeasures();
    final int nbLocations = this.locations.size();

    for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
      final ILocation location = this.locations.read(aggregateId);
      sb.append(location + " ");
      for (int i = 0; i < availableMeasures.length; i++) {
        final String selectedMeasure = availableMeasures[i];
        final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
        sb.append(selectedMeasure + "=" + selectedValue + " , ");
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  /** {@inheritDoc} */
  @Override
  public Object readAggregate(int position, String selectedMeasure) {
    // Negative positions come from unmapped locations and read as null.
    if (position < 0) return null;

    // An auxiliary column of that name is read instead of the main store; views onto main-store
    // columns then apply their own readability rule rather than the count test below.
    final IColumn<?> auxiliaryColumn = this.auxiliaryAggregates.get(selectedMeasure);
    if (auxiliaryColumn != null) return auxiliaryColumn.read(position);
    else {
      final IAggregateStore aggregatesStore = this.aggregates;
      // -1 means the main store has no column for this measure.
      final int columnIdx = aggregatesStore.getColumnIndex(selectedMeasure);
      // A cell is treated as present only when its row is allocated and its contributor count is
      // positive. The count view stores a count written into an empty row as negative (see
      // AuxiliaryCountColumn); the other columns of such a row were not aggregated.
      if ((columnIdx != -1)
          && (position < aggregatesStore.capacity())
          && (aggregatesStore.count(position) > 0)) {
        return aggregatesStore.read(position, columnIdx);
      } else return null;
    }
  }

  protected IScope getOrCreateScope(final ILocation location) {
    // A thread that loses the putIfAbsent race adopts the scope the other thread stored, so all
    // callers for one location share a single scope instance. Range locations get a bitmap-backed
    // scope, point locations a single-index scope.
    IScope scopeFilter = this.scopes.get(location);
    if (scopeFilter == null) {
      scopeFilter = location.isRange() ? new RangeScope() : new PointScope();
      final IScope conc = this.scopes.putIfAbsent(location, scopeFilter);
      if (conc != null) {
        scopeFilter = conc;
      }
    }
    return scopeFilter;
  }

  /**
   * Returns the column that buffered writes for a measure go to, creating it on first use. A
   * measure with a main-store column gets a view onto that column, the contributors count gets the
   * signed-count view, and any other measure gets a lazy chunked column of the given type with its
   * own lock.
   */
  protected <T> IColumn<T> getOrCreateAuxiliaryAggregate(String measure, int dataType) {
    @SuppressWarnings("unchecked")
    IColumn<T> auxiliary = (IColumn<T>) this.auxiliaryAggregates.get(measure);
    if (auxiliary == null) {
      final int columnIdx = this.aggregates.getColumnIndex(measure);
      final Lock columnLock;
      if (columnIdx != -1) {
        columnLock = this.aggregatesLock;
        // The contributors count is stored with a sign convention, so it needs its dedicated view
        // rather than the generic nullable one.
        if ("contributors.COUNT".equals(measure)) {
          auxiliary = (IColumn<T>) new AuxiliaryCountColumn(this.aggregates);
        } else {
          auxiliary = new AuxiliaryNullableColumn<>(this.aggregates, columnIdx);
        }
      } else {
        auxiliary = new LazyChunkedColumn<>(dataType, this.aggregates.getChunkSize(), true, null);
        columnLock = new ReentrantLock();
      }
      // The lock is registered before the column is published, so a thread that finds the column
      // in the map also finds a lock; under a race the map keeps one lock and one column per name,
      // and the loser's objects are dropped.
      this.auxiliaryAggregatesLock.putIfAbsent(measure, columnLock);
      @SuppressWarnings({"unchecked", "rawtypes"})
      final ConcurrentMap<String, IColumn<?>> auxiliaryAggregates =
          (ConcurrentMap) this.auxiliaryAggregates;
      @SuppressWarnings("unchecked")
      final IColumn<T> conc = (IColumn<T>) auxiliaryAggregates.putIfAbsent(measure, auxiliary);
      if (conc != null) {
        auxiliary = conc;
      }
    }
    return auxiliary;
  }

  protected class BufferedCellSetWriter<T> extends ABufferedCellSetWriter {
    /**
     * Buffer size at which a flush is attempted; also the chunk size and initial capacity of the
     * value cache.
     */
    public static final int FLUSH_LIMIT = 32;
    /** scope of the cellset */
    protected final ILocation scope;
    /** filter of the scope */
    protected final IScope scopeFilter;
    /** Measure of the writer */
    protected final String measure;
    /** local location update logic */
    protected final List<ILocation> locationCache;
    /** local location update logic */
    protected final TIntArrayList aggregateIdCache;
    /** local value update logic */
    private final int dataType;

    /**
     * Buffered values in arrival order: row i holds the value for entry i of locationCache and
     * aggregateIdCache.
     */
    protected final IColumn<T> valueCache;
    private final IArrayCursor valueCacheCursor;
    /** local location update logic */
    protected int toMapCount;
    /** local location update logic */
    protected int maxAggregateId;
    /**
     * Resolved on the first flush, so a writer that never flushes creates no auxiliary column.
     */
    private IColumn<T> destinationColumn;
    private IArrayCursor destinationColumnCursor;
    /**
     * Lock registered for the destination column, fetched along with it; null until the first
     * flush.
     */
    private Lock lock;

    /**
     * Constructor.
     *
     * @param scope scope of the cellset
     * @param measure Measure of interest
     * @param type Type of data
     */
    public BufferedCellSetWriter(final ILocation scope, final String measure, final ContentType type) {
      this.locationCache = new ArrayList<>();
      this.aggregateIdCache = new TIntArrayList();
      this.toMapCount = 0;
      // Starts at -1 so that the first appended id, even 0, raises it; flushes size the scope and
      // column to maxAggregateId + 1.
      this.maxAggregateId = -1;
      this.measure = measure;
      this.scope = scope;
      this.dataType = getDataType(type);
      this.valueCache = new ChunkedColumn<>(this.dataType, FLUSH_LIMIT, true, null);
      this.valueCache.ensureCapacity(FLUSH_LIMIT);
      this.valueCacheCursor = this.valueCache.createArrayCursor();
      // The scope is registered when the writer is built, so it is in the scopes map even if
      // nothing is ever written.
      this.scopeFilter = getOrCreateScope(scope);
    }

    /**
     * Maps the content type to a column type code; any type not listed falls back to the object
     * type.
     */
    private static int getDataType(final ContentType type) {
      final int i;
      switch (type) {
        case BOOLEAN:
          i = Types.TYPE_BOOLEAN;
          break;
        case INTEGER:
          i = Types.TYPE_INT;
          break;
        case LONG:
          i = Types.TYPE_LONG;
          break;
        case FLOAT:
          i = Types.TYPE_FLOAT;
          break;
        case DOUBLE:
          i = Types.TYPE_DOUBLE;
          break;
        default:
          i = Types.TYPE_OBJECT;
          break;
      }
      return i;
    }

    /** {@inheritDoc} */
    @Override
    public void write(final ILocation location, final Object aggregateReference) {
      // Null values are dropped before buffering, so they never take a buffer row or reach the
      // column.
      if (aggregateReference == null) return;
      final int row = appendLocation(location);
      this.valueCache.write(row, aggregateReference);
      tryFlush();
    }

    /** {@inheritDoc} */
    @Override
    public void writeBoolean(final ILocation location, final boolean aggregate) {
      final int row = appendLocation(location);
      this.valueCache.writeBoolean(row, aggregate);
      tryFlush();
    }

    /** {@inheritDoc} */
    @Override
    public void writeInt(final ILocation location, final int aggregate) {
      final int row = appendLocation(location);
      this.valueCache.writeInt(row, aggregate);
      tryFlush();
    }

    /** {@inheritDoc} */
    @Override
    public void writeLong(final ILocation location, final long aggregate) {
      final int row = appendLocation(location);
      this.valueCache.writeLong(row, aggregate);
      tryFlush();
    }

    /** {@inheritDoc} */
    @Override
    public void writeFloat(final ILocation location, final float aggregate) {
      final int row = appendLocation(location);
      this.valueCache.writeFloat(row, aggregate);
      tryFlush();
    }

    /** {@inheritDoc} */
    @Override
    public void writeDouble(final ILocation location, final double aggregate) {
      final int row = appendLocation(location);
      this.valueCache.writeDouble(row, aggregate);
      tryFlush();
    }

    private int appendLocation(final ILocation location) {
      // Scope membership is only checked when assertions are enabled.
      assert LocationUtil.belongsToScope(this.scope, location)
          : "The location '" + location + "' does not belong to the scope '" + this.scope + "'.";

      // Range locations are refused even when assertions are off, since they have no row of their
      // own.
      if (location.isRange())
        throw new IxdaRoRuntimeException("Cannot write to range location " + location);

      // The buffer row is the count of entries before this one, keeping the location, id and value
      // caches aligned. A known location gets its row id now; an unknown one keeps a negative id
      // and is counted for mapping at flush.
      final int row = this.locationCache.size();
      this.locationCache.add(location);
      final int aggregateId = ScopedCellSet.this.locations.getPosition(location);
      this.aggregateIdCache.add(aggregateId);
      if (aggregateId < 0) {
        this.toMapCount++;
      }
      if (aggregateId > this.maxAggregateId) {
        this.maxAggregateId = aggregateId;
      }
      return row;
    }

    private void tryFlush() {
      // Fires whenever the buffer size is a multiple of FLUSH_LIMIT (32, 64, ...); if a flush
      // could not take the lock, the buffer keeps growing and the next attempt comes 32 writes
      // later.
      if (this.locationCache.size() % FLUSH_LIMIT == 0) {
        doFlush(false);
      }
    }

    /** {@inheritDoc} */
    @Override
    public void flush() {
      // A forced flush waits for the lock, so a non-empty buffer is always written out.
      doFlush(true);
    }

    protected void doFlush(final boolean force) {
      // Easy case
      if (this.locationCache.isEmpty()) return;

      // Map
      if (this.toMapCount > 0) {
        // Mapping runs under the dictionary's monitor so concurrent writers' map calls are
        // serialized. The loop stops once every negative id is replaced; later entries were
        // already counted in maxAggregateId when appended. Example: ids [5,-1,2] with one to map
        // become [5,7,2] with max 7, and the loop ends at index 1.
        synchronized (locations) {
          for (int i = 0; (i < this.aggregateIdCache.size()) && (this.toMapCount > 0); i++) {
            int aggId = this.aggregateIdCache.getQuick(i);
            if (aggId < 0) {
              aggId = ScopedCellSet.this.locations.map((this.locationCache.get(i)));
              this.aggregateIdCache.setQuick(i, aggId);
              this.toMapCount--;
            }
            if (aggId > this.maxAggregateId) {
              this.maxAggregateId = aggId;
            }
          }
        }
      }

      // scope filter
      final IScope currentScopeFilter = this.scopeFilter;
      if (currentScopeFilter != null) {
        // Ids are added under the scope's monitor, the same monitor that computeContribution and
        // forEachLocation take.
        synchronized (currentScopeFilter) {
          // Capacity maxAggregateId + 1 covers every id in the batch.
          currentScopeFilter.ensureCapacity(this.maxAggregateId + 1);
          // Fill it
          final int numAggregates = this.aggregateIdCache.size();
          for (int i = 0; i < numAggregates; i++) {
            currentScopeFilter.add(this.aggregateIdCache.getQuick(i));
          }
        }
      }

      // Data

      // write local value cache into globalCache
      // get column to ensure it exists
      final IColumn<T> column = getOrCreateDestinationColumn();

      // With force, the condition short-circuits before tryLock, so the lock is taken once on
      // either path and the single unlock in finally balances it. If a non-forced attempt fails,
      // the ids are mapped and in the scope but the values stay buffered; a later flush only
      // re-adds the same ids to the scope.
      if (force || this.lock.tryLock()) {
        // if flushing is forced, force locking
        if (force) {
          this.lock.lock();
        }
        try {
          // alloc
          column.ensureCapacity(this.maxAggregateId + 1);
          // write
          final int numAggregates = this.aggregateIdCache.size();
          for (int i = 0; i < numAggregates; i++) {
            this.valueCacheCursor.moveToPosition(i);
            // Copies the value at buffer row i into column row aggregateIdCache[i]; a location
            // buffered twice is copied twice, and the later value stays.
            this.destinationColumnCursor.moveToPosition(this.aggregateIdCache.getQuick(i));
            this.valueCacheCursor.copyInto(this.destinationColumnCursor);
          }
        } finally {
          this.lock.unlock();
        }
        // The buffers are reset only after a successful write; the value cache is not cleared
        // because the next round overwrites it from row 0.
        this.locationCache.clear();
        this.aggregateIdCache.clear();
        this.toMapCount = 0;
        this.maxAggregateId = -1;
      } else {
        // Lock not available: keep buffering
        this.valueCache.ensureCapacity(this.locationCache.size() + FLUSH_LIMIT);
      }
    }

    private IColumn<T> getOrCreateDestinationColumn() {
      if (this.destinationColumn == null) {
        // The nullable variant of the writer's type only matters when a new lazy column has to be
        // created.
        this.destinationColumn =
            getOrCreateAuxiliaryAggregate(this.measure, Types.setNullable(this.dataType));
        this.destinationColumnCursor = this.destinationColumn.createArrayCursor();
        // This is the lock registered together with the column in getOrCreateAuxiliaryAggregate.
        this.lock = ScopedCellSet.this.auxiliaryAggregatesLock.get(this.measure);
      }
      return this.destinationColumn;
    }
  }

  /** Direct writer. */
  protected class DirectCellSetWriter implements IDirectCellSetWriter {
    /** scope of the cellset */
    protected final ILocation scopeLocation;
    /** Scope filter associated with {@link #scopeLocation} */
    protected final IScope scope;

    /**
     * Aggregate store bound to an external row of data
     *
     * @see IAggregateStore#bindAggregates(IAggregateStore)
     */
    protected final IAggregateStoreBinding binding;

    /**
     * Constructor.
     *
     * @param scope scope of the filter
     * @param binding Aggregate store bound to an external row of data
     */
    public DirectCellSetWriter(final ILocation scope, final IAggregateStoreBinding binding) {
      this.binding = binding;
      this.scopeLocation = scope;
      // Resolving the scope here registers it in the scopes map when the writer is built.
      this.scope = getOrCreateScope(scope);
    }

    /** {@inheritDoc} */
    @Override
    public void write(final ILocation location, final int aggregateReference) {
      if (location.isRange())
        throw new IllegalArgumentException(
            "Cannot write the range location '"
                + location
                + "' on a writable cellset.");

      assert LocationUtil.belongsToScope(this.scopeLocation, location)
          : "The location '"
              + location
              + "' does not belong to the scope '"
              + this.scopeLocation
              + "'.";
      // Unlike the buffered writer, each write maps its location at once.
      final int aggregateId = ScopedCellSet.this.locations.map(location);
      if (this.scope != null) {
        this.scope.ensureCapacity(aggregateId + 1);
        this.scope.add(aggregateId);
      }

      ScopedCellSet.this.aggregates.ensureCapacity(aggregateId + 1);
      // aggregateReference is the source row in the bound store, and aggregateId is the
      // destination row in this cell set.
      this.binding.copy(aggregateReference, aggregateId);
    }
  }

  /**
   * A scope matches an {@link ILocation}'s semantic.<br>
   * If the location is a range location, then the scope matches potentially multiple location
   * instances.<br>
   * If the location is a point location, then the scope matches a single possible location
   * instance.
   */
  public interface IScope extends IClone<IScope>, Serializable {
    /**
     * Records a row id as belonging to the scope.
     */
    void add(int index);

    /**
     * Adds the scope's row ids into the given bitmap; computeContribution uses this to gather
     * several scopes into one bitmap.
     */
    void contributeTo(IBitmap bitmap);

    /**
     * The range implementation ANDs its bitmap with the given one; the point implementation leaves
     * the bitmap unchanged.
     */
    void restrainIn(IBitmap bitmap);

    void forEachEntry(IMatchProcedure procedure);

    int getLocationCount();

    void ensureCapacity(int capacity);
  }

  /**
   * Scope matching a range location.<br>
   * Collects the positions of multiple locations associated with the same {@link ScopedCellSet}
   * instance in a bitmap.
   */
  public static class RangeScope implements IScope {
    private static final long serialVersionUID = -9126170585841104145L;
    private Bitmap bitmap;

    public RangeScope() {
      this.bitmap = new Bitmap();
    }

    @Override
    public RangeScope clone() {
      try {
        final RangeScope clone = (RangeScope) super.clone();
        // A deep copy keeps a clone iterated outside the monitor unaffected by later add calls on
        // the original.
        clone.bitmap = this.bitmap.deepCopy();
        return clone;
      } catch (final CloneNotSupportedException e) {
        throw new IxdaRoRuntimeException("Cannot clone " + this, e);
      }
    }

    @Override
    public void add(int index) {
      this.bitmap.set(index);
    }

    @Override
    public void contributeTo(IBitmap bitmap) {
      this.bitmap.or(bitmap, bitmap);
    }

    @Override
    public void restrainIn(IBitmap bitmap) {
      this.bitmap.and(bitmap, bitmap);
    }

    @Override
    public int getLocationCount() {
      return this.bitmap.cardinality();
    }

    @Override
    public void forEachEntry(IMatchProcedure procedure) {
      this.bitmap.forEachBit(procedure);
    }

    @Override
    public void ensureCapacity(int capacity) {
      // Passes the highest row index, capacity - 1 computed as a long, to Bitmap's sizing helper.
      this.bitmap.ensureCapacity(Bitmap.computeTargetCapacity(capacity - 1L));
    }
  }

  protected static class PointScope implements IScope {
    private static final long serialVersionUID = 1L;
    /**
     * Row id of the single location, or -1 while none has been added.
     */
    protected int index;

    protected PointScope() {
      this(-1);
    }

    private PointScope(int pos) {
      this.index = pos;
    }

    @Override
    public void add(int index) {
      // Accepts the first id and repeats of it; a different id is refused. Example: add(4) then
      // add(4) keeps 4, while add(4) then add(6) throws.
      if (this.index < 0 || this.index == index) this.index = index;
      else
        throw new IllegalStateException(
            MessageUtil.formMessage(
                "A PointScope can be associated to only one Location. Enable assertions to get a more detailed message."));
    }

    @Override
    public void contributeTo(IBitmap bitmap) {
      if (index >= 0) bitmap.set(index);
    }

    @Override
    public void restrainIn(IBitmap bitmap) {
      return;
    }

    @Override
    public PointScope clone() {
      // A copy by value is enough, since the whole state is one int.
      return new PointScope(index);
    }

    @Override
    public void forEachEntry(IMatchProcedure forEach) {
      if (this.index >= 0) forEach.match(index);
    }

    @Override
    public int getLocationCount() {
      return index >= 0 ? 1 : 0;
    }

    @Override
    public void ensureCapacity(int capacity) {}
  }

  /**
   * Auxiliary measure implementation, mapping to a measure of the {@link ICellSet}'s {@link
   * IAggregateStore store}.
   *
   * @param <T> Type of the measure, mapped to a different one in the {@link #store original store}
   */
  protected abstract static class AAuxiliaryColumn<T> implements IColumn<T>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The backing store is shared with the cell set; views hold no values of their own, only an
     * index into the store's columns.
     */
    protected IAggregateStore store;
    protected int columnIdx;

    protected AAuxiliaryColumn() {}

    protected AAuxiliaryColumn(final IAggregateStore store, final int columnIdx) {
      this.store = store;
      this.columnIdx = columnIdx;
    }

    @Override
    public int ensureCapacity(int capacity) {
      // Growth applies to the whole shared store, so every column in it grows.
      return this.store.ensureCapacity(capacity);
    }

    @Override
    public int growCapacity(int targetCapacity) {
      final int capacity = getCapacity();
      if (capacity < targetCapacity) {
        // Asks for at least double the current capacity to spread out repeated growth. Example:
        // capacity 100 and target 120 requests 200.
        return ensureCapacity(Math.max(targetCapacity, capacity << 1));
      } else {
        return capacity;
      }
    }

    @Override
    public int getCapacity() {
      return this.store.capacity();
    }
  }

  /**
   * Mapping to another column of the other measure {@link IColumn}. This implementation is used for
   * non count measure which need to keep track of the nullity on their own.
   *
   * @param <T> Type of the measure
   * @see AuxiliaryCountColumn
   */
  protected static class AuxiliaryNullableColumn<T> extends AAuxiliaryColumn<T> {
    private static final long serialVersionUID = 3L;
    /**
     * Marks rows written through this view; reads also accept rows that the store counts as
     * aggregated.
     */
    protected ColumnBoolean isNotNull;

    public AuxiliaryNullableColumn() {
      super();
    }

    public AuxiliaryNullableColumn(final IAggregateStore store, int columnIdx) {
      super(store, columnIdx);
      // Needs to keep track of non null values itself
      final int chunkSize =
          store instanceof AggregateStore ? ((AggregateStore) store).getChunkSize() : 1 << 10;
      this.isNotNull = new ColumnBoolean(chunkSize, true);
      this.isNotNull.ensureCapacity(store.capacity());
    }

    @Override
    public boolean isNull(int row) {
      return !isReadable(row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read(final int row) {
      return isReadable(row) ? (T) this.store.read(row, this.columnIdx) : null;
    }

    public boolean isReadable(int row) {
      // Example: a row whose store count is 2 is readable even if never written here; a row with
      // count -3 is readable only if it was written through this view.
      final ColumnBoolean currentIsNotNull = this.isNotNull;
      final IAggregateStore store = this.store;
      // A row is readable if it was written through this view or if the main store has a positive
      // contributor count there. Values aggregated directly into the store therefore remain
      // visible; a negative count is a count written through the count view into an empty row.
      return (row < currentIsNotNull.getCapacity()) && currentIsNotNull.readBoolean(row)
          || (row < store.capacity()) && (store.count(row) > 0);
    }

    @Override
    public void write(int row, Object data) {
      // Nulls are refused because nullity is tracked by the isNotNull flags, not by the stored
      // value.
      if (data == null) throw new IllegalArgumentException("Cannot write null");
      // Each typed write marks the row readable first and then stores the value in the mapped
      // column.
      this.isNotNull.writeBoolean(row, true);
      this.store.write(row, this.columnIdx, data);
    }

    @Override
    public void writeBoolean(int row, boolean booleanValue) {
      this.isNotNull.writeBoolean(row, true);
      this.store.writeBoolean(row, this.columnIdx, booleanValue);
    }

    @Override
    public void writeInt(int row, int intValue) {
      this.isNotNull.writeBoolean(row, true);
      this.store.writeInt(row, this.columnIdx, intValue);
    }

    @Override
    public void writeLong(int row, long longValue) {
      this.isNotNull.writeBoolean(row, true);
      this.store.writeLong(row, this.columnIdx, longValue);
    }

    @Override
    public void writeDouble(int row, double doubleValue) {
      this.isNotNull.writeBoolean(row, true);
      this.store.writeDouble(row, this.columnIdx, doubleValue);
    }

    @Override
    public void writeFloat(int row, float floatValue) {
      this.isNotNull.writeBoolean(row, true);
      this.store.writeFloat(row, this.columnIdx, floatValue);
    }

    @Override
    public int ensureCapacity(int capacity) {
      // The flag column is separate from the store, so it has to grow along with it.
      this.isNotNull.ensureCapacity(capacity);
      return super.ensureCapacity(capacity);
    }

    @Override
    public IArrayCursor createArrayCursor() {
      return new ObjectArrayCursor(this);
    }
  }

  /** Auxiliary measure dedicated to the number of contributors. No null check is needed for it. */
  protected static class AuxiliaryCountColumn extends AAuxiliaryColumn<Long> {
    private static final long serialVersionUID = 2L;

    public AuxiliaryCountColumn(final IAggregateStore store) {
      // The view's column is the store's count column rather than a measure column.
      super(store, store.getCountColumnIndex());
    }

    @Override
    public boolean isNull(int row) {
      // A zero count means no contributor, whatever the sign.
      return this.readLong(row) == 0L;
    }

    @Override
    public Long read(final int row) {
      final long count = this.readLong(row);
      // Zero reads as null; otherwise the magnitude is returned boxed.
      return count != 0L ? count : null;
    }

    @Override
    public void write(int row, Object data) {
      // A null argument fails on unboxing.
      this.writeLong(row, (Long) data);
    }

    // COUNT LOGIC :
    // negative values == input

    @Override
    public long readLong(int row) {
      final IAggregateStore store = this.store;
      // Rows beyond capacity read as 0. The sign is dropped: a count written into an empty row is
      // stored negative, so -3 and 3 both read as 3.
      final long count = row < store.capacity() ? store.count(row) : 0L;
      if (count < 0) {
        return -count;
      } else {
        return count;
      }
    }

    @Override
    public void writeLong(int row, long data) {
      final IAggregateStore store = this.store;
      final int columnIdx = this.columnIdx;
      // A positive stored count marks an aggregated row, which takes the value as given; at 0 or
      // below the value is stored negated. Example: writing 3 into an empty row stores -3, and a
      // row holding 5 becomes 3.
      if (store.readLong(row, columnIdx) > 0) store.writeLong(row, columnIdx, data);
      else store.writeLong(row, columnIdx, -data);
    }

    @Override
    public void writeInt(int row, int data) {
      // Widened to long and handled like writeLong.
      this.writeLong(row, data);
    }

    // The number of contributors is a long: the other typed writes are refused.
    @Override
    public void writeBoolean(int row, boolean data) {
      throw new UnsupportedOperationException("The contributors count column only holds longs.");
    }

    @Override
    public void writeFloat(int row, float data) {
      throw new UnsupportedOperationException("The contributors count column only holds longs.");
    }

    @Override
    public void writeDouble(int row, double data) {
      throw new UnsupportedOperationException("The contributors count column only holds longs.");
    }

    @Override
    public void addLong(int row, long addedValue) {
      final IAggregateStore store = this.store;
      final int columnIdx = this.columnIdx;
      final long storedValue = store.readLong(row, columnIdx);
      // Adds while keeping the sign: 5 plus 2 gives 7, -5 plus 2 gives -7, and an empty row at 0
      // plus 2 gives -2.
      if (storedValue > 0) store.writeLong(row, columnIdx, storedValue + addedValue);
      else store.writeLong(row, columnIdx, storedValue - addedValue);
    }

    @Override
    public IArrayCursor createArrayCursor() {
      return new LongArrayCursor(this);
    }
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // The order here must match readExternal: store, auxiliary map, scopes, then the location
    // count and each location.
    out.writeObject(this.aggregates);
    out.writeObject(this.auxiliaryAggregates);
    out.writeObject(this.scopes);
    final IDictionary<? extends ILocation> locations = this.locations;
    final int numLocations = locations.size();
    out.writeInt(numLocations);
    for (int i = 0; i < numLocations; i++) {
      // Locations are written in row-id order and mapped back in that order on read; this relies
      // on the dictionary giving ids in mapping order, so that location i matches row i of the
      // store and the ids held in the scopes.
      InternalLocationUtil.writeExternal(locations.read(i), out);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads in the same order as writeExternal; auxiliary columns and scopes are added into the
    // maps this instance already holds.
    this.aggregates = (IAggregateStore) in.readObject();
    this.auxiliaryAggregates.putAll((Map<String, ? extends IColumn<?>>) in.readObject());
    this.scopes.putAll((Map<ILocation, ? extends IScope>) in.readObject());
    final int numLocations = in.readInt();
    for (int i = 0; i < numLocations; i++) {
      this.locations.map(InternalLocationUtil.readExternal(in));
    }
  }
}
