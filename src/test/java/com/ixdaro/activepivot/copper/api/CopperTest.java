package com.ixdaro.activepivot.copper.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.builders.agg.InternalCopperUdafBuilderWithOptionalPluginKey;
import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.tech.chunks.api.types.Types;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

/**
 * Calculations defined through {@link Copper} reach the cube's description when the program
 * synchronizes its manager with the database, are evaluated by the cube's queries, and wrong
 * definitions are reported as user errors.
 */
class CopperTest {

  private static final URL TRADES = CopperTest.class.getResource("/data/trades.csv");

  /** @return the measures of the small cube once the calculations are published in it */
  private static List<IMeasureMemberDescription> publish(final Consumer<ICopperContext> calculations) {
    return SmallCube.create(TRADES, cube -> cube.withCalculations(calculations)).structure
        .toDescription()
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
  void anUnnamedUserDefinedAggregationLeavesItsDefaultNameToTheUser() {
    final List<IMeasureMemberDescription> measures = publish(c -> {
      new InternalCopperUdafBuilderWithOptionalPluginKey(new String[] {"Quantity"}, new int[] {Types.TYPE_DOUBLE})
          .pluginKey("QUANTITY_TOTAL")
          .contribute((in, buffer) -> buffer.addDouble(0, in.readDouble(0)))
          .merge((in, buffer) -> buffer.addDouble(0, in.readDouble(0)))
          .outputFromBuffer(0)
          .plus(Copper.constant(1.0))
          .as("Shifted")
          .publish(c);
      // The default name of the unnamed aggregation above, given by the user to another measure.
      Copper.measure("Quantity.SUM").plus(Copper.constant(2.0)).as("QUANTITY_TOTAL(Quantity)").publish(c);
    });

    assertThat(postProcessor(measures, "QUANTITY_TOTAL(Quantity)").getUnderlyingMeasures())
        .contains("Quantity.SUM");
    assertThat(postProcessor(measures, "Shifted").getUnderlyingMeasures())
        .doesNotContain("QUANTITY_TOTAL(Quantity)");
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
  void theCalculationsAreEvaluatedByAnAggregatesQueryOnTheCube() throws Exception {
    final SmallCube cube = SmallCube.start(TRADES, measures -> measures.withCalculations(c -> {
      Copper.measure("Quantity.SUM")
          .plus(Copper.measure("Price.SUM"))
          .multiply(Copper.constant(2.0))
          .as("Double")
          .publish(c);
      final CopperMeasure total =
          Copper.measure("Quantity.SUM").plus(Copper.measure("Price.SUM")).as("Total");
      total.divide(Copper.measure("contributors.COUNT")).as("Average").publish(c);
    }));
    final SmallCube.Runner runner = new SmallCube.Runner();
    runner.withWildcardCoordinate("Desk").forMeasures("Double", "Average");
    final Map<Object, Object[]> byDesk = new HashMap<>();
    runner.runBelowLicence(cube.pivot().getHead()).forEachLocation((location, row, values) -> {
      byDesk.put(location.getCoordinate(0, 1), values.clone());
      return true;
    }, "Double", "Average");

    assertThat(byDesk).containsOnlyKeys("Equity", "Rates", "FX");
    // Sums of the shipped trades by desk: quantity, price, number of trades.
    assertDesk(byDesk.get("Equity"), 100 + 250 - 50 + 80, 12.5 + 10.0 + 13.0 + 11.75, 4);
    assertDesk(byDesk.get("Rates"), 1000 + 500 + 750, 0.98 + 1.01 + 0.99, 3);
    assertDesk(byDesk.get("FX"), 2000 + 1200 + 30000, 1.08 + 1.27 + 0.0067, 3);
  }

  private static void assertDesk(
      final Object[] values, final double quantity, final double price, final long count) {
    assertThat((Double) values[0]).isCloseTo((quantity + price) * 2, within(1e-9));
    assertThat((Double) values[1]).isCloseTo((quantity + price) / count, within(1e-9));
  }
}
