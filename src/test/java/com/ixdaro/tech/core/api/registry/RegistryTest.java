package com.ixdaro.tech.core.api.registry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.ordering.CustomComparator;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.internal.health.HealthEventDispatcher;

import org.junit.jupiter.api.Test;

/** The registry finds its contributors through the service file and resolves what they contribute. */
class RegistryTest {

  @Test
  void createsTheTypeOfAContributor() {
    // The contributor registered for the interface is instantiated, and INSTANCE resolves to the
    // same class.
    final IHealthEventDispatcher dispatcher = Registry.create(IHealthEventDispatcher.class);
    assertThat(dispatcher).isInstanceOf(HealthEventDispatcher.class);
    assertThat(IHealthEventDispatcher.INSTANCE).isInstanceOf(HealthEventDispatcher.class);
  }

  @Test
  void resolvesAPluginValueAndAVariableKey() {
    // The double vector parser splits on ';'.
    final IParser<double[]> parser = Registry.getPluginValue(IParser.class, IParser.DOUBLE_VECTOR);
    assertThat(parser.parse("1;2.5;-3")).containsExactly(1d, 2.5d, -3d);

    // A key no value is registered under is parsed by the vector parser of its type.
    final IParser<int[]> sized = Registry.getPluginValue(IParser.class, "int[2,|]");
    assertThat(sized.parse("4|5")).containsExactly(4, 5);
    assertThatThrownBy(() -> sized.parse("4|5|6"))
        .isInstanceOfSatisfying(
            IxdaRoParsingException.class,
            e -> assertThat(e.getType()).isEqualTo(IxdaRoParsingException.ParsingExceptionType.VECTOR_SIZE));
  }

  @Test
  void createsAnExtendedPluginValue() {
    // The extended plugin creates a value by its key and validates other keys, such as
    // "DoubleReversed".
    final IComparator<?> comparator = Registry.createExtendedPluginValue(IComparator.class, "Custom");
    assertThat(comparator).isInstanceOf(CustomComparator.class);
    assertThat(Registry.getExtendedPlugin(IComparator.class).isValid("DoubleReversed")).isTrue();
  }
}
