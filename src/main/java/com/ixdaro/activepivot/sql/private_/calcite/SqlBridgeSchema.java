/*
 * Keeps the Calcite schema consistent with the cube structure. On construction it registers itself
 * as a structural-transaction listener, but only when the manager is an internal one. On each
 * transaction it rebuilds the table of every modified or added cube and re-registers it with the
 * field index tracker under the "atoti" path. It then empties and refeeds the in-memory tables of
 * the other subschemas, and finally invalidates the catalog cache. Callers resolve field origins
 * to column numbers through the same tracker and look up cube tables by name under that path.
 */
package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.structure.action.listener.IStructuralTransactionListener;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Setter;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.schema.lookup.LikePattern;
import org.apache.calcite.schema.lookup.Lookup;

/**
 * A structure that ensures we recreate any schema representing cube tables when a structural
 * transaction modifies the cube structure, such that calcite keeps on resolving column names to the
 * right indices. It is also responsible for clearing and refeeding the additional, non-cube related
 * tables.
 */
public class SqlBridgeSchema implements IStructuralTransactionListener {

  private final CalciteSchema calciteSchema;
  private final FieldIndexTracker fieldIndexTracker;
  private final AtotiSchema atotiSchema;
  private final IActivePivotManager activePivotManager;
  private final List<AdditionalSchema> additionalSchemas;
  /**
   * Defaults to a no-op so a transaction arriving before the setter is called still completes; it
   * runs last, after tables are rebuilt and refed.
   */
  @Setter private Runnable catalogCacheInvalidator = () -> {};

  public SqlBridgeSchema(
      CalciteSchema calciteSchema,
      FieldIndexTracker fieldIndexTracker,
      AtotiSchema atotiSchema,
      IActivePivotManager activePivotManager,
      List<AdditionalSchema> additionalSchemas) {
    this.calciteSchema = calciteSchema;
    this.fieldIndexTracker = fieldIndexTracker;
    this.atotiSchema = atotiSchema;
    this.activePivotManager = activePivotManager;
    this.additionalSchemas = additionalSchemas;
    // With any other manager type nothing registers this listener here, so cube tables are not
    // refreshed by structural transactions.
    if (this.activePivotManager instanceof IInternalActivePivotManager internalManager) {
      internalManager.registerStructuralTransactionListener(this);
    }
  }

  @Override
  public void onStructuralTransaction(StructuralTransactionInfo info) {
    // Modified and added cubes take the same path; cubes in neither list keep whatever entry the
    // tracker already holds.
    for (String cubeName : info.modifiedCubes()) {
      registerCube(cubeName);
    }
    for (String cubeName : info.addedCubes()) {
      registerCube(cubeName);
    }
    refeedAdditionalSchemas();
    catalogCacheInvalidator.run();
  }

  private void registerCube(String cubeName) {
    IMultiVersionActivePivot pivot =
        activePivotManager.getActivePivots().get(cubeName);
    // A cube named in the transaction but missing from the manager is skipped, leaving any
    // previous table entry in place.
    if (pivot != null) {
      AtotiTable newTable = atotiSchema.recreateTable(pivot);
      fieldIndexTracker.replaceAtotiTable(
          new TablePath("atoti", cubeName), newTable);
    }
  }

  private void refeedAdditionalSchemas() {
    // Every subschema is cleared before any feeder runs, so no feeder's freshly written rows are
    // wiped by a later clear; only InMemoryTable entries are emptied, other table kinds keep their
    // content.
    for (CalciteSchema subSchema : getAdditionalSchemas()) {
      Lookup<CalciteSchema.TableEntry> tables = subSchema.tables();
      for (String tableName : tables.getNames(LikePattern.any())) {
        CalciteSchema.TableEntry entry = tables.get(tableName);
        if (entry != null && entry.getTable() instanceof InMemoryTable table) {
          table.clear();
        }
      }
    }
    for (AdditionalSchema schema : additionalSchemas) {
      schema.dataFeeder().feed(this, activePivotManager);
    }
  }

  public CalciteSchema underlying() {
    return calciteSchema;
  }

  /**
   * A null origin yields empty, while a list that is not three or four elements long throws
   * IllegalArgumentException from fromFieldOrigin.
   */
  public Optional<Short> extractFieldColumnNumber(List<String> fieldOrigin) {
    if (fieldOrigin == null) {
      return Optional.empty();
    }
    // The list always ends with the field name, and the rest of the list contains the organizing
    // data, like schema or catalog.
    return fieldIndexTracker.getFieldColumnNumber(
        TablePath.fromFieldOrigin(fieldOrigin), fieldOrigin.getLast());
  }

  public AtotiTable getAtotiTable(String pivotName) {
    return fieldIndexTracker.getAtotiTable(
        new TablePath("atoti", pivotName));
  }

  public List<CalciteSchema> getAdditionalSchemas() {
    List<CalciteSchema> result = new ArrayList<>();
    Lookup<CalciteSchema> schemas = calciteSchema.subSchemas();
    for (String schemaName : schemas.getNames(LikePattern.any())) {
      CalciteSchema subSchema = schemas.get(schemaName);
      // Every subschema except the one named "atoti" counts as additional; names whose lookup
      // returns null are skipped.
      if (!"atoti".equals(schemaName) && subSchema != null) {
        result.add(subSchema);
      }
    }
    return result;
  }

  public record TablePath(List<String> path) {

    public TablePath(String schema, String table) {
      this(List.of(schema, table));
    }

    public TablePath(String catalog, String schema, String table) {
      this(List.of(catalog, schema, table));
    }

    /**
     * Example: ["atoti","Cube","Price"] gives path ["atoti","Cube"], the same path registerCube
     * uses, while ["cat","sch","tbl","col"] gives the three-part path ["cat","sch","tbl"].
     */
    public static TablePath fromFieldOrigin(List<String> fieldOrigins) {
      // The list always ends with the field name, and the rest of the list contains the organizing
      // data, like schema or catalog, so we strip the field name.
      return switch (fieldOrigins.size()) {
        case 3 -> new TablePath(fieldOrigins.getFirst(), fieldOrigins.get(1));
        case 4 -> new TablePath(
            fieldOrigins.getFirst(), fieldOrigins.get(1), fieldOrigins.get(2));
        default ->
            throw new IllegalArgumentException(
                "Unexpected field origin size: " + fieldOrigins.size());
      };
    }
  }
}
