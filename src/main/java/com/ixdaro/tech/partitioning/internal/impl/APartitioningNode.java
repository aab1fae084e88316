package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * Abstract class representing a node (possibly the root) in the tree representation of a partitioning.
 */
public abstract class APartitioningNode {

	/**
	 * Arrow symbol used for pretty printing.
	 */
	protected static final String ARROW = " --> ";

	/**
	 * System line separator.
	 */
	protected static final String LINE_SEPARATOR = System.lineSeparator();


	/**
	 * Fields the partitions of this {@link APartitioningNode} are partitioned on.
	 */
	@Getter
	protected final int[] fields;

	/**
	 * Functions applied to {@link #getFields()}.
	 */
	protected final IntIntFunction[] functions;

	/**
	 * The children of this {@link APartitioningNode} associated with a {@link #fields specific value}.
	 */
	@Getter
	protected final TIntObjectMap<APartitioningNode> children;

	/**
	 * Dictionary associated to the field {@link #getFields()}.
	 */
	protected final IDictionary<Object> dict;

	/**
	 * Constructor with validation.
	 */
	protected APartitioningNode(int field,
			IntIntFunction function,
			TIntObjectMap<APartitioningNode> children,
			IDictionary<Object> dict) {
		this(new int[]{field}, new IntIntFunction[]{function}, children, dict);
	}

	/**
	 * Constructor with validation.
	 */
	protected APartitioningNode(int[] fields,
			IntIntFunction[] functions,
			TIntObjectMap<APartitioningNode> children,
			IDictionary<Object> dict) {
		this.fields = fields;
		this.functions = functions;
		this.children = Objects.requireNonNull(children);
		this.dict = dict;
	}


	/**
	 * Returns the {@link IntIntFunction functions} to apply to this {@link Partitioning partitioning} default
	 * {@link AConditionNode partitioning rule}.
	 */
	public IntIntFunction[] getDefaultPartitioningFunctions() {
		return functions;
	}


	/**
	 * Accepts the given {@link PartitioningNodeWalkers.APartitioningNodeWalker walker}.
	 */
	public abstract <T> T accept(PartitioningNodeWalkers.APartitioningNodeWalker<T> walker);


	/**
	 * Removes from the given list of fields the fields that have not 1 to 1 relationship with this partitioning.
	 * The order of the fields is left unchanged.
	 * @param fields the list to filter.
	 * @return The subset of the given list of fields that have 1 to 1  relationship (i.e. invertible) with this partitioning.
	 */
	public int[] getPartitionedByValueFields(int[] fields) {
		final TIntList isPartitionedByValueMap = new TIntArrayList(fields);
		getPartitionedByValueFromCandidates(isPartitionedByValueMap, new TIntHashSet());

		final TIntList res = new TIntArrayList();
		for (int field : fields) {
			if (isPartitionedByValueMap.contains(field)) {
				res.add(field);
			}
		}
		return res.toArray();
	}

	/**
	 * Removes from the given list of candidate fields the fields for which this partitioning has no
	 * 1 to 1 relationship.
	 *
	 * @param candidates list of partitioning fields to check
	 */
	protected void getPartitionedByValueFromCandidates(TIntList candidates, TIntSet visitedFields) {

		final TIntIterator iter = candidates.iterator();
		while (iter.hasNext()) {
			final int field = iter.next();
			// A field already validated by an ancestor level stays a candidate; only fields not
			// seen on the current branch must be partitioned invertibly by this node to survive.
			if (visitedFields.contains(field)) {
				continue;
			}
			final int index = ArrayUtil.indexOf(fields, field);
			if (index != -1 && functions[index].isInvertible()) {
				continue;
			}
			iter.remove();
		}

		// While children are visited, the level field of this node is marked as visited so deeper
		// nodes keep it as a candidate even if they do not partition on it; it is removed
		// afterwards so sibling branches do not inherit it.
		visitedFields.add(fields[0]);
		children.forEachValue(child -> {
			child.getPartitionedByValueFromCandidates(candidates, visitedFields);
			return true;
		});
		visitedFields.remove(fields[0]);
	}

	/**
	 * Returns true if this partitioning allows to drop one of its partitions when only the given
	 * fields values are taken into account.
	 */
	protected boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
		if (removeCondition.isEmpty()) {
			// All the fields in the partitioning are taken into account -> we know the exact partition coordinates:
			// the partition with these coordinates always exists
			return true;
		}

		// The level field is taken out of the condition before recursing so children only check
		// the remaining fields; it is put back at the end on success. On a false return it is not
		// restored, so callers must not reuse the map after a false result.
		final TIntList values = removeCondition.remove(fields[0]);
		if (values == null) {
			// All the fields in the partitioning are not taken into account -> we only have partial information on
			// the partition coordinates, we cannot drop a partition
			return false;
		}

		// If all the remaining field ids are involved in partitioning functions that are invertible, partitioning by
		// value is enough for the partition to associate to them to not be dropped
		boolean canDropUsingDefaultRule = functions[0].isInvertible();
		for (int fid : removeCondition.keys()) {
			final int index = ArrayUtil.indexOf(fields, fid);
			canDropUsingDefaultRule &= (index != -1 && functions[index].isInvertible());
		}

		assert !values.isEmpty();
		for (int i = 0; i < values.size(); ++i) {
			final APartitioningNode child = this.children.get(values.get(i));
			// A value without a dedicated child falls into the default rule, which only pins down
			// a single partition when every remaining field is partitioned invertibly by this
			// node.
			if (child == null && !canDropUsingDefaultRule) {
				return false;
			} else if (child != null && !child.canDropPartition(removeCondition)) {
				return false;
			}
		}

		// Restores the entry removed above so the caller sees the condition unchanged after a
		// successful check.
		removeCondition.put(fields[0], values);
		return true;
	}

	/**
	 * Returns true if the partitioning represented by the subtree rooted at this partitioning node implies the
	 * partitioning represented by the subtree rooted at the given node.
	 * <p>
	 * Given a 1 to 1 mapping between the fields of this partitioning and the fields of the given partitioning, we define
	 * the implication as follows:
	 * <ul>
	 * <li>There is a level L1 in the subtree rooted at this partitioning that contains the partition field id P1,</li>
	 * <li>There is a level L2 in the subtree rooted at the given partitioning node that contains the partition field id P2,</li>
	 * <li>L1 and L2 must have the same depth in their respective hierarchies,</li>
	 * <li>P2 must be a function of P1,</li>
	 * <li>All the next levels and sublevels must follow the same rules.</li>
	 * </ul>
	 *
	 * @param otherNode    the node implied by this node
	 * @param fieldMapping field mapping from this partitioning to the other partitioning
	 */
	protected boolean isImpliedBy(APartitioningNode otherNode, TIntIntMap fieldMapping) {
		if (otherNode instanceof SinglePartitionPartitioningNode) {
			// there is only one partition, the implication is always false
			// (except between 2 SinglePartitionPartitioningNode but it would be useless to look implication there)
			return false;
		}
		// Implication requires both trees to branch on mapped fields at the same depth; a
		// different level field fails immediately.
		if (!fieldMapping.containsKey(otherNode.fields[0]) || fieldMapping.get(otherNode.fields[0]) != this.fields[0]) {
			// fields are different, partitioning can't imply the other
			return false;
		}

		// Every explicit child of this node must have a matching child under the same key in the
		// other node, and the default rules must also imply each other.
		return isDefaultPartitioningRuleImplied(otherNode, fieldMapping)
				&& children.forEachEntry((key, thisChild) ->
				otherNode.children.containsKey(key)
						&& thisChild.isImpliedBy(otherNode.children.get(key), fieldMapping)
		);
	}

	/**
	 * Returns true if this partitioning implies the partitioning determined by the given default partitioning rule.
	 *
	 * @param otherFields    the fields of the given default partitioning rule
	 * @param otherFunctions the partitioning functions associated to the fields of the given default partitioning rule
	 * @param fieldMapping   field mapping from this partitioning to the other partitioning
	 */
	protected boolean isImpliedBy(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping) {
		final boolean isLeaf = children.isEmpty();

		int count = 0;
		for (int i = 0; i < otherFields.length; ++i) {
			final int otherField = otherFields[i];

			final int index;
			if (fieldMapping.containsKey(otherField)
					&& (index = ArrayUtil.indexOf(fields, fieldMapping.get(otherField))) != -1) {
				// the two nodes have 1 field in common
				// they may contain more but we can use mappings to check, as for 1 field
				if (index == 0
						&& (isLeaf || otherFunctions[i].isInvertible())
						&& functions[index].isFunctionOf(otherFunctions[i])) {
					count++;
				} else if (index > 0 && functions[index].isFunctionOf(otherFunctions[i])) {
					count++;
				}
			}
		}
		// Every field of this node must be matched, and all children must satisfy the same
		// condition recursively; forEachValue stops at the first false.
		return count == fields.length && children.forEachValue(child -> child.isImpliedBy(otherFields, otherFunctions, fieldMapping));
	}

	/**
	 * Returns true if this elementary condition implies the given partitioning node elementary condition.
	 */
	protected boolean isDefaultPartitioningRuleImplied(APartitioningNode otherNode, TIntIntMap fieldMapping) {
		int index;

		int count = 0;
		for (int i = 0; i < otherNode.fields.length; ++i) {
			final int otherField = otherNode.fields[i];

			if (fieldMapping.containsKey(otherField)
					&& (index = ArrayUtil.indexOf(fields, fieldMapping.get(otherField))) != -1) {
				// the two nodes have 1 field in common
				// they may contain more but we can use mappings to check, as for 1 field
				if (functions[index].isFunctionOf(otherNode.functions[i])) {
					count++;
				}
			}
		}
		// All fields of this node must be matched; extra fields in the other node do not prevent a
		// match.
		return count == fields.length;
	}

	/**
	 * Returns true if this partitioning implies the partitioning using the given partitioning fields
	 * and function to define the partitions.
	 *
	 * @param otherFields     fields of the implied partitioning
	 * @param otherFunctions  functions of the implied partitioning
	 * @param fieldMapping    mapping between the fields of this partitioning and the fields of the
	 *                        given partitioning
	 * @param seenOtherFields fields of the implied partitioning seen in A or in its covered descendants
	 */
	public boolean implies(int[] otherFields,
			IntIntFunction[] otherFunctions,
			TIntIntMap fieldMapping,
			TIntSet seenOtherFields) {
		int count = 0;
		boolean levelFieldUsedInOther = false;
		for (int i = 0; i < fields.length; i++) {
			if (fieldMapping.containsKey(fields[i])) {
				final int otherField = fieldMapping.get(fields[i]);
				assert !seenOtherFields.contains(otherField)
						: "The field " + otherField
						+ " is the field of a visited node. Visited: "
						+ seenOtherFields;
				final int index = ArrayUtil.indexOf(otherFields, otherField);
				if (index != -1
						&& otherFunctions[index].isFunctionOf(functions[i])
						&& (i != 0 || children.isEmpty() || otherFunctions[index].isFunctionOf(PartitioningUtil.IdentityFunction.INSTANCE))) {
					// the two nodes have 1 field in common
					// they may contain more but we can use mappings to check, as for 1 field
					levelFieldUsedInOther |= i == 0;
					count++;
				}
			}
		}
		// The other partitioning is fully covered only when the fields matched here plus those
		// matched by ancestors on this branch add up to all of its fields.
		if (count + seenOtherFields.size() != otherFields.length) {
			// there is at least one field in the implied partitioning that we have not found
			return false;
		} else if (levelFieldUsedInOther) {
			// the fields seen on the current branch (composed of the fields of this node and its parents)
			// are also added to seenOtherFields
			seenOtherFields.add(fieldMapping.get(fields[0]));
		}

		// check on children only if we haven't already seen all the fields
		final boolean implies =
				seenOtherFields.size() == otherFields.length
						|| children.forEachValue(childLevel -> childLevel.implies(otherFields, otherFunctions, fieldMapping, seenOtherFields));

		// Undoes the addition above so sibling branches start from the same set of seen fields.
		if (levelFieldUsedInOther) {
			seenOtherFields.remove(fieldMapping.get(fields[0]));
		}
		return implies;
	}

	/**
	 * Creates a reduced copy of this {@link APartitioningNode} with the given fields.
	 */
	protected abstract APartitioningNode createReducedPartitioning(int[] reducedFields);


	/**
	 * Calculates the {@link Coordinate coordinates} of a record partitioned by this {@link APartitioningNode}.
	 *
	 * @param recordReader      Reader on the records to locate in this {@link APartitioningNode}.
	 * @param coordinates       {@link Coordinate} array that will be filled with the record {@link Coordinate}.
	 *                          The positions to fill are expected to hold <tt>-2</tt>; they receive either
	 *                          the value of a child node or an encoded field value.
	 * @param partitioningFields the array of partitioning column ids.
	 */
	protected void calculateCoordinates(IPositionalReader recordReader, int[] coordinates, int[] partitioningFields) {
		// The level field is read raw; an exact child match stores the raw value, otherwise all
		// node fields are stored encoded, which lets encoded and raw coordinates be told apart
		// later.
		verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[0]);
		final int index = ArrayUtil.indexOfOrThrow(partitioningFields, fields[0]);
		final int value = recordReader.readInt(fields[0]);

		final APartitioningNode child = children.get(value);
		if (child != null) {
			// a node corresponds to this value
			verifyArrayPositionEquals(coordinates, fields[0], index, -2);
			coordinates[index] = value;
			child.calculateCoordinates(recordReader, coordinates, partitioningFields);
		} else {
			// we follow the default partitioning rule
			calculateCoordinatesForRecordsUsingDefaultPartitioningRule(coordinates, partitioningFields, recordReader);
		}
	}

	/**
	 * Calculates the {@link Coordinate coordinates} of the partition <b>this {@link APartitioningNode}</b>
	 * is mapped onto, thanks to default partitioning rule.
	 *
	 * @param coordinates        output: {@link Coordinate} array that will be filled with the record {@link Coordinate}.
	 * @param partitioningFields the array of partitioning fields ids.
	 * @param recordReader       Reader on the record to locate in this {@link APartitioningNode}.
	 */
	protected void calculateCoordinatesForRecordsUsingDefaultPartitioningRule(int[] coordinates,
			int[] partitioningFields,
			IPositionalReader recordReader) {
		for (int i = 0; i < fields.length; i++) {
			verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[i]);
			final int index = ArrayUtil.indexOfOrThrow(partitioningFields, fields[i]);
			verifyArrayPositionEquals(coordinates, fields[i], index, -2);
			coordinates[index] = HierarchicalPartitioning.encode(functions[i].compute(recordReader.readInt(fields[i])));
		}
	}

	/**
	 * Calculates the {@link Coordinate coordinates} of the partition <b>this {@link APartitioningNode}</b>
	 * is mapped onto, and more precisely: the partition identified by the given coordinates in an
	 * other hierarchical partitioning.
	 * <p>
	 * We call "<b>other hierarchical partitioning</b>" the one identified by the field ids and functions in the
	 * {@link AConditionNode conditions} leading to this partitioning node.
	 *
	 * @param otherFields        the array of partitioning fields ids of the "other hierarchical partitioning".
	 * @param otherFunctions     the functions applied to otherFields fields.
	 * @param otherCoordinates   the coordinates the to translate.
	 * @param partitioningFields the array of partitioning fields ids.
	 * @param thisCoordinates    output, the coordinate array to fill
	 */
	protected void calculateCoordinatesForPartitionFromAnotherPartitioning(int[] otherFields,
			IntIntFunction[] otherFunctions,
			int[] otherCoordinates,
			int[] partitioningFields,
			int[] thisCoordinates) {
		final int indexInOtherFields = ArrayUtil.indexOf(otherFields, fields[0]);
		if (indexInOtherFields == -1) {
			// The field of this node is not part of the other partitioning: nothing to fill.
			return;
		}
		verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[0]);
		final int requestedValue = otherCoordinates[indexInOtherFields];

		final IntIntFunction otherFunction = otherFunctions[indexInOtherFields];
		// A child can only be followed when the other function is invertible, because only then
		// does the other coordinate equal a single raw field value that can serve as a child key.
		if (otherFunction.isInvertible() && children.containsKey(requestedValue)) {
			final APartitioningNode child = children.get(requestedValue);

			final int indexInHierarchy = ArrayUtil.indexOfOrThrow(partitioningFields, fields[0]);
			verifyArrayPositionEquals(thisCoordinates, fields[0], indexInHierarchy, -2);
			thisCoordinates[indexInHierarchy] = requestedValue;

			child.calculateCoordinatesForPartitionFromAnotherPartitioning(otherFields, otherFunctions, otherCoordinates, partitioningFields, thisCoordinates);
		} else {
			calculateCoordinatesForPartitionFromAnotherPartitioningUsingDefaultPartitioningRule(otherFields,
					otherFunctions,
					otherCoordinates,
					partitioningFields,
					thisCoordinates
			);
		}
	}

	/**
	 * Calculates the {@link Coordinate coordinates} of the partition <b>this {@link APartitioningNode}</b>
	 * is mapped onto, and more precisely: the partition identified by the given coordinates in an
	 * other hierarchical partitioning, when the partition is NOT one of the <tt>this</tt> child nodes.
	 * <p>
	 * We call "<b>other hierarchical partitioning</b>" the one identified by the field ids and functions in the
	 * {@link AConditionNode conditions} leading to this partitioning node.
	 *
	 * @param otherFields        the array of partitioning fields ids of the "other hierarchical partitioning".
	 * @param otherFunctions     the functions applied to otherFields fields.
	 * @param otherCoordinates   the coordinates the to translate.
	 * @param partitioningFields the array of partitioning fields ids.
	 * @param thisCoordinates    output, the coordinate array to fill
	 */
	protected void calculateCoordinatesForPartitionFromAnotherPartitioningUsingDefaultPartitioningRule(int[] otherFields,
			IntIntFunction[] otherFunctions,
			int[] otherCoordinates,
			int[] partitioningFields,
			int[] thisCoordinates) {
		for (int i = 0; i < fields.length; i++) {
			verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[i]);
			final int index = ArrayUtil.indexOfOrThrow(partitioningFields, fields[i]);
			verifyArrayPositionEquals(thisCoordinates, fields[i], index, -2);
			// Throws when a field of this node is absent from the other partitioning, so every
			// node field must be covered there.
			final int indexInOtherFields = ArrayUtil.indexOfOrThrow(otherFields, fields[i]);
			thisCoordinates[index] = HierarchicalPartitioning.encode(functions[i].compute(otherFunctions[indexInOtherFields],
					otherCoordinates[indexInOtherFields]
			));
		}
	}

	/**
	 * Checks that the given field id is present in the given partitioning fields, otherwise throws an assertion error.
	 */
	protected void verifyPartitioningFieldInHierarchicalPartitioning(int[] partitioningFields, int field) {
		assert ArrayUtil.contains(partitioningFields, field)
				: "The field " + field + " is not one of the partitioning fields of the hierarchical partitioning "
				+ Arrays.toString(partitioningFields);
	}

	/**
	 * Checks the value in the given array position is equal to the expected value, otherwise throws
	 * an {@link IllegalStateException}.
	 */
	protected void verifyArrayPositionEquals(int[] array, int field, int index, int expectedValue) {
		if (array[index] != expectedValue) {
			throw new IllegalStateException("The array position corresponding to the field " + field
					+ " has already been filled. We must have a cyclical path in the hierarchical partitioning.");
		}
	}

	/**
	 * Computes the coordinates of a partial record in which partial fields are based on
	 * fields covered by this {@link HierarchicalPartitioning partitioning}.
	 *
	 * @param coordinatesWithWildCard {@link Coordinate coordinates} with <tt>-1</tt> at wildcard positions.
	 * @param fields                  fields of the partitioning.
	 * @param knownFields             fields of the partial record.
	 * @param knownValues             values of the partial record.
	 * @param fromReducedPartitioning <tt>true</tt> if this partitioning is a reduced partitioning compared to a global partitioning.
	 * @return coordinates with the wildcard positions of known fields replaced by either
	 * encoded targeted partition field values or <tt>-2</tt>.
	 */
	public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(int[] coordinatesWithWildCard,
			int[] fields,
			int[] knownFields,
			int[] knownValues,
			boolean fromReducedPartitioning) {
		final int[] res = Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);
		for (int i = 0; i < knownFields.length; ++i) {
			final int indexInHierarchy = ArrayUtil.indexOfOrThrow(fields, knownFields[i]);
			// Only wildcard positions (-1) are filled; positions already set by the caller are
			// kept. Known fields that this node does not partition on become -2.
			if (res[indexInHierarchy] == -1) {
				// ANY
				final int indexInNodeFields = ArrayUtil.indexOf(this.fields, knownFields[i]);
				res[indexInHierarchy] = indexInNodeFields == -1
						? -2
						: HierarchicalPartitioning.encode(functions[indexInNodeFields].compute(HierarchicalPartitioning.decode(
						knownValues[i])));
			}
		}
		return res;
	}


	/**
	 * Fills the given array with the partitioning functions of the given coordinates.
	 *
	 * @param functions       Function array to fill.
	 * @param hierarchyFields Fields of the hierarchical partitioning.
	 * @param coordinates     Coordinate a function must be found for.
	 */
	protected void getPartitioningFunctions(IntIntFunction[] functions,
			int[] hierarchyFields,
			int[] coordinates) {
		final int indexInHierarchy = ArrayUtil.indexOfOrThrow(hierarchyFields, fields[0]);
		final int coordinate = coordinates[indexInHierarchy];
		// An encoded coordinate means the default rule of this node produced it, so its functions
		// apply; a raw coordinate is a child key, whose field was kept by identity, and the lookup
		// continues in that child.
		if (HierarchicalPartitioning.isEncoded(coordinate)) {
			functions[indexInHierarchy] = this.functions[0];
			for (int i = 1; i < this.fields.length; ++i) {
				verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, fields[i]);
				final int index = ArrayUtil.indexOfOrThrow(hierarchyFields, fields[i]);
				functions[index] = this.functions[i];
			}
		} else {
			verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, fields[0]);
			functions[indexInHierarchy] = PartitioningUtil.IdentityFunction.INSTANCE;
			assert children != null : "This node has no child node.";
			final APartitioningNode childLevel = children.get(coordinate);
			// The coordinate must be a key of children, otherwise the record would not have been
			// routed here.
			assert childLevel != null : "No child node is associated with the value " + dict.read(coordinate);
			childLevel.getPartitioningFunctions(functions, hierarchyFields, coordinates);
		}
	}

	/**
	 * Prints this {@link APartitioningNode} in the given {@link StringBuilder} in a human readable form.
	 *
	 * @param fieldNameSupplier Supplier that maps field id to name.
	 * @param sb                {@link StringBuilder} to print into.
	 * @param indentLevel       Level of tab indentation to apply.
	 */
	protected void toHumanString(IFieldNameSupplier fieldNameSupplier, StringBuilder sb, int indentLevel) {
		final String indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
		final String fieldName = fieldNameSupplier.apply(fields[0]);
		if (!children.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);
			children.forEachEntry((key, subLevel) -> {
				sb.append(indent)
						.append("For ")
						.append(dict.read(key))
						.append(ARROW);
				subLevel.toHumanString(fieldNameSupplier, sb, indentLevel + 1);
				return true;
			});
			// Children are listed first, then the default rule printed below applies to all other
			// values of the level field.
			sb.append(indent).append("For others").append(ARROW);
		}
		sb.append(
						IntStream.range(0, fields.length)
								.mapToObj(i -> functions[i].toHumanString(fieldNameSupplier.apply(fields[i])))
								.collect(Collectors.joining(" | "))
				)
				.append(LINE_SEPARATOR);
	}

	/**
	 * Translates this {@link APartitioningNode partitioning node} using the given {@link TIntIntMap field mapping}.
	 * @param fieldMapping mapping used to translate given partitioning.
	 * @return The new {@link APartitioningNode} representing the same {@link APartitioningNode partitioning} with
	 * a different set of field ids.
	 */
	public abstract APartitioningNode translate(TIntIntMap fieldMapping);


	// region Equals/Hashcode
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final APartitioningNode that = (APartitioningNode) o;

		if (!Arrays.equals(fields, that.fields)) {
			return false;
		}
		// The comparison relies on the function classes implementing equals; with identity
		// equality, nodes built separately never compare equal.
		if (!Arrays.equals(functions, that.functions)) {
			return false;
		}
		return Objects.equals(children, that.children);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(fields);
		result = 31 * result + Arrays.hashCode(functions);
		result = 31 * result + (children != null ? children.hashCode() : 0);
		return result;
	}
	// endregion

	// region toString
	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"fields=" + Arrays.toString(fields) +
				", functions=" + Arrays.toString(functions) +
				", children=" + children +
				'}';
	}
	// endregion
}
