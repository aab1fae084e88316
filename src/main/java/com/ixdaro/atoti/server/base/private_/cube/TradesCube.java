package com.ixdaro.atoti.server.base.private_.cube;

import com.ixdaro.activepivot.copper.api.Copper;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotManagerBuilder;
import com.ixdaro.activepivot.core.impl.internal.structure.ActivePivotManagerStructureUtil;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.DatabaseAdapter;
import com.ixdaro.database.internal.impl.IxdaRoDatabase;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.CsvDataSource;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.mvcc.api.security.impl.BranchPermissionsManager;

import java.util.List;
import java.util.Map;

/**
 * The cube of the server: the trades of the data file {@value #DATA_FILE}, in a table of the
 * in-memory database, seen by desk and book and by currency, with the sums of their quantities and
 * prices and averages calculated from them.
 */
public final class TradesCube {

  /** The data file of the trades, on the class path: a header line, then one trade a line. */
  public static final String DATA_FILE = "/data/trades.csv";

  /** The name of the table of the trades. */
  public static final String TABLE = "Trades";

  /** The name of the cube. */
  public static final String CUBE = "Trades";

  /** The table of the trades, keyed by trade id. */
  static final DataTable TRADES =
      new DataTable(
          TABLE,
          List.of("TradeId"),
          List.of(
              new DataTableField("TradeId", FieldType.ofInt(0)),
              new DataTableField("Desk", FieldType.ofString("N/A")),
              new DataTableField("Book", FieldType.ofString("N/A")),
              new DataTableField("Currency", FieldType.ofString("N/A")),
              new DataTableField("Quantity", FieldType.ofDouble(0)),
              new DataTableField("Price", FieldType.ofDouble(0))));

  private TradesCube() {}

  /**
   * The description of the cube: hierarchies Desk (levels Desk, Book) and Currency; measures
   * contributors.COUNT, Quantity.SUM, Price.SUM, and the calculations of {@link
   * #calculations(ICopperContext)}.
   *
   * @param schema the schema of the database
   * @return the description of the manager holding the cube
   */
  static IActivePivotManagerDescription description(final DatabaseSchema schema) {
    // The measure names Quantity.SUM, Price.SUM and contributors.COUNT built here are the names
    // that calculations looks up. withAllFields puts every field of the table in the selection, so
    // Desk, Book and Currency can be levels. Book is declared after Desk, so it is the lower level
    // of the Desk hierarchy.
    return new SimpleManagerDescriptionBuilder("manager", Empty.list(), Empty.list())
        .withSchema("schema")
        .withSelection(
            new SimpleSelectionDescriptionBuilder(schema).fromBaseStore(TABLE).withAllFields().build())
        .withCube(
            CUBE,
            cube ->
                cube.withContributorsCount()
                    .withAggregatedMeasure().sum("Quantity")
                    .withAggregatedMeasure().sum("Price")
                    .withCalculations(TradesCube::calculations)
                    .withDimension("Desk").withHierarchyOfSameName().withLevelOfSameName().withLevel("Book")
                    .withDimension("Currency").withHierarchyOfSameName().withLevelOfSameName())
        .build();
  }

  /**
   * The calculated measures: the average quantity and the average price of the trades.
   *
   * @param context the context of the calculations of the cube
   */
  static void calculations(final ICopperContext context) {
    // This looks the measures up by name, so renaming them in description breaks it. Example:
    // three trades with quantities 10, 20 and 30 give Quantity.SUM 60 and contributors.COUNT 3, so
    // Quantity.AVG is 20.
    Copper.measure("Quantity.SUM").divide(Copper.measure("contributors.COUNT")).as("Quantity.AVG").publish(context);
    // A plain average that is not weighted by quantity: prices 100 and 200 give 150, whatever the
    // quantities are.
    Copper.measure("Price.SUM").divide(Copper.measure("contributors.COUNT")).as("Price.AVG").publish(context);
  }

  /**
   * Creates the database and the cube, starts the cube and loads the data file into the database.
   * Without a valid license, the database refuses the change of its schema and the cube refuses to
   * start: their exceptions are thrown.
   *
   * @return the started manager of the cube
   * @throws AgentException if the cube cannot start
   */
  public static IActivePivotManager start() throws AgentException {
    // The database and the manager are given the same creation context, and the structure sync
    // uses its dictionary provider.
    final CreationContext context =
        CreationContext.builder()
            .branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
            .build();
    final DatabaseSchema schema = new DatabaseSchema(new DatabaseId("trades"), List.of(TRADES));
    // If the data file is not on the class path, getResource returns null and Map.of throws a
    // NullPointerException here.
    final IxdaRoDatabase database =
        new IxdaRoDatabase(
            schema, context, new CsvDataSource(Map.of(TABLE, TradesCube.class.getResource(DATA_FILE))));
    // The manager structure is synchronized with the database schema and the cube description
    // before the build. The cube is then started while the table is still empty.
    final IActivePivotManager manager =
        new ActivePivotManagerBuilder()
            .setDatabase(new DatabaseAdapter(database))
            .setCreationContext(context)
            .setStructure(
                ActivePivotManagerStructureUtil.synchronizeDatabaseAndManager(
                    database, description(schema), context.getDictionaryProvider()))
            .buildAndStart();
    // The data is loaded only after the cube has started. This pulls a new database version, with
    // an update detail for the Trades table, from the CSV source.
    database
        .getDataTransactionManager()
        .pullNewVersion(new ChangeDescriptionInternal(List.of(new TableUpdateDetailInternal(TABLE))));
    return manager;
  }
}
