/*
 * Describes one ActivePivot schema: its regular cube instances, its distributed cube instances,
 * and the database selection that feeds them. validate checks each regular cube in turn: its own
 * validation, then its drillthrough context values, then its filter condition against the
 * selection's aliases. It then checks each distributed cube, requires at least one cube, and
 * requires a valid selection whenever a regular cube exists. Last, it forbids mixing regular cubes
 * that have the epoch dimension with cubes that lack it. Drillthrough hidden columns or comparator
 * objects that match nothing only log warnings, while duplicate calculated column names and
 * unknown condition fields throw.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IFilterDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.IAccessor;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;
import com.ixdaro.tech.core.api.filtering.IMultipleAccessor;
import com.ixdaro.tech.core.api.filtering.ISingleAccessor;
import com.ixdaro.tech.core.api.filtering.ISubCondition;
import com.ixdaro.tech.core.api.ordering.ICustomComparator;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.util.IClone;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * Default implementation of {@link IActivePivotSchemaDescription}.
 *
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public final class ActivePivotSchemaDescription implements IActivePivotSchemaDescription {

	/**
	 * Receives the warnings from logUnavailableFields about drillthrough columns that match no
	 * selection alias or calculated column.
	 */
	private static final Logger LOGGER = Logger.getLogger(ActivePivotSchemaDescription.class.getName());

	private static final long serialVersionUID = 60100L;

	/**
	 * The setter below turns null into an empty list. The all-argument constructor does not apply
	 * that rule.
	 */
	@Getter
	private List<? extends IActivePivotInstanceDescription> activePivotInstanceDescriptions = new ArrayList<>();

	/**
	 * Validated separately from the regular cubes, and excluded from the selection and epoch
	 * checks.
	 */
	private List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions = new ArrayList<>();

	/**
	 * Description of what is pulled from the underlying database to be able to populate the schema.
	 */
	private ISelectionDescription selectionDescription;

	/**
	 * Exposes selectionDescription under the interface's database-selection name.
	 */
	@Override
	public ISelectionDescription getDatabaseSelection() {
		return this.selectionDescription;
	}

	@Override
	public void setDatabaseSelection(ISelectionDescription selection) {
		this.selectionDescription = selection;
	}

	@Override
	public void setActivePivotInstanceDescriptions(final List<? extends IActivePivotInstanceDescription> activePivotInstanceDescriptions) {
		this.activePivotInstanceDescriptions = activePivotInstanceDescriptions != null
				? activePivotInstanceDescriptions
				: new ArrayList<>();
	}

	@Override
	public List<? extends IDistributedActivePivotInstanceDescription> getDistributedActivePivotInstanceDescriptions() {
		return this.distributionDescriptions;
	}

	@Override
	public void setDistributedActivePivotInstanceDescriptions(
			final List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions) {
		this.distributionDescriptions = distributionDescriptions != null ? distributionDescriptions : new ArrayList<>();
	}

	@Override
	public ActivePivotSchemaDescription clone() {
		try {
			// super.clone makes a shallow copy. Both cube lists are then replaced by new lists of
			// element clones, but the selection is copied by reference, so the original and the
			// clone share one selection object.
			final ActivePivotSchemaDescription clone = (ActivePivotSchemaDescription) super.clone();

			clone.activePivotInstanceDescriptions =
					this.activePivotInstanceDescriptions.stream().map(IClone::clone).collect(Collectors.toList());
			clone.setDatabaseSelection(this.selectionDescription);
			// Collectors.toList builds a new list, so adding or removing entries on the clone
			// leaves the original's list untouched.
			clone.setDistributedActivePivotInstanceDescriptions(this.distributionDescriptions.stream().map(IClone::clone).collect(Collectors
					.toList()));
			return clone;
		} catch (final CloneNotSupportedException e) {
			// CloneNotSupportedException is rethrown unchecked, so callers of clone need no catch.
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// The database schema goes to each regular cube's validate, whereas the selection later
		// receives the whole parameters array.
		final IDatabaseSchema databaseSchema = getValidationParameter(parameters, 0);

		// Check for ActivePivot instance.
		int numRegularPivots = 0;
		// numRegularPivots counts the cubes that passed, so a failure in the second cube reports
		// #1. Only IxdaRoRuntimeException from these three steps is wrapped.
		for (final IActivePivotInstanceDescription activePivotInstanceDescription : this.activePivotInstanceDescriptions) {
			try {
				activePivotInstanceDescription.validate(databaseSchema);
				validatePivotContextValues(activePivotInstanceDescription);
				validatePivotCondition(activePivotInstanceDescription);
				++numRegularPivots;
			} catch (final IxdaRoRuntimeException e) {
				throw new DescriptionException(
						"The activepivot" + " with index #" + numRegularPivots + " is not valid.",
						e);
			}
		}

		int numDistPivots = 0;
		for (final IDistributedActivePivotInstanceDescription distributionDescription : this.distributionDescriptions) {
			try {
				// A distributed cube is validated with its own id as the sole parameter, not with
				// the database schema.
				distributionDescription.validate(distributionDescription.getId());
				++numDistPivots;
			} catch (final IxdaRoRuntimeException e) {
				throw new DescriptionException("The distributed activepivot" +
						" with index #" + numDistPivots + " is not valid.", e);
			}
		}

		// Any earlier failure has already thrown, so here the counts equal the list sizes. This
		// check rejects a schema whose two lists are both empty.
		if (numRegularPivots + numDistPivots == 0) {
			throw new DescriptionException("There must be at least a pivot description");
		}

		// A selection is required only when regular cubes exist, so a schema made only of
		// distributed cubes may have none.
		if (numRegularPivots > 0) {
			// Database selection.
			if (this.selectionDescription == null) {
				throw new DescriptionException("The database selection must not be null.");
			} else {
				try {
					this.selectionDescription.validate(parameters);
				} catch (final IxdaRoRuntimeException e) {
					throw new DescriptionException("The database selection is not valid.", e);
				}
			}
		}

		// Check the epoch configuration
		String cubeWithEpochDim = null;
		String cubeWithoutEpochDim = null;
		// Each cube overwrites the last id of its kind, so the error names the first cube that
		// made both kinds present and the latest cube of the other kind. This check throws
		// IxdaRoRuntimeException, not DescriptionException.
		for (final IActivePivotInstanceDescription activePivotInstanceDescription : this.activePivotInstanceDescriptions) {
			// Only regular cubes take part in this check. For each one, the id is stored in the
			// slot for its kind.
			final boolean useEpochHierarchy = activePivotInstanceDescription.getActivePivotDescription()
					.getEpochDimensionDescription()
					.isEnabled();
			if (useEpochHierarchy) {
				cubeWithEpochDim = activePivotInstanceDescription.getId();
			} else {
				cubeWithoutEpochDim = activePivotInstanceDescription.getId();
			}
			// Example: cubes A (epoch enabled) then B (disabled); after A only cubeWithEpochDim is
			// set, and after B both are set, so the error names A and B.
			if (null != cubeWithEpochDim && null != cubeWithoutEpochDim) {
				// Trying to mix the two configurations
				throw new IxdaRoRuntimeException(
						String.format(
								"Cannot mix cubes with and without epoch dimension in the same schema: %s and %s",
								cubeWithEpochDim,
								cubeWithoutEpochDim));
			}
		}
	}

	/**
	 * Without a selection there are no aliases to check against, so every drillthrough check is
	 * skipped. Otherwise each shared context value that is an IDrillthroughProperties is checked
	 * against the selection's fields.
	 */
	private void validatePivotContextValues(final IActivePivotInstanceDescription pivotDescription) {
		if (selectionDescription == null) {
			return;
		}
		final String pivotId = pivotDescription.getId();
		final List<AliasedField> selectionFields = selectionDescription.getFields();
		pivotDescription.getActivePivotDescription()
				.getSharedContexts()
				.getValues()
				.stream()
				.filter(IDrillthroughProperties.class::isInstance)
				.map(IDrillthroughProperties.class::cast)
				.forEach(dp -> validateDrillthroughProperties(dp, pivotId, selectionFields));
	}

	/**
	 * Available columns start as the selection aliases and grow by each calculated column name
	 * once that column validates. Lombok NonNull makes a null argument throw NullPointerException
	 * before any check runs.
	 */
	private static void validateDrillthroughProperties(
			@NonNull final IDrillthroughProperties dp,
			@NonNull final String cubeId,
			@NonNull final List<AliasedField> selectionFields) {
		final List<String> nativeFields = selectionFields.stream().map(AliasedField::getAlias).collect(Collectors.toList());
		final Set<String> availableColumns = new HashSet<>(nativeFields);
		if (dp.getCalculatedColumns() != null) {
			// The first pass maps names to columns, and Map.put returns the earlier entry for a
			// repeated name: two columns named x make the second put throw. Because the map is
			// complete before any dependency check, a column may depend on one declared after it.
			final Map<String, ICalculatedDrillthroughColumnDescription> map = new HashMap<>();
			for (final ICalculatedDrillthroughColumnDescription plugin : dp.getCalculatedColumns()) {
				if (map.put(plugin.getName(), plugin) != null) {
					throw new IxdaRoRuntimeException("The calculated column name: " + plugin.getName() + " is already used in another calculated column.");
				}
			}

			// Each calculated column is validated and its dependencies are checked.
			for (final ICalculatedDrillthroughColumnDescription plugin : dp.getCalculatedColumns()) {
				plugin.validate();
				if (plugin.getUnderlyingFields() != null) {
					// Each column gets a fresh Stack, so no state carries over between columns.
					// The dependency rules themselves live in
					// CalculatedDrillthroughColumnDescription.
					CalculatedDrillthroughColumnDescription.checkDependencies(plugin, map, nativeFields,  new Stack<>());
				}

				// A name is added only after its column passes, and any failure above throws
				// before this line. The hidden-column and comparator checks then treat calculated
				// names as available.
				availableColumns.add(plugin.getName());
			}
		}

		// Column sets are only validated; their contents are not added to the available columns.
		if (dp.getCalculatedColumnSets() != null) {
			for (final ICalculatedDrillthroughColumnSetDescription plugin : dp.getCalculatedColumnSets()) {
				plugin.validate();
			}
		}

		// A hidden column found among neither the aliases nor the calculated names produces only a
		// warning.
		logUnavailableFields(cubeId, availableColumns, dp.getHiddenColumns(), "the hidden column ");

		if (dp.getHeadersComparator() instanceof ICustomComparator) {

			// The cast treats the comparator's first and last objects as column names, so they can
			// be looked up in availableColumns.
			final ICustomComparator<String> comparator = (ICustomComparator<String>) dp.getHeadersComparator();

			logUnavailableFields(
					cubeId,
					availableColumns,
					comparator.getFirstObjects(),
					"the drillthrough header comparator's first object ");

			logUnavailableFields(
					cubeId,
					availableColumns,
					comparator.getLastObjects(),
					"the drillthrough header comparator's last object ");
		}
	}

	/**
	 * Logs one warning for each entry of toCheck that is absent from available, and returns at
	 * once for a null toCheck. The Supplier form of warning builds the message only if the logger
	 * accepts WARNING.
	 */
	private static void logUnavailableFields(
			final String cubeId,
			final Set<String> available,
			final Collection<String> toCheck,
			final String component) {
		if (toCheck == null) {
			return;
		}
		for (final String column : toCheck) {
			if (!available.contains(column)) {
				LOGGER.warning(() -> "For pivot %s, %s %s is not present in the schema selection nor in the post-processed columns. Available fields are %s.".formatted(
						cubeId,
						component,
						column,
						available));
			}
		}
	}

	/**
	 * This runs only when the cube has a filter description with a non-null condition. The allowed
	 * fields are the selection's aliases, collected into an unmodifiable set on each call.
	 */
	private void validatePivotCondition(final IActivePivotInstanceDescription pivotDescription) {
		Optional.ofNullable(pivotDescription.getFilterDescription())
				.map(IFilterDescription::getCondition)
				.ifPresent(condition -> {
					final Set<String> allowedFields = getDatabaseSelection()
							.getFields()
							.stream()
							.map(AliasedField::getAlias)
							.collect(Collectors.toUnmodifiableSet());
					assertCondition(condition, allowedFields);
				});

	}

	/**
	 * Checks that every field used by the condition is among the allowed fields.
	 *
	 * @param condition the condition to check
	 * @param allowedFields the fields the condition may use
	 * @throws IllegalArgumentException if the condition uses another field or is of an unsupported type
	 */
	private static void assertCondition(final ICondition condition, final Set<String> allowedFields)
			throws IllegalArgumentException {
		// A logical condition recurses into each sub-condition, and a null array counts as nothing
		// to check. A null condition passes, while any other type that is neither logical nor a
		// sub-condition throws.
		if (condition instanceof ILogicalCondition) {
			final ILogicalCondition logicalCondition = (ILogicalCondition) condition;
			final ICondition[] subConditions = logicalCondition.getConditions();
			if (null != subConditions) {
				for (final ICondition subCondition : subConditions) {
					assertCondition(subCondition, allowedFields);
				}
			}
		} else if (condition instanceof ISubCondition) {
			final ISubCondition subCondition = (ISubCondition) condition;
			final IAccessor accessor = subCondition.getAccessor();
			if (accessor instanceof ISingleAccessor) {
				// Only the first element of the property chain is checked, so for a chain a.b only
				// a must be an allowed field.
				final String field =((ISingleAccessor) accessor).getProperty().getPropertyChain().get(0).getExpression();
				if (!allowedFields.contains(field)) {
					throw new IllegalArgumentException(
							"The condition " + condition + " requires the field '" + field + "' which is not present in the fields you want to listen to: " + allowedFields);
				}
			} else {
				// Any accessor that is not single is cast to a multiple accessor, and every one of
				// its properties must start with an allowed field.
				final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;
				for (final IProperty fieldAccessor : multiAccessor.getProperties()) {
					final String field = fieldAccessor.getPropertyChain().get(0).getExpression();
					if (!allowedFields.contains(field)) {
						throw new IllegalArgumentException(
								"The condition " + condition + " requires the field '" + field + "' which is not present in the fields you want to listen to: " + allowedFields);
					}
				}
			}
		} else if (condition != null) {
			throw new IllegalArgumentException("This type of condition is not supported: " + condition);
		}
	}

	@Override
	public String toString() {
		// Cubes are listed by id, while the selection is rendered through its own toString.
		return ToStringBuilder.describe(this)
				.append("ActivePivots",
						this.activePivotInstanceDescriptions,
			IActivePivotInstanceDescription::getId)
				.append("Distributed ActivePivots",
						this.distributionDescriptions,
						IDistributedActivePivotInstanceDescription::getId)
				.append("selection", this.selectionDescription)
				.toString();
	}

}
