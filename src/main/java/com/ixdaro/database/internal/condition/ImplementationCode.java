package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Enum describing the different types of conditions that this database handles.
 */
public enum ImplementationCode {
	/** Code for the implementation of {@link IAndCondition}. */
	AND,
	/** Code for the implementation of {@link IOrCondition}. */
	OR,
	/** Code for the implementation of {@link INotCondition}. */
	NOT,
	/** Code for the implementation of {@link BaseConditions#TRUE} */
	TRUE {
		@Override
		public boolean canMergeForAnd(final ImplementationCode otherCondition) {
			return true;
		}

		@Override
		public boolean canMergeForOr(final ImplementationCode code) {
			return true;
		}

		@Override
		public IConstantCondition mergeForAnd(
				final IConstantCondition trueCondition,
				final IConstantCondition otherCondition) {
			// TRUE is neutral under AND, so the other condition is the whole result.
			return otherCondition;
		}

		@Override
		public IConstantCondition mergeForOr(
				final IConstantCondition trueCondition,
				final IConstantCondition otherCondition) {
			// TRUE absorbs any condition under OR, so the result is TRUE itself.
			return trueCondition;
		}
	},
	/** Code for the implementation of {@link BaseConditions#FALSE}. */
	FALSE {
		@Override
		public boolean canMergeForAnd(final ImplementationCode otherCondition) {
			return true;
		}

		@Override
		public boolean canMergeForOr(final ImplementationCode code) {
			return true;
		}

		@Override
		public IConstantCondition mergeForAnd(
				final IConstantCondition falseCondition,
				final IConstantCondition otherCondition) {
			// FALSE absorbs any condition under AND.
			return falseCondition;
		}

		@Override
		public IConstantCondition mergeForOr(
				final IConstantCondition falseCondition,
				final IConstantCondition otherCondition) {
			// FALSE is neutral under OR, so only the other condition remains.
			return otherCondition;
		}
	},
	/** Code for the implementation of {@link IGreaterThanCondition}. */
	G,
	/** Code for the implementation of {@link ILowerThanCondition}. */
	L,
	/** Code for the implementation of {@link IGreaterOrEqualCondition}. */
	GE,
	/** Code for the implementation of {@link ILowerOrEqualCondition}. */
	LE,
	/** Code for the implementation of {@link ILikeCondition}. */
	LIKE,
	/** Code for the implementation of {@link IContainsIgnoreCaseCondition}. */
	CONTAINS_IGNORE_CASE,
	/** Code for the implementation of {@link IEqualCondition}. */
	EQ {
		@Override
		public boolean canMergeForAnd(final ImplementationCode otherCondition) {
			switch (otherCondition) {
				case EQ:
				case IN:
				case TRUE:
				case FALSE:
					return true;
				default:
					return false;
			}
		}

		@Override
		public boolean canMergeForOr(final ImplementationCode otherCondition) {
			switch (otherCondition) {
				case EQ:
				case IN:
				case TRUE:
				case FALSE:
					return true;
				default:
					return false;
			}
		}

		@Override
		public IConstantCondition mergeForAnd(
				final IConstantCondition equalCondition,
				final IConstantCondition otherCondition) {
			// The first argument must be this code's own condition, since the switch below reads
			// only the other condition's code.
			if (equalCondition.getImplementationCode() != EQ) {
				throw new IllegalArgumentException(
						"Input condition is expected to be equal but is " + equalCondition.getImplementationCode());
			}

			return switch (otherCondition.getImplementationCode()) {
				case EQ -> mergeAndConditionsEqEq(equalCondition, otherCondition);
				// Arguments are swapped here because mergeAndConditionsInEq takes the IN condition
				// first; the result is the equality when its value is in the set, FALSE otherwise.
				case IN -> mergeAndConditionsInEq(otherCondition, equalCondition);
				case TRUE -> equalCondition;
				case FALSE -> otherCondition;
				default -> throw new IllegalArgumentException();
			};
		}

		@Override
		public IConstantCondition mergeForOr(
				final IConstantCondition equalCondition,
				final IConstantCondition otherCondition) {
			if (equalCondition.getImplementationCode() != EQ) {
				throw new IllegalArgumentException(
						"Input condition is expected to be equal but is " + equalCondition.getImplementationCode());
			}

			return switch (otherCondition.getImplementationCode()) {
				case EQ -> mergeOrConditionsEqEq(equalCondition, otherCondition);
				// Arguments are swapped to match mergeOrConditionsInEq, which takes the IN
				// condition first and always returns an IN condition, even when the value was
				// already in the set.
				case IN -> mergeOrConditionsInEq(otherCondition, equalCondition);
				case TRUE -> otherCondition;
				case FALSE -> equalCondition;
				default -> throw new IllegalArgumentException();
			};
		}
	},
	/** Code for the implementation of {@link IInCondition}. */
	IN {
		@Override
		public boolean canMergeForAnd(final ImplementationCode otherCondition) {
			switch (otherCondition) {
				case EQ:
				case IN:
				case TRUE:
				case FALSE:
					return true;
				default:
					return false;
			}
		}

		@Override
		public boolean canMergeForOr(final ImplementationCode otherCondition) {
			switch (otherCondition) {
				case EQ:
				case IN:
				case TRUE:
				case FALSE:
					return true;
				default:
					return false;
			}
		}

		@Override
		public IConstantCondition mergeForAnd(
				final IConstantCondition inCondition,
				final IConstantCondition otherCondition) {
			// The first argument must be an IN condition for the set operations below to apply.
			if (inCondition.getImplementationCode() != IN) {
				throw new IllegalArgumentException(
						"Input condition is expected to be equal but is " + inCondition.getImplementationCode());
			}
			return switch (otherCondition.getImplementationCode()) {
				case EQ -> mergeAndConditionsInEq(inCondition, otherCondition);
				case IN -> mergeAndConditionsInIn(inCondition, otherCondition);
				case TRUE -> inCondition;
				case FALSE -> otherCondition;
				default -> throw new IllegalArgumentException();
			};
		}

		@Override
		public IConstantCondition mergeForOr(
				final IConstantCondition inCondition,
				final IConstantCondition otherCondition) {
			if (inCondition.getImplementationCode() != IN) {
				throw new IllegalArgumentException(
						"Input condition is expected to be equal but is " + inCondition.getImplementationCode());
			}
			return switch (otherCondition.getImplementationCode()) {
				case EQ -> mergeOrConditionsInEq(inCondition, otherCondition);
				case IN -> mergeOrConditionsInIn(inCondition, otherCondition);
				case TRUE -> otherCondition;
				case FALSE -> inCondition;
				default -> throw new IllegalArgumentException();
			};
		}
	};

	/**
	 * Indicates if this code can be merged for an "And" with part with the given implementation
	 * code.
	 *
	 * @param otherCondition
	 *            Code of the other condition.
	 *
	 * @return {@code true} if the are both merge-able as an "And".
	 */
	public boolean canMergeForAnd(final ImplementationCode otherCondition) {
		// By default a code can only merge with the constants; EQ and IN widen this to merge with
		// each other.
		switch (otherCondition) {
			case TRUE:
			case FALSE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Indicates if this code can be merged for an "Or" with part with the given implementation code.
	 *
	 * @param code
	 *            Code of the other condition.
	 *
	 * @return {@code true} if the are both merge-able as an "Or".
	 */
	public boolean canMergeForOr(final ImplementationCode code) {
		switch (code) {
			case TRUE:
			case FALSE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Merges two conditions for an "And".
	 *
	 * @param condition
	 *            The first condition.
	 * @param otherCondition
	 *            The other condition.
	 *
	 * @return The result merge of two conditions.
	 *
	 * @throws IllegalArgumentException
	 *             Cannot merge the two given conditions.
	 */
	public IConstantCondition mergeForAnd(final IConstantCondition condition, final IConstantCondition otherCondition)
			throws IllegalArgumentException {
		// Fallback for codes without their own merge rule: only the constants TRUE and FALSE can
		// be absorbed; any other pair throws, so callers check canMergeForAnd first.
		return switch (otherCondition.getImplementationCode()) {
			case TRUE -> condition;
			case FALSE -> otherCondition;
			default -> throw new IllegalArgumentException();
		};
	}

	/**
	 * Merges two conditions for an "Or".
	 *
	 * @param condition
	 *            The first condition.
	 * @param otherCondition
	 *            The other condition.
	 *
	 * @return The result merge of two conditions.
	 *
	 * @throws IllegalArgumentException
	 *             Cannot merge the two given conditions.
	 */
	public IConstantCondition mergeForOr(final IConstantCondition condition, final IConstantCondition otherCondition)
			throws IllegalArgumentException {
		// Under OR, TRUE absorbs everything and FALSE is neutral, so a TRUE other condition wins
		// and a FALSE one leaves the first condition.
		return switch (otherCondition.getImplementationCode()) {
			case TRUE -> otherCondition;
			case FALSE -> condition;
			default -> throw new IllegalArgumentException();
		};
	}

	/**
	 * Optimizes {@link AndCondition} of two equal conditions.
	 *
	 * @param eqCondition1
	 *            A condition that is equals to its operand.
	 * @param eqCondition2
	 *            Another condition that is equals to its operand.
	 * @return The given condition {@code eqCondition1} if both operands are equal and
	 *         {@link BaseConditions#FALSE} otherwise.
	 */
	protected static IConstantCondition mergeAndConditionsEqEq(
			final IConstantCondition eqCondition1,
			final IConstantCondition eqCondition2) {
		final Object op1 = eqCondition1.getOperand();
		final Object op2 = eqCondition2.getOperand();
		return Objects.equals(op1, op2)
				? eqCondition1
				: (IConstantCondition) BaseConditions.FALSE;
	}

	/**
	 * Optimizes {@link OrCondition} of two equal conditions.
	 *
	 * @param eqCondition1
	 *            A condition that is equals to its operand.
	 * @param eqCondition2
	 *            Another condition that is equals to its operand.
	 * @return The given condition {@code eqCondition1} if these two expressions are equivalent and
	 *         an new {@link IInCondition} otherwise.
	 */
	protected static IConstantCondition mergeOrConditionsEqEq(
			final IConstantCondition eqCondition1,
			final IConstantCondition eqCondition2) {
		final Object op1 = eqCondition1.getOperand();
		final Object op2 = eqCondition2.getOperand();
		return Objects.equals(op1, op2)
				? eqCondition1
				: (IConstantCondition) BaseConditions.in(
						eqCondition1.getFieldPaths().get(0),
						op1,
						op2);
	}

	/**
	 * Optimizes {@link AndCondition} of in condition and equal condition to the field.
	 *
	 * @param inCondition
	 *            In conditions represent a set.
	 * @param eqCondition
	 *            Equal condition.
	 * @return The given condition {@code eqCondition} if its operand belongs to the set and
	 *         {@link BaseConditions#FALSE} otherwise.
	 */
	protected static IConstantCondition mergeAndConditionsInEq(
			final IConstantCondition inCondition,
			final IConstantCondition eqCondition) {
		// The IN operand is read as a set, so membership uses equals and hashCode of the values.
		final Set<Object> setOperand = CollectionUtil.castToSet(inCondition.getOperand());
		final Object constOperand = eqCondition.getOperand();
		return setOperand.contains(constOperand)
				? eqCondition
				: (IConstantCondition) BaseConditions.FALSE;
	}

	/**
	 * Optimizes {@link OrCondition} of in conditions and equal condition to the field.
	 *
	 * @param inCondition
	 *            In conditions represent a set.
	 * @param eqCondition
	 *            Equal condition.
	 * @return An in condition on the set extended with the operand of the equal condition.
	 */
	protected static IConstantCondition mergeOrConditionsInEq(
			final IConstantCondition inCondition,
			final IConstantCondition eqCondition) {
		final Object constOperand = eqCondition.getOperand();
		final Set<Object> setOperand = CollectionUtil.castToSet(inCondition.getOperand());
		// Sized for the set plus the one extra value; a duplicate value simply leaves the set
		// unchanged, e.g. {1, 2} OR 2 stays {1, 2}.
		final Set<Object> allowedValues = new HashSet<>(setOperand.size() + 1);
		allowedValues.addAll(setOperand);
		allowedValues.add(constOperand);
		return (IConstantCondition) BaseConditions.in(inCondition.getFieldPaths().get(0), allowedValues);
	}

	/**
	 * Optimizes {@link AndCondition} of two in conditions.
	 *
	 * @param inCondition1
	 *            In conditions represent a set.
	 * @param inCondition2
	 *            Another in condition represent a set.
	 * @return {@link BaseConditions#FALSE} if the intersection of the two sets is empty, an equal
	 *         condition if it has only one value and an in condition otherwise.
	 */
	protected static IConstantCondition mergeAndConditionsInIn(
			final IConstantCondition inCondition1,
			final IConstantCondition inCondition2) {
		final Set<Object> setOperand1 = CollectionUtil.castToSet(inCondition1.getOperand());
		final Set<Object> setOperand2 = CollectionUtil.castToSet(inCondition2.getOperand());

		// A copy is taken so retainAll does not alter the operand of the first IN condition.
		final Set<Object> allowedValues = new HashSet<>(setOperand1);
		allowedValues.retainAll(setOperand2);

		final int numAllowedValues = allowedValues.size();
		// The size of the intersection picks the result shape: {1, 2} AND {3} is FALSE, {1, 2} AND
		// {2, 3} is x = 2, and {1, 2, 3} AND {2, 3} stays an IN on {2, 3}.
		if (numAllowedValues == 0) {
			return (IConstantCondition) BaseConditions.FALSE;
		} else if (numAllowedValues == 1) {
			return (IConstantCondition) BaseConditions.equal(inCondition1.getFieldPaths().get(0),
					allowedValues.iterator().next());
		} else {
			return (IConstantCondition) BaseConditions.in(inCondition1.getFieldPaths().get(0), allowedValues);
		}
	}

	/**
	 * Optimizes {@link OrCondition} of two in conditions.
	 *
	 * @param inCondition1
	 *            In conditions represent a set.
	 * @param inCondition2
	 *            Another in condition represent a set.
	 * @return The union of the two given {@link IInCondition}.
	 */
	protected static IConstantCondition mergeOrConditionsInIn(
			final IConstantCondition inCondition1,
			final IConstantCondition inCondition2) {
		final Set<Object> setOperand1 = CollectionUtil.castToSet(inCondition1.getOperand());
		final Set<Object> setOperand2 = CollectionUtil.castToSet(inCondition2.getOperand());

		// The capacity is the sum of both sizes, an upper bound that is only reached when the sets
		// share no value.
		final Set<Object> allowedValues = new HashSet<>(setOperand1.size() + setOperand2.size());
		allowedValues.addAll(setOperand1);
		allowedValues.addAll(setOperand2);
		return (IConstantCondition) BaseConditions.in(inCondition1.getFieldPaths().get(0), allowedValues);
	}
}
