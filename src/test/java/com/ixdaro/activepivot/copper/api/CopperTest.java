package com.ixdaro.activepivot.copper.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.structure.ActivePivotManagerStructureUtil;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.impl.IxdaRoDatabase;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.refresh.CsvDataSource;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.mvcc.api.security.impl.BranchPermissionsManager;
import com.ixdaro.tech.records.internal.impl.ArrayRecordReader;
import com.ixdaro.tech.records.internal.impl.RecordFormat;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

/**
 * Calculations defined through {@link Copper} reach the cube's description when the program
 * synchronizes its manager with the database, and wrong definitions are reported as user errors.
 */
class CopperTest {

  private static final DataTable TRADES = new DataTable(
      "Trades",
      List.of("TradeId"),
      List.of(
          new DataTableField("TradeId", FieldType.ofInt(0)),
          new DataTableField("Desk", FieldType.ofString("N/A")),
          new DataTableField("Quantity", FieldType.ofDouble(0)),
          new DataTableField("Price", FieldType.ofDouble(0))));

  /**
   * The cube of the trades with the given calculations, as the program describes it and joins it
   * to the database. The licence is checked when the schema transaction starts, above the code
   * tested here.
   */
  private static IActivePivotManagerStructure cube(final Consumer<ICopperContext> calculations) {
    final CreationContext context = CreationContext.builder()
        .branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
        .build();
    final DatabaseSchema schema = new DatabaseSchema(new DatabaseId("trades"), List.of(TRADES));
    final IxdaRoDatabase database = new IxdaRoDatabase(schema, context, new CsvDataSource(Map.of()));
    final IActivePivotManagerDescription description =
        new SimpleManagerDescriptionBuilder("manager", Empty.list(), Empty.list())
            .withSchema("schema")
            .withSelection(new SimpleSelectionDescriptionBuilder(schema)
                .fromBaseStore("Trades")
                .withAllFields()
                .build())
            .withCube("Cube", cube -> cube
                .withContributorsCount()
                .withAggregatedMeasure().sum("Quantity")
                .withAggregatedMeasure().sum("Price")
                .withCalculations(calculations)
                .withDimension("Desk").withHierarchyOfSameName().withLevelOfSameName())
            .build();
    final IActivePivotManagerStructure[] structure = new IActivePivotManagerStructure[1];
    try (IStructuralSchemaTransaction<?> transaction =
        database.schemaTransactionManager().startStructureUpdate(false)) {
      transaction.updateSchema(updater -> structure[0] = ActivePivotManagerStructureUtil
          .synchronizeDatabaseAndManager(
              (IDatabaseSchemaUpdater) updater, description, context.getDictionaryProvider()));
      transaction.commit();
    }
    return structure[0];
  }

  /** @return the measures of the cube once the calculations are published in it */
  private static List<IMeasureMemberDescription> publish(final Consumer<ICopperContext> calculations) {
    return cube(calculations).toDescription()
        .getSchemas().get(0)
        .getActivePivotSchemaDescription()
        .getActivePivotInstanceDescriptions().get(0)
        .getActivePivotDescription()
        .getMeasuresDescription()
        .getValues()
        .stream()
        .map(IMeasureMemberDescription.class::cast)
        .toList();
  }

  private static IPostProcessorDescription postProcessor(
      final List<IMeasureMemberDescription> measures, final String name) {
    return measures.stream()
        .filter(m -> m.getName().equals(name))
        .map(IPostProcessorDescription.class::cast)
        .findFirst()
        .orElseThrow();
  }

  @Test
  void aCalculationIsPublishedAsOneVisiblePostProcessorReadingTheCubeMeasures() {
    final List<IMeasureMemberDescription> measures = publish(c -> Copper.measure("Quantity.SUM")
        .plus(Copper.measure("Price.SUM"))
        .multiply(Copper.constant(2.0))
        .as("Double")
        .withinFolder("Calculations")
        .publish(c));

    final IPostProcessorDescription doubled = postProcessor(measures, "Double");
    assertThat(doubled.getPluginKey()).isEqualTo("CopperII.Mapper");
    assertThat(doubled.isVisible()).isTrue();
    assertThat(doubled.getFolder()).isEqualTo("Calculations");
    // The sum and the constant are merged into the product: one post-processor reads the cube
    // measures, and the count so that the constant has locations to be written at.
    assertThat(doubled.getUnderlyingMeasures())
        .containsExactly("Quantity.SUM", "Price.SUM", "contributors.COUNT");
    assertThat(measures).filteredOn(IPostProcessorDescription.class::isInstance).hasSize(1);
  }

  @Test
  void aNamedIntermediateCalculationIsPublishedOnItsOwnAndRead() {
    final List<IMeasureMemberDescription> measures = publish(c -> {
      final CopperMeasure total =
          Copper.measure("Quantity.SUM").plus(Copper.measure("Price.SUM")).as("Total");
      total.divide(Copper.measure("contributors.COUNT")).as("Average").publish(c);
    });

    assertThat(postProcessor(measures, "Total").getUnderlyingMeasures())
        .containsExactly("Quantity.SUM", "Price.SUM");
    assertThat(postProcessor(measures, "Average").getUnderlyingMeasures())
        .containsExactly("Total", "contributors.COUNT");
    assertThat(postProcessor(measures, "Total").isVisible()).isTrue();
  }

  @Test
  void wrongDefinitionsAreUserErrors() {
    // A visible measure must be named.
    assertThatThrownBy(() -> publish(c -> Copper.measure("Quantity.SUM")
        .plus(Copper.measure("Price.SUM"))
        .isVisible(true)
        .publish(c)))
        .isInstanceOf(UserErrorException.class)
        .hasMessageContaining("Visible measure must have a user defined name");
    // One name cannot hold two definitions.
    assertThatThrownBy(() -> publish(c -> {
      Copper.measure("Quantity.SUM").plus(Copper.measure("Price.SUM")).as("Total").publish(c);
      Copper.measure("Quantity.SUM").minus(Copper.measure("Price.SUM")).as("Total").publish(c);
    }))
        .isInstanceOf(UserErrorException.class)
        .hasMessageContaining("has already been published");
    // A measure that is neither in the cube nor published cannot be read.
    assertThatThrownBy(() -> publish(c -> Copper.measure("Unknown.SUM")
        .plus(Copper.measure("Price.SUM"))
        .as("Wrong")
        .publish(c)))
        .isInstanceOf(UserErrorException.class)
        .hasMessageContaining("Unknown.SUM");
    // The type of a calculation is chosen once.
    assertThatThrownBy(() -> ((CopperTypableMeasure) Copper.measure("Quantity.SUM")
        .plus(Copper.measure("Price.SUM"))
        .withType(Types.TYPE_DOUBLE))
        .withType(Types.TYPE_INT))
        .isInstanceOf(UserErrorException.class)
        .hasMessageContaining("type has already been selected");
  }

  @Test
  void thePublishedPostProcessorEvaluatesTheWholeCalculation() {
    final IPostProcessorDescription doubled = postProcessor(
        publish(c -> Copper.measure("Quantity.SUM")
            .plus(Copper.measure("Price.SUM"))
            .multiply(Copper.constant(2.0))
            .as("Double")
            .publish(c)),
        "Double");
    // The function the CopperII.Mapper post-processor evaluates at each location, on the values
    // of its underlying measures (Quantity.SUM, Price.SUM, contributors.COUNT).
    final ICopperFunction function =
        new PropertiesCodec(doubled.getProperties()).readAndInitCopperFunction("mapper", null);
    final RecordFormat format = new RecordFormat(
        new String[] {"Quantity.SUM", "Price.SUM", "contributors.COUNT"},
        Types.TYPE_DOUBLE, Types.TYPE_DOUBLE, Types.TYPE_LONG);

    final MultiTypeCell result = MultiTypeCell.empty();
    function.evaluate(null, new ArrayRecordReader(new Object[] {30.0, 3.5, 2L}, format), null, result);
    assertThat(result.readDouble()).isEqualTo(67.0);
    // A missing operand of the sum counts as zero.
    function.evaluate(null, new ArrayRecordReader(new Object[] {null, 4.0, 1L}, format), null, result);
    assertThat(result.readDouble()).isEqualTo(8.0);
  }
}
