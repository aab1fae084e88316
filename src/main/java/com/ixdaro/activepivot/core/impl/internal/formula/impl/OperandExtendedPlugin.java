/*
 * Registers the default formula operand kinds with the extended-plugin base class, each under a
 * short key, a readable description and its implementing class. The constructor makes eleven add
 * calls, so a new instance already holds every default operand. To support another operand kind,
 * add one more call here with a key that is not already in use.
 */
package com.ixdaro.activepivot.core.impl.internal.formula.impl;

import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandAggregatedValue;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandChildAggregatedValues;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandDouble;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandDynamicAggregation;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandFloat;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandInt;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandLevelValue;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandLong;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandNull;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandParentAggregatedValue;
import com.ixdaro.activepivot.core.impl.private_.formula.impl.OperandString;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperand;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * {@link ExtendedPlugin} dedicated to the {@link IOperand operands} used in formulas.
 */
public class OperandExtendedPlugin extends ExtendedPlugin<IOperand> {

  /** Declares all default plugins. */
  public OperandExtendedPlugin() {
    // The four numeric keys are the lower-case primitive type names; each maps to the operand
    // class for that type.
    add("int", "Integer Operand", OperandInt.class);
    add("long", "Long Operand", OperandLong.class);
    add("double", "Double Operand", OperandDouble.class);
    add("float", "Float Operand", OperandFloat.class);
    add("string", "String Operand", OperandString.class);
    // The "null" key gets its own operand class, so a null operand is registered like any other
    // entry rather than being left unset.
    add("null", "Null Operand", OperandNull.class);
    add("aggregatedValue", "Aggregated Value Operand", OperandAggregatedValue.class);
    add(
        "parentAggregatedValue",
        "Parent Aggregated Value Operand",
        OperandParentAggregatedValue.class);
    add(
        "childAggregatedValues",
        "Children Aggregated Values Operand",
        OperandChildAggregatedValues.class);
    add("dynamicAggregation", "Dynamic Aggregation Operand", OperandDynamicAggregation.class);
    add("levelValue", "Level Value Operand", OperandLevelValue.class);
  }
}
