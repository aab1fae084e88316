/*
 * Turns a tree of partitioning node descriptions into runtime partitioning nodes, one subtree per
 * call. Each description goes through the type visitor. Single-partition descriptions yield a
 * shared instance. Multi-field modulo descriptions and all other descriptions get nodes whose
 * fields are resolved to record indices through the format. A node with a decision field asks the
 * dictionary provider for that field's dictionary. It keys its children by the int that each
 * decision value maps to.
 */
package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeWithMultiFieldsModuloDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningNode;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningNode;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningNodeWithMultiFieldsModulo;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import com.ixdaro.tech.partitioning.internal.impl.SinglePartitionPartitioningNode;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class PartitioningNodeCreator {

  private PartitioningNodeCreator() {}

  public static APartitioningNode createPartitioningNode(
      final PartitioningNodeDescription nodeDescription,
      final IPartitioningFormat format,
      final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
    // The visitor tests the multi-field modulo type before the single-partition type. Both
    // building paths create children by calling back into this method, so one call builds the
    // whole subtree.
    return PartitioningNodeDescriptionVisitor.switchOnType(
        nodeDescription,
        single -> SinglePartitionPartitioningNode.INSTANCE,
        multi -> toPartitioningNode(multi, format, dictionaryProvider),
        other -> createGenericPartitioningNode(other, format, dictionaryProvider));
  }

  private static APartitioningNode createGenericPartitioningNode(
      final PartitioningNodeDescription node,
      final IPartitioningFormat format,
      final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {
    // The first partitioning field is the decision field, and its dictionary turns each child's
    // decision value into the int key stored in children.
    final IWritableDictionary<Object> dict =
        (IWritableDictionary<Object>) dictionaryProvider.apply(node.getPartitioningFields().get(0));
    final TIntObjectMap<APartitioningNode> children =
        new TIntObjectHashMap<>(node.getChildren().size());
    node.getChildren()
        .forEach(
            (k, v) ->
                children.put(dict.map(k), createPartitioningNode(v, format, dictionaryProvider)));

    final int[] fields =
        node.getPartitioningFields().stream().mapToInt(format::getRecordFieldIndex).toArray();
    final IntIntFunction[] functions =
        node.getPartitioningFunctions().stream()
            .map(IPartitioningFunctionDescription::toFunction)
            .toArray(IntIntFunction[]::new);
    // Index 0 stays the decision field, so only the range from 1 on is checked. When that range is
    // out of order, fields and functions are reordered together so that each function keeps its
    // field.
    if (!ArrayUtil.isSorted(fields, 1, fields.length)) {
      PartitioningUtil.sortFieldsAndFunctions(fields, functions, 1, fields.length);
    }
    return new PartitioningNode(fields, functions, children, dict);
  }

  private static APartitioningNode toPartitioningNode(
      final PartitioningNodeWithMultiFieldsModuloDescription nodeDescription,
      final IPartitioningFormat format,
      final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider) {

    final Map<Object, PartitioningNodeDescription> nodeChildren = nodeDescription.getChildren();

    final IWritableDictionary<Object> dict;
    final TIntObjectMap<APartitioningNode> children;
    // A description with no partitioning fields has no decision field. It gets a null dictionary
    // and no children, and all its fields come from the modulo function.
    final boolean hasDecisionField = !nodeDescription.getPartitioningFields().isEmpty();
    if (hasDecisionField) {
      dict =
          (IWritableDictionary<Object>)
              dictionaryProvider.apply(nodeDescription.getPartitioningFields().get(0));
      children = new TIntObjectHashMap<>(nodeChildren.size());
      nodeChildren.forEach(
          (k, v) ->
              children.put(
                  dict.map(k), createPartitioningNode(v, format, dictionaryProvider)));
    } else {
      dict = null;
      children = new TIntObjectHashMap<>(0);
    }
    // The fields are laid out as the decision field if present, then the other partitioning
    // fields, then the modulo function's fields.
    final List<String> allFields = new ArrayList<>(nodeDescription.getPartitioningFields());
    allFields.addAll(nodeDescription.getMultipleFieldsModuloFunction().getFields());

    final int[] fields = allFields.stream().mapToInt(format::getRecordFieldIndex).toArray();
    final IntIntFunction[] functions =
        nodeDescription.getPartitioningFunctions().stream()
            .map(IPartitioningFunctionDescription::toFunction)
            .toArray(IntIntFunction[]::new);

    // Fields before functions.length are paired with functions, and fields from there on belong to
    // the modulo function. Example: decision index 4, partitioning indices 7 and 2, and modulo
    // indices 9 and 3 give fields [4, 7, 2, 9, 3] with three functions. Range [1, 3) holding 7 and
    // 2 is reordered with its functions, and Arrays.sort turns range [3, 5) from 9, 3 into 3, 9.
    final int startOtherFields = hasDecisionField ? 1 : 0;
    final int startMultiFields = functions.length;
    if (!ArrayUtil.isSorted(fields, startOtherFields, startMultiFields)) {
      PartitioningUtil.sortFieldsAndFunctions(fields, functions, startOtherFields, startMultiFields);
    }
    // Modulo fields have no paired function, so a plain in-place sort of their range is enough.
    if (!ArrayUtil.isSorted(fields, startMultiFields, fields.length)) {
      Arrays.sort(fields, startMultiFields, fields.length);
    }

    // The modulo function is built separately from its own description and the format, while the
    // children and dictionary come from the decision field handling above.
    return new PartitioningNodeWithMultiFieldsModulo(
        fields,
        functions,
        PartitioningCreator.toMultipleFieldsModuloFunction(nodeDescription.getMultipleFieldsModuloFunction(), format),
        children,
        dict,
        hasDecisionField);
  }
}
