package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QIntArrayList;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Contextual information and methods for an inner join analysis aggregation procedure.
 */
public class InnerJoinContext implements IJoinContext {

  /** The query to run on the database. */
  protected final IDatabaseRetrievalResult.ICompiledQuery query;

  /**
   * Information required to set one field from the primitive location to use
   * in the query.
   */
  protected final List<JoinMapping> primitiveScopeFieldIdxs;

  /**
   * Information required to set one field from the target location to use
   * in the query.
   */
  protected final List<JoinMapping> targetLocationFieldIdxs;

  /** Range coordinate indexes in the target location of the returned fields. */
  protected final int[] returnedFieldRangeIdxs;

  /** Fields returned by the query. */
  protected final FieldPath[] returnedFields;

  /**
   * Parameters supplied to the query. Entries set to -1 are filled before each
   * run from the primitive retrieval location and from the target location.
   */
  protected final int[] parameters;

  /**
   * Should we accept all location in the target scope.
   */
  protected final boolean acceptAllLocations;

  /**
   * Constructor.
   *
   * @param targetScope the context's target scope.
   * @param primitiveRetrievalScope The scope associated to context
   * @param databaseResult the result of the database retrieval.
   */
  public InnerJoinContext(
      final IScopeLocation targetScope,
      final IScopeLocation primitiveRetrievalScope,
      final IDatabaseRetrievalResult databaseResult,
      final TIntSet underlyingLevelCoordinates,
      final Map<FieldPath, TIntSet> fieldMappingIndexes,
      final boolean acceptAllLocations) {
    // Coordinates in fieldMappingIndexes are read through the target scope's mapping.
    final IHierarchicalMapping mapping = targetScope.getHierarchicalMapping();
    this.primitiveScopeFieldIdxs = new ArrayList<>();
    this.targetLocationFieldIdxs = new ArrayList<>();
    // The -1 passed in is the list's no-entry value, matching the -1 used below for parameters
    // filled later.
    final QIntArrayList returnedFieldRangeIdxsList = new QIntArrayList(-1);
    final List<FieldPath> parameterFieldsList = new ArrayList<>();
    final List<FieldPath> returnedFieldsList = new ArrayList<>();
    final TIntArrayList parametersList = new QIntArrayList(-1);
    this.acceptAllLocations = acceptAllLocations;

    if (databaseResult != null) {
      // For each returned field (fact table)
      for (final String fieldExpression : databaseResult.getFields()) {
        final FieldPath field = DeprecatedDatabaseApi.toPath(fieldExpression);
        // Throws if a returned field has no entry in fieldMappingIndexes; each listed coordinate
        // bound to the field is classified once.
        fieldMappingIndexes.get(field).forEach(coordinate -> {
          // For each mapping coordinate bound to the field
          final int h = mapping.getHierarchyIndex(coordinate);
          final int l = mapping.getLevelIndex(coordinate);

          // Coordinate of the level in the hierarchical mapping
          int mappingIndex =  mapping.getCoordinate(h, l);

          // The level's dictionary must be the same instance as the field's dictionary
          final IDictionary<Object> dictionary =
              mapping.getDictionaries()[mapping.getCoordinate(h, l)];

          // Compared by identity: dictionarized positions are passed straight to the query, so
          // both sides must use the same position for a value.
          if (dictionary != databaseResult.getFieldDictionary(fieldExpression)) {
            throw new IxdaRoRuntimeException(
                String.format(
                              "The level '%s' should share its dictionary with the field '%s'",
                              mapping.getLevelInfo(coordinate).getName(),
                              field));
          }

          final ToIntFunction<Object> dictionarizor = value -> {
            final int position = dictionary.getPosition(value);

            // A negative position means the value is not in the dictionary and cannot be used as a
            // parameter.
            if (position < 0) {
              throw new RuntimeException("Unknown coordinate: " + value);
            }

            return position;
          };

          // primitive retrieval scope is always finer than result scope
          // it means that join field can be either: 
          // - above primitive retrieval scope (above primitive axes)
          // - just below primitive retrieval scope, then it's a bounded primitive
          // - mapped to a join field that's just below target scope
          if (primitiveRetrievalScope.getLevelDepth(h - 1) > l) {
            parameterFieldsList.add(field);
            final Object value = primitiveRetrievalScope.getCoordinate(h - 1, l);
            // A single member is fixed for every run, so its position is stored now; a range
            // member is read per location in forEach.
            if (!LocationUtil.isRangeMember(value)) {
              parametersList.add(dictionarizor.applyAsInt(value));
            } else {
              parametersList.add(-1);
              this.primitiveScopeFieldIdxs.add(
                  new JoinMapping(
                      parametersList.size() - 1,
                      h - 1,
                      l,
                      mappingIndex));
            }
          } else {
            final int rangeIdx = targetScope.getRangeCoordIndex(coordinate);
            // A negative index means the level is not a range coordinate of the target scope.
            if (rangeIdx < 0) {
              // Not a range coordinate of the target scope: if it is bounded,
              // use its position to reduce the fact table dataset
              final int hierarchyDepth = targetScope.getLevelDepth(h - 1);
              // If the level is not expanded in the target scope, the field is neither a parameter
              // nor returned and does not restrict the query.
              if (hierarchyDepth > l) {
                parameterFieldsList.add(field);
                final Object value = targetScope.getCoordinate(h - 1, l);
                parametersList.add(dictionarizor.applyAsInt(value));
              }
            } else if (underlyingLevelCoordinates.contains(mappingIndex)) {
              // Expanded underlying level, its value is read from the target location
              parameterFieldsList.add(field);
              parametersList.add(-1);
              this.targetLocationFieldIdxs.add(
                  new JoinMapping(
                      parametersList.size() - 1,
                      h - 1,
                      l,
                      mappingIndex
                  )
              );
            } else {
              // The field is under result scope 
              // but not under target, so we have to read it
              returnedFieldsList.add(field);
              // The field order in returnedFields matches this list, so fieldValues[i] is written
              // to returnedFieldRangeIdxs[i].
              returnedFieldRangeIdxsList.add(rangeIdx);
            }
          }
          // Returning true keeps iterating over the remaining coordinates.
          return true;
        });
      }
    }
    this.returnedFields = returnedFieldsList.toArray(new FieldPath[0]);

    // No query is compiled for an empty or missing result; forEach then matches nothing.
    if (databaseResult != null && !databaseResult.isEmpty()) {
      final String[] parameterFieldsExpressions = parameterFieldsList
          .stream()
          .map(DeprecatedDatabaseApi::getExpression).toArray(String[]::new);
      final String[] returnedFieldsExpressions = Arrays
          .stream(this.returnedFields)
          .map(DeprecatedDatabaseApi::getExpression).toArray(String[]::new);

      this.query = databaseResult
          .compileQuery(parameterFieldsExpressions, returnedFieldsExpressions);
    } else {
      this.query = null;
    }

    this.parameters = parametersList.toArray();
    this.returnedFieldRangeIdxs = returnedFieldRangeIdxsList.toArray();

    // Accepting every location only works when no coordinate comes from the fact rows, as
    // otherwise a no-match location would be left incomplete.
    assert !this.acceptAllLocations
        || returnedFieldRangeIdxsList.isEmpty() : targetScope;
  }

  @Override
  public void forEach(
      final IPointLocationReader primitiveRetrievalLocation,
      final IPointLocationBuilder targetLocationBuilder,
      final IAnalysisAggregationProcedure.ResultConsumer resultConsumer) {
    // Array used so the lambda can set the flag.
    final boolean[] hasMatched = { false };

    if (this.query != null) {
      for (final JoinMapping mapping : this.primitiveScopeFieldIdxs) {
        // The shared parameters array is overwritten on every call, so this method must not run
        // concurrently on one context.
        this.parameters[mapping.fieldIdx] = primitiveRetrievalLocation
            .getDictionarizedCoordinate(mapping.mappingIdx);
      }
      for (final JoinMapping mapping : this.targetLocationFieldIdxs) {
        this.parameters[mapping.fieldIdx] = targetLocationBuilder
            .readDictionarizedCoordinate(mapping.mappingIdx);
      }
      // Each matching row fills the returned range coordinates in the same builder before being
      // passed on, so consumers must read it before the next row.
      this.query.forEach(this.parameters, (mask, rowId, fieldValues) -> {
        hasMatched[0] = true;
        // Fill aggregate partial location with field values
        for (int i = 0; i < this.returnedFieldRangeIdxs.length; i++) {
          targetLocationBuilder.setDictionarizedCoordinate(
              this.returnedFieldRangeIdxs[i],
              fieldValues[i]);
        }
        resultConsumer.accept(targetLocationBuilder, rowId);
        // We processed the records one by one, so we continue
        return true;
      }
      );
    }

    // Locations with no match are passed on only when all target locations are accepted; otherwise
    // they are dropped.
    if (!hasMatched[0] && this.acceptAllLocations) {
      resultConsumer.noMatch(targetLocationBuilder);
    }
  }

  /**
   * Information needed to map a field to a location scope.
   */
  protected static class JoinMapping {
    /**
     * Index in the parameters array filled from this location coordinate.
     */
    public final int fieldIdx;
    public final int hierarchyIdx;
    public final int levelIdx;
    public final int mappingIdx;

    public JoinMapping(
        final int fieldIdx,
        final int hierarchyIdx,
        final int levelIdx,
        final int mappingIdx) {
      this.fieldIdx = fieldIdx;
      this.hierarchyIdx = hierarchyIdx;
      this.levelIdx = levelIdx;
      this.mappingIdx = mappingIdx;
    }
  }

}
