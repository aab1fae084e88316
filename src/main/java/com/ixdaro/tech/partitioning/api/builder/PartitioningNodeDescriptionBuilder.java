/*
 * Builds one node of a hierarchical partitioning tree through a fluent chain, collecting the
 * fields and functions this node applies, a map from values to child node builders, and flags for
 * single-partition and multi-field modulo nodes. A child made by forValues gets a supplier that
 * yields this node, so ending the child resumes the chain on its parent, while end on any node
 * calls the resultConsumer given at construction. toDescription,
 * findStandalonePartitioningCandidates and getAllPartitioningFields each walk the subtree
 * recursively. Each node keeps its own copy of the available key fields and drops fields as they
 * are used.
 */
package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.ICanAddSpecialPartitioningRule;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.ICanAddSubPartitioning;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.ICanHaveDefaultPartitioning;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.ICanHaveField;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.IDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ConstantFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeWithMultiFieldsModuloDescription;
import com.ixdaro.tech.partitioning.api.node.SinglePartitionPartitioningNodeDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class PartitioningNodeDescriptionBuilder<ParentT> implements
		IDescriptionBuilder<ParentT> {
	/**
	 * Paired by index with functions: withPartitioningOn appends a field alone, and the matching
	 * function is appended later through forOthers and one of the use methods.
	 */
	protected final List<String> fields;
	protected final List<IPartitioningFunctionDescription> functions;
	protected final Map<Object, PartitioningNodeDescriptionBuilder<?>> children;
	protected final Supplier<ParentT> resultConsumer;
	protected final HierarchicalPartitioningDescriptionBuilder hierarchyDesc;
	protected MultipleFieldsModuloFunctionDescription multiFieldsModulo;
	/**
	 * When set, toDescription ignores fields, functions, children and any multi-field modulo.
	 */
	protected boolean isSinglePartitionNode = false;
	/**
	 * A private copy, so removing used fields here never changes the list passed in or the lists
	 * of sibling nodes.
	 */
	private final List<String> availableKeyFields = new ArrayList<>();

	protected PartitioningNodeDescriptionBuilder(final Supplier<ParentT> resultConsumer,
			final HierarchicalPartitioningDescriptionBuilder hierarchyDesc,
			final List<String> availableKeyFields) {
		this.fields = new ArrayList<>();
		this.children = new HashMap<>();
		this.functions = new ArrayList<>();
		this.resultConsumer = resultConsumer;
		this.hierarchyDesc = hierarchyDesc;
		this.availableKeyFields.addAll(availableKeyFields);
	}

	/**
	 * Single partition takes precedence over a multi-field modulo; otherwise each child builder is
	 * converted by calling toDescription on it recursively.
	 */
	public PartitioningNodeDescription toDescription() {
		if (this.isSinglePartitionNode) {
			return SinglePartitionPartitioningNodeDescription.INSTANCE;
		} else if (this.multiFieldsModulo != null) {
			return new PartitioningNodeWithMultiFieldsModuloDescription(this.fields,
					this.functions,
					this.multiFieldsModulo,
					CollectionUtil.mapValues(children, PartitioningNodeDescriptionBuilder::toDescription));
		}

		return new PartitioningNodeDescription(this.fields,
				this.functions,
				CollectionUtil.mapValues(children, PartitioningNodeDescriptionBuilder::toDescription));
	}

	/**
	 * Walks this node and its children to find which hierarchy fields could be partitioned
	 * standalone.
	 *
	 * A field whose function differs between nodes, or which is missing from a node, falls back to
	 * a {@link ConstantFunctionDescription}.
	 *
	 * @param hierarchyFields    All partitioning fields of the hierarchy.
	 * @param shouldBeStandalone Candidate function per hierarchy field, filled in by this method.
	 */
	protected void findStandalonePartitioningCandidates(final List<String> hierarchyFields,
			final IPartitioningFunctionDescription[] shouldBeStandalone) {
		// Single-partition nodes contribute nothing, and their children are not visited.
		if (this.isSinglePartitionNode) {
			return;
		}

		// Only the first field of a node counts as the field it branches on; hierarchyFields must
		// contain it, as getAllPartitioningFields guarantees when it built the list from this
		// tree.
		if (!this.fields.isEmpty()) {
			final String levelFieldName = this.fields.get(0);
			final int index = hierarchyFields.indexOf(levelFieldName);

			// The field this node branches on cannot be standalone; every other hierarchy field keeps
			// its candidate only if this node applies the same function to it.
			shouldBeStandalone[index] = ConstantFunctionDescription.INSTANCE;

			for (int i = 1; i < hierarchyFields.size(); i++) {
				if (shouldBeStandalone[i] != ConstantFunctionDescription.INSTANCE) {
					final int levelIndex = this.fields.indexOf(hierarchyFields.get(i));

					// Each entry moves only from null to a function, or to the constant function,
					// and the constant function is never replaced. The final result therefore does
					// not depend on the order in which children are visited: a candidate survives
					// only if every visited node applies the same function to that field. For
					// example, a candidate of modulo 4 on a field becomes constant as soon as one
					// node applies modulo 8 to it or lacks it.
					if (shouldBeStandalone[i] == null) {
						shouldBeStandalone[i] = levelIndex == -1 ?
							ConstantFunctionDescription.INSTANCE :
								this.functions.get(levelIndex);
					} else if (levelIndex != -1 &&
						shouldBeStandalone[i].equals(this.functions.get(levelIndex))) {
						// Same function as before: the candidate is kept.
					} else {
						shouldBeStandalone[i] = ConstantFunctionDescription.INSTANCE;
					}
				}
			}
		}

		this.children.values()
				.forEach(child -> child.findStandalonePartitioningCandidates(hierarchyFields, shouldBeStandalone));
	}

	/**
	 * Pre-order walk that keeps the first occurrence of each field, so a field shared by several
	 * nodes is listed once, at the position where it was first met.
	 */
	protected void getAllPartitioningFields(final List<String> list) {
		for (final String field : this.fields) {
			if (!list.contains(field)) {
				list.add(field);
			}
		}

		this.children.values().forEach(childLevel -> childLevel.getAllPartitioningFields(list));
	}

	@Override
	public ICanHaveSpecialPartitioningRule<ParentT> withPartitioningOn(String field) {
		this.fields.add(field);
		this.availableKeyFields.remove(field);
		return this;
	}

	@Override
	public ParentT withSinglePartition() {
		// Unlike useSinglePartition, this adds no function and marks the whole node as a single
		// partition.
		this.isSinglePartitionNode = true;

		return this.end();
	}

	@Override
	public ICanAddSubPartitioning<ParentT> useModuloPartitioning(final String onField,
			final int modulo) {
		this.addPartialPartitioning(onField, new ModuloFunctionDescription(modulo));
		return this;
	}

	@Override
	public ICanAddSubPartitioning<ParentT> useModuloPartitioning(
			final int modulo,
			final String... onFields) {
		// With one field this falls back to a plain modulo; with zero fields it throws. With two
		// or more, the fields are neither added to fields nor removed from the available key
		// fields, and a later call replaces the stored function. For example, modulo 8 on a and b
		// stores one function over both fields with cardinality 8.
		if (onFields.length == 1) {
			// Single field: plain modulo partitioning on that field.
			return useModuloPartitioning(onFields[0], modulo);
		} else if (onFields.length > 1) {
			this.multiFieldsModulo =
					new MultipleFieldsModuloFunctionDescription(Arrays.asList(onFields),
							modulo);

			return this;
		} else {
			throw new ConfigurationException("The input array has only " + onFields.length + " element(s).",
					"A modulo function applies on at least one field. Please add partitioning "
							+ "fields in the function or use another function.");
		}
	}

	@Override
	public ICanAddSubPartitioning<ParentT> useModuloPartitioning(final int modulo) {
		// Appends only a function, pairing it with the field given earlier to withPartitioningOn.
		this.functions.add(new ModuloFunctionDescription(modulo));
		return this;
	}

	@Override
	public ParentT useModuloPartitioningOnAvailableKeyFields(final int modulo) {
		if (this.availableKeyFields.isEmpty()) {
			throw new ConfigurationException("There are no available key fields to use for modulo partitioning.",
					"Declare some key for the store or use another partitioning.");
		}

		// For example, with key fields a, b and c, after a is used in withPartitioningOn, this
		// builds a modulo over b and c; if only one field remains, it becomes a plain modulo on
		// that field instead.
		this.useModuloPartitioning(modulo, this.availableKeyFields.toArray(String[]::new));
		return this.end();
	}

	@Override
	public ICanAddSubPartitioning<ParentT> useValuePartitioningOn(final String onField) {
		this.addPartialPartitioning(onField, IdentityFunctionDescription.INSTANCE);
		return this;
	}

	@Override
	public ICanAddSubPartitioning<ParentT> withValuePartitioningOn(String onField) {
		return this.useValuePartitioningOn(onField);
	}

	@Override
	public ICanAddSubPartitioning<ParentT> withModuloPartitioning(int modulo, String... onFields) {
		return this.useModuloPartitioning(modulo, onFields);
	}

	@Override
	public ICanAddSubPartitioning<ParentT> withModuloPartitioning(String onField, int modulo) {
		return this.useModuloPartitioning(onField, modulo);
	}

	@Override
	public ParentT withModuloPartitioningOnAvailableKeyFields(int modulo) {
		return this.useModuloPartitioningOnAvailableKeyFields(modulo);
	}

	protected void addPartialPartitioning(final String onField,
			IPartitioningFunctionDescription function) {
		this.fields.add(onField);
		this.functions.add(function);

		this.availableKeyFields.remove(onField);
	}

	@Override
	public ICanHaveField<ICanAddSpecialPartitioningRule<ParentT>> forValues(final Object... values) {
		// The child copies the available key fields as they are now, so fields used on this node
		// stay unavailable below it.
		final PartitioningNodeDescriptionBuilder<ICanAddSpecialPartitioningRule<ParentT>> childLevel = new PartitioningNodeDescriptionBuilder<>(
				() -> this,
				this.hierarchyDesc,
				availableKeyFields);
		this.addNewChildren(childLevel, values);

		// Allow start a new connection from the returned child partitioning node
		return childLevel;
	}

	private void addNewChildren(
			final PartitioningNodeDescriptionBuilder<ICanAddSpecialPartitioningRule<ParentT>> childLevel,
			final Object[] values) {
		for (final Object v : values) {
			// One child builder is shared by all the given values. A value that is already mapped,
			// even one repeated in this same call, is overwritten before the exception is thrown.
			if (this.children.put(v, childLevel) != null) {
				throw new ConfigurationException("There is already a child node partitioning associated "
						+ "with the value " + v + ".", "Please use another value.");
			}
		}
	}

	@Override
	public ICanHaveDefaultPartitioning<ParentT> forOthers() {
		// Current connection has a default node child connection.
		return this;
	}

	@Override
	public ICanAddSubPartitioning<ParentT> useValuePartitioning() {
		this.functions.add(IdentityFunctionDescription.INSTANCE);
		return this;
	}

	@Override
	public ICanAddSubPartitioning<ParentT> useConstantPartitioning() {
		this.functions.add(ConstantFunctionDescription.INSTANCE);
		return this;
	}

	@Override
	public ParentT useSinglePartition() {
		this.functions.add(ConstantFunctionDescription.INSTANCE);
		return this.end();
	}

	@Override
	public ParentT end() {
		// For a child node this returns its parent node; for a root node it returns whatever the
		// supplier given at construction yields.
		return this.resultConsumer.get();
	}
}
