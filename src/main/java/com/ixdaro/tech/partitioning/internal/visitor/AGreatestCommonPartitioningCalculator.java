package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningWithMultipleStandalonePartitionings;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Visitor that computes, between the pivot partitioning and the visited one, the finest
 * partitioning both imply, restricted to the target fields. Any pair it cannot reconcile falls
 * back to the constant partitioning.
 */
public abstract class AGreatestCommonPartitioningCalculator<PartitioningT extends IPartitioning>
		implements IPartitioningVisitor<IPartitioning> {

	protected final PartitioningT partitioning;

	protected final TIntSet targetFields;

	/**
	 * Creates a GreatestCommonPartitioningCalculator.
	 *
	 * @param partitioning the pivot partitioning
	 * @param targetFields the fields on which the common partitioning may be applied
	 */
	protected AGreatestCommonPartitioningCalculator(PartitioningT partitioning, TIntSet targetFields) {
		this.partitioning = partitioning;
		this.targetFields = targetFields;
	}

	@Override
	public IPartitioning visit(final ConstantPartitioning partitioning) {
		// A constant partitioning shares no split with anything, so the common partitioning is
		// constant whatever the pivot is.
		return ConstantPartitioning.INSTANCE;
	}

	@Override
	public IPartitioning visitOthers(IPartitioning other) {
		// Unknown partitioning types give up rather than guess, which keeps the result coarse but
		// never wrong.
		return ConstantPartitioning.INSTANCE;
	}

	protected boolean areCompatibleFunctions(IntIntFunction f1, IntIntFunction f2) {
		// Checked both ways so that a subclass instance still matches its parent function class,
		// whichever argument it is.
		return f1.getClass().isInstance(f2) || f2.getClass().isInstance(f1);
	}

	protected IntIntFunction combineFunctions(IntIntFunction f1, IntIntFunction f2) {
		assert areCompatibleFunctions(f1, f2) : "Incompatible functions " + f1 + " and " + f2;
		// Dispatch is on f1 only, and the compatibility check makes f2 the same kind of function.
		// The cast to a modulo function below relies on that check.
		if (f1 instanceof PartitioningUtil.ConstantFunction) {
			return PartitioningUtil.ConstantFunction.INSTANCE;
		} else if (f1 instanceof PartitioningUtil.IdentityFunction) {
			return PartitioningUtil.IdentityFunction.INSTANCE;
		} else if (f1 instanceof PartitioningUtil.ModuloFunction f1Mod) {
			// Rows equal modulo both m1 and m2 are equal modulo gcd(m1, m2). For example, moduli 4
			// and 6 give modulo 2, while 3 and 4 give 1, which is one partition and so constant.
			final int gcdModulo = gcd(f1Mod.getModulo(), ((PartitioningUtil.ModuloFunction) f2).getModulo());
			return gcdModulo == 1
					? PartitioningUtil.ConstantFunction.INSTANCE
					: PartitioningUtil.createModuloFunction(gcdModulo);
		} else {
			throw new IllegalArgumentException("Cannot combine " + f1 + " and " + f2);
		}
	}

	protected int gcd(int a, int b) {
		// With equal inputs the answer is returned at once. For a == b == 0 this gives 0, and the
		// loop would also give 0.
		if (a == b) {
			return a;
		} else if (a < b) {
			int r = a;
			a = b;
			b = r;
		}

		// Euclid: gcd(12, 8) goes 12 % 8 = 4, then 8 % 4 = 0, and returns 4.
		while (b != 0) {
			int r = a % b;
			a = b;
			b = r;
		}
		return a;
	}

	/**
	 * Find, if any, the combination of partitioning function between the single partitioning and the
	 * function of the same field in the Cartesian partitioning
	 * @param singlePart partitioning
	 * @param cartesianPart partitioning
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(SinglePartitioning singlePart,
			CartesianProductPartitioning cartesianPart) {
		// Fields outside the target set can never be kept, so there is no need to look up the
		// other partitioning.
		if (!targetFields.contains(singlePart.getField())) {
			return ConstantPartitioning.INSTANCE;
		}
		// A negative index means the cartesian partitioning does not split on this field, so
		// nothing is shared.
		final int fieldIdx = ArrayUtil.indexOf(cartesianPart.getPartitioningFields(), singlePart.getField());
		if (fieldIdx >= 0) {
			return combineWithFunction(singlePart, cartesianPart.getPartitioningFunctions()[fieldIdx]);
		} else {
			return ConstantPartitioning.INSTANCE;
		}
	}

	/**
	 * Find, if any, the combination of partitioning function between the single partitioning and the
	 * function of the same field in the multiple fields partitioning
	 * @param singlePart partitioning
	 * @param multiPart partitioning
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(SinglePartitioning singlePart,
			MultipleFieldsModuloPartitioning multiPart) {
		// Same rule as the cartesian case, but here the lookup goes through the cartesian part of
		// the multi-field partitioning.
		if (!targetFields.contains(singlePart.field)) {
			return ConstantPartitioning.INSTANCE;
		}
		final int fieldIdx = ArrayUtil.indexOf(multiPart.getCartesianPart().getPartitioningFields(), singlePart.field);
		if (fieldIdx >= 0) {
			return combineWithFunction(singlePart,
					multiPart.getCartesianPart().getPartitioningFunctions()[fieldIdx]);
		} else {
			return ConstantPartitioning.INSTANCE;
		}
	}

	/**
	 * Find, if any, the combination of partitioning function between the single partitioning and the
	 * function of the same field in the hierarchical partitioning
	 * @param singlePart partitioning
	 * @param hierarchicalPart partitioning
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(SinglePartitioning singlePart,
			HierarchicalPartitioning hierarchicalPart) {
		// Same rule again, this time looking through the cartesian part of the hierarchical
		// partitioning.
		if (!targetFields.contains(singlePart.field)) {
			return ConstantPartitioning.INSTANCE;
		}
		final int fieldIdx = ArrayUtil.indexOf(hierarchicalPart.getCartesianPart().getPartitioningFields(), singlePart.field);
		if (fieldIdx >= 0) {
			return combineWithFunction(singlePart,
					hierarchicalPart.getCartesianPart().getPartitioningFunctions()[fieldIdx]);
		} else {
			return ConstantPartitioning.INSTANCE;
		}
	}

	/**
	 * Keep the single partitioning if its field is retained in the adaptive partitioning
	 * @param singlePart partitioning
	 * @param adaptive reducible
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(SinglePartitioning singlePart, AdaptivePartitioning adaptive) {
		// If the adaptive partitioning retains the field of singlePart, we keep singlePart.
		if (Arrays.stream(adaptive.getPartitioningFields()).anyMatch(i -> i == singlePart.field)) {
			// The single partitioning is returned unchanged. Unlike the other overloads, the
			// target fields are not checked here.
			return singlePart;
		}
		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Compute the reduced version of the cartesianPart, given the set of field retained in the
	 * adaptive partitioning.
	 * @param cartesian partitioning
	 * @param adaptive reducible
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(
			CartesianProductPartitioning cartesian,
			AdaptivePartitioning adaptive) {
		// The intersection is limited to the target fields as well as to the fields of both
		// partitionings.
		final int[] standaloneFields = intersectFields(cartesian.getPartitioningFields(), adaptive.getPartitioningFields());

		if (standaloneFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}

		// Sorted so the fields of the reduced partitioning come out in a fixed order whatever the
		// order in the inputs.
		Arrays.sort(standaloneFields);
		final List<IntIntFunction> functions = new ArrayList<>();
		for (int field : standaloneFields) {
			// This cannot throw, because each field comes from the intersection and is therefore
			// in the cartesian fields.
			final int cartesianIndex = ArrayUtil.indexOfOrThrow(cartesian.getPartitioningFields(), field);
			functions.add(cartesian.getPartitioningFunctions()[cartesianIndex]);
		}

		if (standaloneFields.length == 1) {
			// With a single field a single partitioning is built instead of a one-field cartesian
			// product.
			return new SinglePartitioning(standaloneFields[0], functions.get(0));
		} else {
			return new CartesianProductPartitioning(standaloneFields, functions.toArray(IntIntFunction[]::new));
		}
	}

	/**
	 * Compute the reduced version of the multi, given the set of field retained in the
	 * adaptive partitioning.
	 * @param multi partitioning
	 * @param adaptive reducible
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(MultipleFieldsModuloPartitioning multi,
			AdaptivePartitioning adaptive) {
		// A multi-field modulo partitioning mixes its fields into one partition id, so it is kept
		// only when every one of its fields is retained, and is otherwise dropped entirely.
		if (ArrayUtil.containsAll(adaptive.getPartitioningFields(), multi.getPartitioningFields())) {
			return multi;
		}
		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Compute the reduced version of the hierarchical partitioning, given the set of field retained in the
	 * adaptive partitioning.
	 * @param hier partitioning
	 * @param adaptive reducible
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(HierarchicalPartitioning hier, AdaptivePartitioning adaptive) {
		// As with the multi-field case, a hierarchical partitioning is kept whole or not at all.
		if (ArrayUtil.containsAll(adaptive.getPartitioningFields(), hier.getPartitioningFields())) {
			return hier;
		}
		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Find, if any, the combination of partitioning function between the two Cartesian partitionings
	 * @param cartesianPart partitioning
	 * @param cartesianSubPart partitioning
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(APartitioningWithMultipleStandalonePartitionings cartesianPart,
			APartitioningWithMultipleStandalonePartitionings cartesianSubPart) {
		final int[] standaloneFields = intersectFields(cartesianPart.getPartitioningFields(), cartesianSubPart.getPartitioningFields());
		if (standaloneFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}

		// Sorting here fixes the field order of the resulting cartesian product.
		Arrays.sort(standaloneFields);
		final TIntList fields = new TIntArrayList();
		final List<IntIntFunction> functions = new ArrayList<>();
		retainAndCombineFunctions(
				standaloneFields,
				cartesianPart,
				cartesianSubPart,
				fields,
				functions);

		// Shared fields may still yield nothing, when every pair of functions is incompatible or
		// combines to a constant.
		if (fields.isEmpty()) {
			return ConstantPartitioning.INSTANCE;
		} else if (fields.size() == 1) {
			return new SinglePartitioning(fields.get(0), functions.get(0));
		} else {
			return new CartesianProductPartitioning(fields.toArray(), functions.toArray(new IntIntFunction[0]));
		}
	}

	/**
	 * Find, if any, the combination of partitioning function between two partitionings
	 * @param partition1 partitioning
	 * @param partition2 partitioning
	 * @return relevant partitioning
	 */
	protected IPartitioning combine(MultipleFieldsModuloPartitioning partition1,
			HierarchicalPartitioning partition2) {
		// Only the cartesian parts are compared, so any coupling between fields is dropped from
		// the result.
		return combine(partition1.getCartesianPart(), partition2.getCartesianPart());
	}

	/**
	 * @param p1 partitioning
	 * @param f2 partitioning function
	 * @return relevant partitioning
	 */
	protected IPartitioning combineWithFunction(SinglePartitioning p1, IntIntFunction f2) {
		// Same fields and same function => keep the single partitioning
		if (p1.partitioner.equals(f2)) {
			return p1;
		}
		// Same fields but not same function => attempt to combine both functions
		if (areCompatibleFunctions(p1.partitioner, f2)) {
			final IntIntFunction combinedFunction = combineFunctions(p1.partitioner, f2);
			// A combined constant function means a single partition, which is expressed as the
			// constant partitioning rather than as a single partitioning.
			return combinedFunction != PartitioningUtil.ConstantFunction.INSTANCE
					? new SinglePartitioning(p1.field, combinedFunction)
					: ConstantPartitioning.INSTANCE;
		}
		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Retain the partitioning fields, and corresponding partitioning function, that are
	 * present in both partitioning with a combinable function. Combine the
	 * partitioning functions when necessary.
	 * Insert in provided data structures.
	 *
	 * @param targetFields        the fields on which the combination takes place
	 * @param cartesianPart1      the first partitioning
	 * @param cartesianPart2      the second partitioning
	 * @param outFields           will contain the retained partitioning fields
	 * @param outFunctions        will contain the corresponding partitioning function
	 */
	protected void retainAndCombineFunctions(
			final int[] targetFields,
			final APartitioningWithMultipleStandalonePartitionings cartesianPart1,
			final APartitioningWithMultipleStandalonePartitionings cartesianPart2,
			final TIntList outFields,
			final List<IntIntFunction> outFunctions) {
		// The caller must pass only fields found in both partitionings, because indexOfOrThrow
		// below throws on any other field.
		assert ArrayUtil.containsAll(cartesianPart1.getPartitioningFields(), targetFields);
		assert ArrayUtil.containsAll(cartesianPart2.getPartitioningFields(), targetFields);

		for (int field : targetFields) {
			final int f1Idx = ArrayUtil.indexOfOrThrow(cartesianPart1.getPartitioningFields(), field);
			final int f2Idx = ArrayUtil.indexOfOrThrow(cartesianPart2.getPartitioningFields(), field);

			final IntIntFunction function1 = cartesianPart1.getPartitioningFunctions()[f1Idx];
			final IntIntFunction function2 = cartesianPart2.getPartitioningFunctions()[f2Idx];
			if (areCompatibleFunctions(function1, function2)) {
				final IntIntFunction combinedFunction = combineFunctions(function1, function2);
				// Fields whose combined function is constant add no split, so they are left out.
				// outFields and outFunctions stay the same length and in matching order.
				if (combinedFunction != PartitioningUtil.ConstantFunction.INSTANCE) {
					outFields.add(field);
					outFunctions.add(combinedFunction);
				}
			}
		}
	}

	/**
	 *
	 * @param fields1 partitioning
	 * @param fields2 partitioning
	 * @return fields valid for both partitioning
	 */
	protected int[] intersectFields(int[] fields1, int[] fields2) {
		// The set starts as a copy of the target fields, with -1 as the no-entry value, so the
		// result can only hold target fields. Its order is not defined, which is why callers sort
		// it.
		final TIntSet intersection = new QIntSet(targetFields, -1);
		// Keep only the target fields present in both field arrays
		final TIntList input1 = new TIntArrayList(fields1);
		intersection.retainAll(input1);

		final TIntList input2 = new TIntArrayList(fields2);
		intersection.retainAll(input2);

		return intersection.toArray();
	}
}
