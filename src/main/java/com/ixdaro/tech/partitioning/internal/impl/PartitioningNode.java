package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Node of a partitioning hierarchy: the values of its first field that have a child are
 * partitioned by that child, the other values by the functions of the node on its fields.
 *
 * <p>The fields after the first one are sorted.
 */
public class PartitioningNode extends APartitioningNode {

	/**
	 * Constructor.
	 *
	 * @param fields the fields of the node, its decision field first
	 * @param functions the function applied to each field
	 * @param children the child node of some values of the decision field
	 * @param dict the dictionary of the decision field
	 */
	public PartitioningNode(
			final int[] fields,
			final IntIntFunction[] functions,
			final TIntObjectMap<APartitioningNode> children,
			final IDictionary<Object> dict) {
		super(fields, functions, children, dict);
	}

	@Override
	public <T> T accept(final PartitioningNodeWalkers.APartitioningNodeWalker<T> walker) {
		// Double dispatch, so the walker receives this concrete node type.
		return walker.walk(this);
	}

	@Override
	protected APartitioningNode createReducedPartitioning(final int[] selectedFields) {
		// Without its decision field, the node cannot tell its partitions apart.
		if (!ArrayUtil.contains(selectedFields, this.fields[0])) {
			return SinglePartitionPartitioningNode.INSTANCE;
		}
		final TIntList selectedNodeFields = new TIntArrayList();
		final List<IntIntFunction> selectedNodeFunctions = new ArrayList<>();
		// Fields are kept in their own order, so the decision field stays first and the rest stay
		// sorted.
		for (int i = 0; i < this.fields.length; ++i) {
			if (ArrayUtil.contains(selectedFields, this.fields[i])) {
				selectedNodeFields.add(this.fields[i]);
				// The field and its function are added together, so both lists stay index-aligned.
				selectedNodeFunctions.add(this.functions[i]);
			}
		}
		final TIntObjectMap<APartitioningNode> childNodes = new TIntObjectHashMap<>(this.children.size());
		this.children.forEachEntry((key, child) -> {
			// Child keys are kept as they are. Only the subtrees are reduced, with the same
			// selection.
			childNodes.put(key, child.createReducedPartitioning(selectedFields));
			return true;
		});
		return new PartitioningNode(
				selectedNodeFields.toArray(),
				selectedNodeFunctions.toArray(new IntIntFunction[0]),
				childNodes,
				this.dict);
	}

	@Override
	public APartitioningNode translate(final TIntIntMap fieldMapping) {
		// The children map is copied first, so translating never changes this node's own children.
		final TIntObjectMap<APartitioningNode> translatedChildren = new TIntObjectHashMap<>(this.children);
		translatedChildren.transformValues(node -> node.translate(fieldMapping));
		final int[] translatedFields = IPartitioning.translateFields(this.fields, fieldMapping);
		final IntIntFunction[] alignedFunctions;
		// The decision field stays first; the other fields are sorted with their functions.
		if (ArrayUtil.isSorted(translatedFields, 1, translatedFields.length)) {
			// The array is shared with the new node, not copied, so neither node may reorder it in
			// place.
			alignedFunctions = this.functions;
		} else {
			// It is copied before sorting, so this node's functions keep their order.
			alignedFunctions = Arrays.copyOf(this.functions, this.functions.length);
			PartitioningUtil.sortFieldsAndFunctions(translatedFields, alignedFunctions, 1, translatedFields.length);
		}
		return new PartitioningNode(translatedFields, alignedFunctions, translatedChildren, this.dict);
	}

}
