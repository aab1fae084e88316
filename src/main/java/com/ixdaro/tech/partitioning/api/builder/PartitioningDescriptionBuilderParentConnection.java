package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.util.PartitioningParser;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Represents the assembly line for serial partitioning.
 *
 * Each instance contains a {@link PartitioningDescriptionBuilder} and is able to call the next
 * iteration or finish the process.
 *
 * @param <R> Type that this connection can return when finished.
 * @see PartitioningDescriptionBuilder
 */
public sealed class PartitioningDescriptionBuilderParentConnection<R extends ICanPartition<?>>
		implements ICanPartition<R> permits SimplePartitioningDescriptionBuilder {
	private final Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer;
	private final Function<PartitioningDescriptionBuilder, R> builderConsumer;
	protected final PartitioningDescriptionBuilder currentBuilder;
	private final List<String> availableKeyFields;

	/**
	 * Creates a connection with an empty list of available key fields
	 *
	 * @param iterationConsumer Operation to move to the next partition in the connection
	 * @param builderConsumer   Operation to move to a wrapper of this connection.
	 * @param currentBuilder    Current builder that carries and fills the partitioning.
	 * @see #PartitioningDescriptionBuilderParentConnection(Function, Function, PartitioningDescriptionBuilder, List)
	 */
	public PartitioningDescriptionBuilderParentConnection(
			Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer,
			Function<PartitioningDescriptionBuilder, R> builderConsumer,
			PartitioningDescriptionBuilder currentBuilder) {
		// A connection made this way hands an empty list to any hierarchical builder it creates,
		// so useModuloPartitioningOnAvailableKeyFields on such a tree throws unless fields are
		// declared elsewhere.
		this(iterationConsumer, builderConsumer, currentBuilder, List.of());
	}

	/**
	 * Creates a connection.
	 *
	 * @param iterationConsumer Operation to move to the next partition in the connection
	 * @param builderConsumer   Operation to move to a wrapper of this connection.
	 * @param currentBuilder    Current builder that carries and fills the partitioning.
	 * @param availableKeyFields List of fields that could be used for partitioning
	 */
	public PartitioningDescriptionBuilderParentConnection(
			Function<PartitioningDescriptionBuilder, PartitioningDescriptionBuilderParentConnection<R>> iterationConsumer,
			Function<PartitioningDescriptionBuilder, R> builderConsumer,
			PartitioningDescriptionBuilder currentBuilder,
			List<String> availableKeyFields) {
		this.iterationConsumer = iterationConsumer;
		this.builderConsumer = builderConsumer;
		this.currentBuilder = currentBuilder;
		this.availableKeyFields = availableKeyFields;
	}

	/**
	 * Transfers the end of parametrization to a parent builder and ends a stage of translation.
	 *
	 * @return result of a wrapper builder.
	 */
	protected R end() {
		return builderConsumer.apply(currentBuilder);
	}

	/**
	 * Creates a new sub partition of the current partition.
	 *
	 * @param field    Partitioning field.
	 * @param function Partitioning function.
	 * @return The connection that was consumed by the child partition.
	 */
	protected PartitioningDescriptionBuilderParentConnection<R> addSubPartitioning(String field,
			IPartitioningFunctionDescription function) {
		// A null current builder means nothing has been partitioned yet; a fresh builder is
		// started so the first sub-partitioning becomes the root.
		PartitioningDescriptionBuilder builder =
				Objects.requireNonNullElseGet(currentBuilder, PartitioningDescriptionBuilder::new);
		// The iteration function wraps the extended builder in a new connection, so each call
		// returns a fresh connection and this one keeps pointing at the older builder.
		return iterationConsumer.apply(builder.addSubPartitioning(field, function));
	}

	/*
	 * the following methods allow for serial sub-partitioning.
	 */

	@Override
	public R withPartitioning(String desc) {
		// The parsed description decides the path: a multi-field modulo description must go
		// through withModuloPartitioning so that its modulo is appended last, after the standalone
		// fields.
		final IPartitioningDescription partitioningDescription =
				PartitioningParser.parsePartitioning(desc);
		PartitioningDescriptionBuilderParentConnection<R> builder = this;
		if (partitioningDescription instanceof final MultipleFieldsModuloPartitioningDescription multiDesc) {
			// Add standalone fields
			final int end = multiDesc.getStandaloneFields().size();
			// Standalone fields and functions are read as parallel lists, so index i of one pairs
			// with index i of the other; they are expected to be the same size.
			for (int i = 0; i < end; i++) {
				builder = builder.addSubPartitioning(multiDesc.getStandaloneFields().get(i),
						multiDesc.getStandaloneFunctions().get(i));
			}

			// Add multi-field modulo
			final MultipleFieldsModuloFunctionDescription multiFunc =
					multiDesc.getMultiFieldsModuloFunction();
			// A multi-field modulo whose field list has one entry falls back to plain modulo on
			// that field, and an empty list throws a ConfigurationException.
			return builder.withModuloPartitioning(multiFunc.getCardinality(),
					multiFunc.getFields().toArray(String[]::new));
		} else {
			// A description with no fields adds nothing, and end() then passes the current builder
			// as it is, which may be null.
			for (int i = 0; i < partitioningDescription.getPartitioningFields().size(); i++) {
				builder = builder.addSubPartitioning(partitioningDescription.getPartitioningFields().get(i),
						partitioningDescription.getPartitioningFunctions().get(i));
			}
			return builder.end();
		}
	}

	@Override
	public R withValuePartitioningOn(String onField) {
		return addSubPartitioning(onField, IdentityFunctionDescription.INSTANCE).end();
	}

	@Override
	public R withModuloPartitioning(int modulo, String... onFields) {
		// Zero fields is not handled here; it reaches the multi-field method, which throws a
		// ConfigurationException.
		if (onFields.length == 1) {
			// Single field: plain modulo partitioning on that field.
			return withModuloPartitioning(onFields[0], modulo);
		}

		return withMultiFieldsModuloPartitioning(modulo, onFields);
	}

	@Override
	public R withModuloPartitioning(String field, int modulo) {
		return addSubPartitioning(field, new ModuloFunctionDescription(modulo)).end();
	}

	/**
	 * Method to use when multiple fields make up the key of a store.
	 *
	 * @param onFields All fields that should be taken in account to build a bucket index.
	 * @param modulo   the number of buckets to create.
	 * @return a builder with the modulo partitioning function configured.
	 */
	private R withMultiFieldsModuloPartitioning(int modulo, String... onFields) {
		// The null check covers a caller that passes a null array explicitly, but the length check
		// in withModuloPartitioning runs first, so through that path a null array fails before
		// this point.
		if (onFields == null || onFields.length == 0) {
			throw new ConfigurationException("No partitioning fields.",
					"Add a partitioning field for this partitioning.");
		}
		if (onFields.length == 1) {
			throw new ConfigurationException("The input has only one partitioning field.",
					"This partitioning scheme must have at least two partitioning fields.");
		}
		// A multi-field modulo must be the last layer of a serial chain; it cannot sit on top of a
		// hierarchical tree or another multi-field modulo.
		if (this.currentBuilder instanceof HierarchicalPartitioningDescriptionBuilder) {
			throw new ConfigurationException(
					"Could not combine multiple fields modulo partitioning"
							+ " with a" + " hierarchical partitioning.",
					"Use either the multiple fields modulo partitioning or the other partitioning.");
		}
		if (this.currentBuilder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
			throw new ConfigurationException(
					"Could not combine multiple fields modulo partitioning "
							+ "with another multiple fields modulo "
							+ "partitioning.",
					"Use either the multiple fields modulo partitioning or the other partitioning.");
		}

		// Create a new multiple fields modulo partitioning description.
		final PartitioningDescriptionBuilder builder;
		// With no prior builder the multi-field modulo is the whole partitioning; otherwise it
		// wraps the existing chain as its parent.
		if (this.currentBuilder == null) {
			builder = new MultipleFieldsModuloPartitioningDescriptionBuilder(onFields, modulo);
		} else {
			builder = new MultipleFieldsModuloPartitioningDescriptionBuilder(this.currentBuilder, onFields,
					modulo);
		}

		// The result is wrapped in a connection and ended at once, so nothing can be chained after
		// a multi-field modulo.
		return iterationConsumer.apply(builder).end();
	}

	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<R> withPartitioningOn(
			String field) {
		// The reverse combination is rejected too: a hierarchical tree cannot be started on top of
		// a multi-field modulo.
		if (this.currentBuilder instanceof MultipleFieldsModuloPartitioningDescriptionBuilder) {
			throw new ConfigurationException(
					"Could not combine multiple fields modulo partitioning"
							+ " with a" + " hierarchical partitioning.",
					"Use either the multiple fields modulo partitioning or the other partitioning.");
		}

		// We create a hierarchical partitioning for complex hierarchical partitioning builders.
		HierarchicalPartitioningDescriptionBuilder hierarchicalPartitioning;
		if (this.currentBuilder == null) {
			hierarchicalPartitioning = new HierarchicalPartitioningDescriptionBuilder(availableKeyFields);
		} else {
			hierarchicalPartitioning =
					new HierarchicalPartitioningDescriptionBuilder(this.currentBuilder, availableKeyFields);
		}

		// Once the whole tree is built, the hierarchical builder is handed to the wrapper.
		Supplier<R> resultConsumer = () -> builderConsumer.apply(hierarchicalPartitioning);

		// Convert to the hierarchical partitioning
		return hierarchicalPartitioning.withRootNode(resultConsumer).withPartitioningOn(field);
	}

}
