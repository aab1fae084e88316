package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.private_.impl.LocationDictionary;
import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSetProcedure;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ICellSet}.
 */
public abstract class AbstractCellSet implements ICellSet {
  /** Serial UID. */
  private static final long serialVersionUID = -627927274377912105L;

  /** Repository of locations. Stores a location for each position */
  protected final IWritableDictionary<ILocation> locations;

  /** Datastore to store the aggregates. */
  protected IAggregateStore aggregates;

  /** Auxiliary aggregate columns, associated with a measure name. */
  protected final Map<String, IColumn<?>> auxiliaryAggregates;

  /** {@inheritDoc} */
  @Override
  public void forEachCell(final ICellProcedure procedure) {
    // Delegates with every measure known to this cell set, so a caller gets no way to restrict the
    // selection here.
    forEachCell(procedure, this.availableMeasures());
  }

  @Override
  public void forEachLocation(final ILocationProcedure procedure) {
    final int nbLocations = this.locations.size();
    for (int i = 0; i < nbLocations; i++) {
      // Positions run densely from 0 to size minus 1, and each one is used as the row id. A false
      // return from the procedure stops the walk early.
      if (!procedure.execute(this.locations.read(i), i)) {
        break;
      }
    }
  }

  @Override
  public void forEachLocation(IIndexProcedure procedure) {
    final int nbLocations = this.locations.size();
    for (int i = 0; i < nbLocations; i++) {
      if (!procedure.execute(i)) {
        break;
      }
    }
  }

  @Override
  public void forEachLocation(final ICellSetProcedure procedure, final String... measureSelection) {
    final String[] selectedMeasures;
    // A null or empty selection means every available measure, never no measures.
    if (measureSelection != null && measureSelection.length != 0) {
      selectedMeasures = measureSelection;
    } else {
      selectedMeasures = this.availableMeasures();
    }
    final int nbLocations = this.locations.size();
    // One buffer is reused for every location, so the procedure must copy the values it wants to
    // keep past its own call.
    final Object[] buffer = new Object[selectedMeasures.length];
    forEachLocation:
    for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
      // read all values for all measures
      for (int m = 0; m < selectedMeasures.length; m++) {
        final String measure = selectedMeasures[m];
        buffer[m] = readAggregate(aggregateId, measure);
      }
      // filter on completely null rows
      // and apply the change on this level
      for (int m = 0; m < selectedMeasures.length; m++) {
        // A location is passed to the procedure only if at least one selected measure is non-null.
        // Rows where every value is null are skipped.
        if (buffer[m] != null) {
          if (!procedure.execute(this.locations.read(aggregateId), aggregateId, buffer)) {
            // A false return from the procedure ends the outer loop over locations, not just the
            // scan over measures.
            break forEachLocation;
          }
          // Leaves the measure scan after the first non-null value, so each location is executed
          // at most once.
          break;
        }
      }
    }
  }

  public IAggregateStore getAggregates() {
    return this.aggregates;
  }

  /**
   * Reads the value of an aggregate.
   *
   * @param position Position for the aggregated value of interest.
   * @param selectedMeasure Name of the desired aggregate.
   * @return the aggregate value, or {@code null} if there is none.
   */
  protected Object readAggregate(int position, String selectedMeasure) {
    // A negative position is treated as a missing point location and reads as no value.
    if (position < 0) {
      // this position is a point location that does not exist
      return null;
    }

    Object result = null;

    // Auxiliary columns take precedence. The aggregate store is consulted only when the auxiliary
    // value is null or the measure has no auxiliary column.
    final IArray selectedValues = this.auxiliaryAggregates.get(selectedMeasure);
    if (selectedValues != null) {
      result = selectedValues.read(position);
    }

    // Also look into the aggregate store
    if (result == null) {
      final IAggregateStore currentAggregates = this.aggregates;
      // A column index of -1 means the measure is absent from the store, which yields null rather
      // than an error.
      final int selectedColumnIdx = currentAggregates.getColumnIndex(selectedMeasure);
      if (selectedColumnIdx != -1) {
        // The position can be out of the store's range
        if (position < currentAggregates.capacity()) {
          // Only rows with a positive record count hold a value
          final long count = currentAggregates.count(position);
          if (count > 0) {
            result = currentAggregates.read(position, selectedColumnIdx);
          }
        }
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public String[] availableMeasures() {
    // A set removes measures that appear in both the store and the auxiliary columns. The order of
    // the returned array is unspecified.
    final Set<String> availableMeasures = new HashSet<>(this.aggregates.getAvailableMeasures());
    for (String measureName : this.auxiliaryAggregates.keySet()) {
      availableMeasures.add(measureName);
    }
    return availableMeasures.toArray(new String[availableMeasures.size()]);
  }

  /** {@inheritDoc} */
  @Override
  public int getRowIdUpperBound() {
    // Row ids are dense from 0, so the upper bound always equals the location count.
    return this.locations.size();
  }

  /** {@inheritDoc} */
  @Override
  public int getLocationCount() {
    return this.locations.size();
  }

  /** {@inheritDoc} */
  @Override
  public int getHierarchyCount(final int position) {
    return this.locations.read(position).getHierarchyCount();
  }

  /** {@inheritDoc} */
  @Override
  public int getLevelDepth(final int position, final int hierarchyIndex) {
    return this.locations.read(position).getLevelDepth(hierarchyIndex);
  }

  /** {@inheritDoc} */
  @Override
  public Object getCoordinate(final int position, final int hierarchyIndex, final int levelIndex) {
    return this.locations.read(position).getCoordinate(hierarchyIndex, levelIndex);
  }

  // INTERNAL CONSTRUCTORS

  /** Empty constructor. */
  protected AbstractCellSet() {
    // Leaves the aggregate store null. Methods that read it will fail until a subclass assigns
    // one.
    this(null);
  }

  /**
   * Constructor with a collection of aggregates.
   *
   * @param aggregates Datastore for data storage.
   */
  protected AbstractCellSet(final IAggregateStore aggregates) {
    this(new LocationDictionary(), aggregates);
  }

  /**
   * Constructor with a set of locations.
   *
   * @param locations the dictionary of locations
   * @param aggregates the store of aggregates
   */
  protected AbstractCellSet(
      final IWritableDictionary<ILocation> locations, final IAggregateStore aggregates) {
    this.locations = locations;
    this.aggregates = aggregates;
    // Calls an overridable method from the constructor, so a subclass override runs before the
    // subclass's own fields are initialised.
    this.auxiliaryAggregates = createAuxiliaryStore();
  }

  /** Creates the map holding the auxiliary aggregate columns. */
  protected Map<String, IColumn<?>> createAuxiliaryStore() {
    return new HashMap<>();
  }
}
