package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.drillthrough.DrillthroughProperties;
import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughExecutor;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.DrillthroughRow;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncUtils;
import com.ixdaro.activepivot.core.impl.internal.query.impl.DrillthroughUpdate;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.DrillthroughMaxRowsException;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughUpdate;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.PlainRecordReaderFromDictionarized;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

/**
 * A continuous query which returns the actual rows matching a {@link IDrillthroughQuery
 * drill-through query}.
 *
 * @see DrillthroughRow
 */
public class DrillthroughContinuousQuery
    extends AActivePivotContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate>
    implements IDrillthroughContinuousQuery {

  /** Logger for this class. */
  private static final Logger LOGGER =
      CubeLoggerConstants.CONTINUOUS_QUERY_DRILLTHROUGH_LOGGER;

  /**
   * Name of the property read in doInit that decides whether a commit whose change count reaches
   * the row limit is skipped instead of published.
   */
  public static final String DRILLTHROUGH_MAX_ROWS_FOR_UPDATES =
      "DrillthroughMaxRowsForUpdates";

  /**
   * Parsed with Boolean.parseBoolean, so any value other than "true" (ignoring case) disables
   * skipping.
   */
  public static final String DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES = "false";

  /** Whether we should check the maximum number of returned rows. */
  protected boolean checkMaxRows = false;
  /**
   * The maximum number of rows returned. This value should only be considered if {@link
   * #checkMaxRows} is true. Otherwise, this value should be ignored.
   */
  protected int maxRows = -1;

  /**
   * Flag used to determine if a drillthrough real-time update should be skipped if {@link #maxRows}
   * limit is reached.
   */
  protected boolean maxRowsForUpdates = Boolean.valueOf(DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES);

  /**
   * The headers returned by this query. They are the headers of the query as changes in real-time
   * are constrained to rows that are valid for the current headers.
   */
  protected List<IDrillthroughHeader> headers;

  /**
   * One formatter per visible header, in header order; null when the query is not formatted, in
   * which case format returns tuples unchanged.
   */
  protected IFormatter[] formatters;

  /**
   * New rows after the last update.
   *
   * <p>Writes are synchronized on the map because it can be updated concurrently.
   */
  protected Map<Integer, List<IDrillthroughRow>> added = new TreeMap<>();

  /**
   * Old rows removed after the last update.
   *
   * <p>Writes are synchronized on the map because it can be updated concurrently.
   */
  protected Map<Integer, List<IDrillthroughRow>> removed = new TreeMap<>();

  /**
   * Updated rows before and after the last update, in matching order.
   *
   * <p>Writes are synchronized on the pair because it can be updated concurrently.
   */
  protected IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>>
      updated =
      createUpdatedRows();
  /**
   * The drill-through conditions matching the rows the query was about. Used to detect if a
   * stream operation could impact the query.
   */
  protected final ICondition condition;

  /**
   * For each {@link AliasedField} of the underlying cube selection, a {@link IDictionary
   * dictionary} to decode the selected fields values.
   */
  protected IDictionaryProvider datastoreFieldDictionaries;

  /** The branch impacted by the query. */
  protected final String branch;
  /** Set to true by truncate events so that the next committed update reports the truncation. */
  private volatile boolean truncated = false;

  /**
   * @param queryId which id this query has
   * @param query the underlying one-shot query
   * @param cube to register the query on
   * @throws IxdaRoException thrown during query headers initialization
   */
  public DrillthroughContinuousQuery(
      String queryId,
      IQuery<List<IDrillthroughRow>> query,
      IInternalMultiVersionActivePivot cube)
      throws IxdaRoException {
    super(queryId, query, cube);

    // Checked after super so the cast in getQuery is known to hold for every later call.
    if (!(query instanceof IDrillthroughQuery)) {
      throw new IxdaRoRuntimeException(
          "Unexpected drill-through query "
              + query
              + ". The drill-through query must implement "
              + IDrillthroughQuery.class.getSimpleName());
    }

    // A distributed pivot has no local selection session, so no dictionaries or condition are
    // built and the master branch is assumed.
    if (pivot.isDistributed()) {
      // No condition is built on a distributed pivot
      condition = null;
      this.branch = IEpoch.MASTER_BRANCH_NAME;
    } else {
      IPivotSelectionSession selectionSession =
          ((MultiVersionActivePivot) pivot).getSelectionSession();

      final List<AliasedField> fields =
          selectionSession
              .getCubeSelection()
              .getFields();

      // Indexed like the cube selection fields; a null entry means that field's values are read
      // without decoding.
      final IDictionary<?>[] datastoreFieldDictionariesArray = new IDictionary[fields.size()];
      int i = 0;
      for (final AliasedField field : fields) {
        datastoreFieldDictionariesArray[i++] =
            selectionSession
                .getCubeStreamedView()
                .getQueryResultFormat()
                .getDictionary(field.getAlias())
                .orElse(null);
      }

      // The provider looks up the array by position, so field indexes in incoming records must
      // follow the cube selection field order.
      this.datastoreFieldDictionaries = fieldIndex -> datastoreFieldDictionariesArray[fieldIndex];

      final ActivePivotVersion head = (ActivePivotVersion) pivot.getHead();
      this.condition =
          ((DrillthroughExecutor) head.getDrillthroughExecutor()).buildCondition(getQuery());
      this.branch = head.getEpoch().getBranch();
    }

    // Must run after the condition and dictionaries are set, because readTuple relies on headers
    // and formatters being present before any stream event.
    computeDrillthroughHeaders();
  }

  /**
   * Real-time drillthrough accepts only unpaged queries: a row limit of -1 and a first result of
   * 0, otherwise this throws.
   */
  protected void ensureMaxRowsState() {
    this.maxRows = getQuery().getMaxResults();
    if (this.maxRows != -1) {
      throw new IxdaRoRuntimeException(
          "The parameter " + "maxRows" + " is not supported in drillthrough real-time");
    }
    if (getQuery().getFirstResult() != 0) {
      throw new IxdaRoRuntimeException(
          "The parameter " + "firstResult" + " is not supported in drillthrough real-time");
    }

    IDrillthroughProperties dtProps =
        this.pivot.getContext().get(IDrillthroughProperties.class);

    // The effective limit comes from the drillthrough properties in the pivot context; it replaces
    // the -1 read from the query.
    final DrillthroughUtils.MaxRowsRecord maxRowsRecord =
        DrillthroughUtils.getMaxRowRecord(
            DrillthroughProperties.getMaxRowsWithDefault(dtProps), this.maxRows);
    this.maxRows = maxRowsRecord.maxRows();
    this.checkMaxRows = maxRowsRecord.checkMaxRows();
  }

  protected void computeDrillthroughHeaders() throws IxdaRoException {
    // compute headers for this query
    final List<IDrillthroughHeader> allHeaders =
        ActivePivotSyncUtils.activePivotSyncExec(
            this.pivot.getHead(),
            new ActivePivotSyncUtils.ASimpleAction<List<IDrillthroughHeader>>() {

              @Override
              protected List<IDrillthroughHeader> execute(IActivePivotVersion pivotVersion)
                  throws IxdaRoException {
                return ((IInternalActivePivotVersion) pivotVersion)
                    .getDrillthroughExecutor()
                    .executeHeaders(
                        DrillthroughContinuousQuery.this.getQuery().getLocations(),
                        DrillthroughContinuousQuery.this.getQuery().getMeasures(),
                        true);
              }
            },
            null);
    // Only visible headers are kept, so streamed tuples carry exactly the visible columns, in the
    // same order as the formatters.
    this.headers = DrillthroughExecutor.visibleHeaders(allHeaders);

    this.formatters =
        getQuery().getIsFormatted()
            ? DrillthroughExecutor.getFormatters(
                MdxContextUtil.createCubeFormatter(
                    this.pivot.getHead(), this.pivot.getContext().get(IMdxContext.class)),
                this.headers)
            : null;
  }

  /**
   * Creates a default list of {@link IDrillthroughRow} for the needed updated rows this class
   * maintains. This method will always set the {@link IPair#setLeft(Object)} and {@link
   * IPair#setRight(Object)} with two empty {@link TreeMap}.
   *
   * @return default initialization of a pair of {@link IDrillthroughRow} list for updated rows
   *     behavior defined in this class. Never null.
   */
  public static IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>>
      createUpdatedRows() {
    IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> updated =
        new Pair<>();
    updated.setLeft(new TreeMap<>());
    updated.setRight(new TreeMap<>());
    return updated;
  }

  @Override
  public String getType() {
    return "DRILLTHROUGH";
  }

  @Override
  public IDrillthroughQuery getQuery() {
    return (IDrillthroughQuery) super.getQuery();
  }

  @Override
  public ICondition getCondition() {
    return this.condition;
  }

  @Override
  protected void doInit(Properties properties) throws AgentException {
    if (properties != null) {
      this.maxRowsForUpdates =
          Boolean.parseBoolean(
              properties.getProperty(
                  DRILLTHROUGH_MAX_ROWS_FOR_UPDATES,
                  DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES));
    }
    // Runs before super.doInit so the limit is already set when the query starts listening and
    // serving views.
    ensureMaxRowsState();
    super.doInit(properties);
  }

  @Override
  protected void register() {
    pivot.getDrillthroughContinuousQueryEngine().register(this);
  }

  @Override
  protected void unregister() {
    pivot.getDrillthroughContinuousQueryEngine().unregister(this);
  }

  @Override
  public List<IDrillthroughRow> currentView() throws QueryException {
    setUpUserContexts();

    try {
      final List<IDrillthroughRow> currentView = pivot.execute(query);
      if (currentView == null) {
        return Collections.emptyList();
      }

      final int rowCount = currentView.size();
      // The check is ">=" and the message reports maxRows - 1, so the effective limit is stored as
      // one more than the allowed count: with maxRows 101, 100 rows pass and 101 fail.
      if (this.checkMaxRows && rowCount >= maxRows) {
        throw new DrillthroughMaxRowsException(
            getQuery(),
            "The maximum number of authorized rows ({0}) has been exceeded by a drillthrough",
            maxRows - 1,
            rowCount);
      }

      return currentView;
    } finally {
      // Runs even when the limit check throws, so user contexts set above do not leak to the
      // thread.
      clearUserContexts();
    }
  }

  @Override
  public void recordsAdded(
      int partitionOfOrigin, IRecordBlock<? extends IRecordReader> addedRecords) {
    final Iterator<? extends IRecordReader> it = addedRecords.iterator();
    final List<IDrillthroughRow> tmpAdd = new ArrayList<>();
    final PlainRecordReaderFromDictionarized plainReader =
        createPlainValueReader(addedRecords.getRecordFormat());
    while (it.hasNext()) {
      plainReader.setDictionarizedRecord(it.next());
      final Object[] tuple = readTuple(plainReader);
      // A null tuple means the record produced no row and is dropped.
      if (tuple != null) {
        tmpAdd.add(new DrillthroughRow(tuple));
      }
    }
    add(partitionOfOrigin, tmpAdd);
  }

  protected void add(int partitionId, List<IDrillthroughRow> tmpAdd) {
    synchronized (added) {
      // The first list stored for a partition is the caller's own list and is appended to later,
      // so callers must not reuse it afterwards.
      List<IDrillthroughRow> alreadyAdded = added.get(partitionId);
      if (alreadyAdded == null) {
        // no contention if none already added
        alreadyAdded = tmpAdd;
      } else {
        // exclusive access thanks to this.added lock
        alreadyAdded.addAll(tmpAdd);
      }
      added.put(partitionId, alreadyAdded);
    }
  }

  @Override
  public void recordsDeleted(
      int partitionOfOrigin, IRecordBlock<? extends IRecordReader> deletedRecords) {
    boolean activatedTestingLogs =
        Boolean.parseBoolean(
            System.getProperty("internal.fortests.realtime.drillthrough.logging"));
    final Iterator<? extends IRecordReader> it = deletedRecords.iterator();
    final List<IDrillthroughRow> tmpRemove = new ArrayList<>();
    final PlainRecordReaderFromDictionarized plainReader =
        createPlainValueReader(deletedRecords.getRecordFormat());
    while (it.hasNext()) {
      plainReader.setDictionarizedRecord(it.next());
      final Object[] tuple = readTuple(plainReader);
      if (tuple != null) {
        tmpRemove.add(new DrillthroughRow(tuple));
        if (activatedTestingLogs) {
          LOGGER.log(
              Level.FINEST,
              () ->
                  "Printing Log for " + "TestJsonRealTimeDrillThrough - PIVOT-3980"
                      + "\nDeleted DTRow - "
                      + "\nremoved"
                      + "\n"
                      + Arrays.toString(tuple));
        }
      }
    }
    remove(partitionOfOrigin, tmpRemove);
  }

  protected void remove(int partitionId, List<IDrillthroughRow> tmpRemove) {
    synchronized (removed) {
      List<IDrillthroughRow> alreadyRemoved = removed.get(partitionId);
      if (alreadyRemoved == null) {
        // no contention if none already removed
        alreadyRemoved = tmpRemove;
      } else {
        // exclusive access thanks to this.removed lock
        alreadyRemoved.addAll(tmpRemove);
      }
      removed.put(partitionId, alreadyRemoved);
    }
  }

  @SuppressWarnings("PMD.CyclomaticComplexity")
  @Override
  public void recordsUpdated(
      int partitionOfOrigin,
      IRecordBlock<? extends IRecordReader> oldValues,
      IRecordBlock<? extends IRecordReader> newValues) {

    boolean activatedTestingLogs =
        Boolean.parseBoolean(
            System.getProperty("internal.fortests.realtime.drillthrough.logging"));
    List<IDrillthroughRow> removals = new ArrayList<>();
    List<IDrillthroughRow> adds = new ArrayList<>();
    final Iterator<? extends IRecordReader> oldIt = oldValues.iterator();
    final Iterator<? extends IRecordReader> newIt = newValues.iterator();
    final PlainRecordReaderFromDictionarized plainReader =
        createPlainValueReader(oldValues.getRecordFormat());
    // Old and new records are paired by position; if one block is longer, its extra records are
    // ignored.
    while (oldIt.hasNext() && newIt.hasNext()) {
      plainReader.setDictionarizedRecord(oldIt.next());
      final Object[] oldTuple = readTuple(plainReader);

      plainReader.setDictionarizedRecord(newIt.next());
      final Object[] newTuple = readTuple(plainReader);

      // add/remove to map based on values changes
      if (oldTuple != null && newTuple != null) {
        removals.add(new DrillthroughRow(oldTuple));
        adds.add(new DrillthroughRow(newTuple));
        if (activatedTestingLogs) {
          LOGGER.log(
              Level.WARNING,
              () ->
                  "Printing Log for "
                      + "TestJsonRealTimeDrillThrough - PIVOT-3980"
                      + "\nUpdate DTRow - "
                      + "\nadded"
                      + "\n"
                      + Arrays.toString(newTuple)
                      + "\nremoved"
                      + "\n"
                      + Arrays.toString(oldTuple));
        }
      }

      // only the new row has a tuple: it goes into added
      if (oldTuple == null && newTuple != null) {
        final List<IDrillthroughRow> tmpAdd = new ArrayList<>();
        tmpAdd.add(new DrillthroughRow(newTuple));
        add(partitionOfOrigin, tmpAdd);
      }
      // only the old row has a tuple: it goes into removed
      if (oldTuple != null && newTuple == null) {
        final List<IDrillthroughRow> tmpRemove = new ArrayList<>();
        tmpRemove.add(new DrillthroughRow(oldTuple));
        remove(partitionOfOrigin, tmpRemove);
        if (activatedTestingLogs) {
          LOGGER.log(
              Level.WARNING,
              () ->
                  "Printing Log for "
                      + "TestJsonRealTimeDrillThrough - PIVOT-3980"
                      + "\n"
                      + "added"
                      + "\n "
                      + added
                      + "\n"
                      + "updated"
                      + "\n "
                      + updated
                      + "\n"
                      + "removed"
                      + "\n "
                      + removed);
        }
      }
    }
    // Left holds the old rows and right the new ones, appended together under one lock so both
    // sides keep matching order and length.
    synchronized (updated) {
      Map<Integer, List<IDrillthroughRow>> removalMap = updated.getLeft();
      List<IDrillthroughRow> alreadyRemoved = removalMap.get(partitionOfOrigin);
      if (alreadyRemoved == null) {
        // no contention if none already removed
        alreadyRemoved = removals;
      } else {
        // exclusive access thanks to this.updated lock
        alreadyRemoved.addAll(removals);
      }
      removalMap.put(partitionOfOrigin, alreadyRemoved);

      Map<Integer, List<IDrillthroughRow>> addMap = updated.getRight();
      List<IDrillthroughRow> alreadyAdded = addMap.get(partitionOfOrigin);
      if (alreadyAdded == null) {
        // no contention if none already added
        alreadyAdded = adds;
      } else {
        // exclusive access thanks to this.updated lock
        alreadyAdded.addAll(adds);
      }
      addMap.put(partitionOfOrigin, alreadyAdded);
    }
  }

  @NonNull
  private PlainRecordReaderFromDictionarized createPlainValueReader(final IRecordFormat readerFormat) {
    return new PlainRecordReaderFromDictionarized(readerFormat, this.datastoreFieldDictionaries);
  }

  @Override
  public void partitionDropped(
      int partitionId,
      List<int[]> replicationMemberships,
      IRecordBlock<? extends IRecordReader> droppedRecords) {
    // A dropped partition is reported as if all its records were deleted.
    recordsDeleted(partitionId, droppedRecords);
  }

  @Override
  public void truncate() {
    // Pending changes are discarded first, because clear also resets the flag; setting it
    // afterwards keeps it for the next commit.
    clear();
    this.truncated = true;
  }

  private Object[] readTuple(IRecordReader recordReader) {
    final Object[] recordTuple = DrillthroughUtils.tuple(recordReader);
    final Object[] drilthroughRow = new Object[headers.size()];
    for (int i = 0; i < headers.size(); i++) {
      try {
        // A column that fails to compute gets the global default value, so one bad column never
        // drops the whole row.
        drilthroughRow[i] = headers.get(i).getColumn().compute(recordTuple);
      } catch (Exception e) {
        // Value could not be computed
        drilthroughRow[i] = TypeValues.GLOBAL_DEFAULT_OBJECT;
      }
    }
    return format(drilthroughRow);
  }

  /** Clears pivot changes. */
  public void clear() {
    added.clear();
    removed.clear();
    updated.getLeft().clear();
    updated.getRight().clear();
    this.truncated = false;
  }

  @Override
  public void transactionStarted(
      IEpoch transaction,
      ITransactionInformation transactionInfo) {
    // Nothing to do
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    boolean activatedTestingLogs =
        Boolean.parseBoolean(
            System.getProperty("internal.fortests.realtime.drillthrough.logging"));
    if (activatedTestingLogs) {
      LOGGER.log(
          Level.WARNING,
          () ->
              "Printing Log for "
                  + "TestJsonRealTimeDrillThrough - PIVOT-3980"
                  + "\n"
                  + "added"
                  + "\n "
                  + added
                  + "\n"
                  + "updated"
                  + "\n "
                  + updated
                  + "\n"
                  + "removed"
                  + "\n "
                  + removed);
    }
    final List<IDrillthroughRow> totalAdded = addAll(added);
    final List<IDrillthroughRow> totalRemoved = addAll(removed);
    // Only added and removed rows count toward the limit; updated pairs are not counted. The sum
    // is long so two large sizes cannot overflow.
    final long rowCount =
        (long) (totalAdded != null ? totalAdded.size() : 0)
            + (totalRemoved != null ? totalRemoved.size() : 0);

    if (this.checkMaxRows && rowCount >= maxRows) {
      warnDrillThroughMaxReached();

      // When enabled, the update is dropped and pending changes are discarded.
      if (this.maxRowsForUpdates) {
        clear();
        return;
      }
    }

    final IDrillthroughUpdate update =
        new DrillthroughUpdate(
            epoch.getId(),
            this,
            null,
            totalAdded,
            totalRemoved,
            new Pair<>(addAll(updated.getLeft()), addAll(updated.getRight())),
            this.truncated);
    // Every listener gets the same update instance.
    for (final IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate> listener :
        listeners) {
      listener.viewUpdated(update);
    }
    // Pending changes, including the truncation flag, are cleared only after all listeners are
    // notified.
    clear();
  }

  protected void warnDrillThroughMaxReached() {
    LOGGER.warning(
        () ->
            MessageUtil.formMessage(
                "The maximum number of authorized rows ({0}) has been exceeded by a drillthrough",
                maxRows - 1));
  }

  /**
   * Puts all rows added in arrays into a new list.
   *
   * @param rows rows to add
   * @return a new list containing all rows
   */
  public List<IDrillthroughRow> addAll(Map<Integer, List<IDrillthroughRow>> rows) {
    final List<IDrillthroughRow> resultRows = new ArrayList<>();
    // The maps are TreeMaps, so rows come out grouped by ascending partition id.
    for (List<IDrillthroughRow> value : rows.values()) {
      resultRows.addAll(value);
    }
    return resultRows;
  }

  @Override
  public void transactionRolledBack() {
    clear();
  }

  @Override
  public void onSelfFailure(Throwable e) {
    LOGGER.log(
        Level.WARNING,
        e,
        () ->
            "Drill-through continuous query threw an error while listening to stream operations : "
                + "query= "
                + this);
  }

  @Override
  public List<IDrillthroughHeader> getHeaders() {
    return this.headers;
  }

  @Override
  public String getBranch() {
    return this.branch;
  }

  /**
   * Formats the provided tuple.
   *
   * @param tuple the tuple to format, can be null
   * @return the formatted version of the given tuple.
   */
  protected Object[] format(Object[] tuple) {
    if (null == tuple) {
      return null;
    }

    if (null == this.formatters) {
      return tuple;
    }

    final Object[] result = new Object[tuple.length];
    for (int i = 0; i < tuple.length; i++) {
      try {
        // A value that fails to format becomes the string "ERROR" instead of failing the row.
        result[i] = formatters[i].format(tuple[i]);
      } catch (Exception e) {
        // Could not format
        result[i] = "ERROR";
      }
    }

    return result;
  }
}
