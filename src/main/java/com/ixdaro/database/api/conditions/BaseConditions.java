package com.ixdaro.database.api.conditions;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.BaseCondition;
import com.ixdaro.database.internal.condition.ConstantCondition;
import com.ixdaro.database.internal.condition.DynamicCondition;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Provides constructors to build base conditions. Factory for {@link ICondition} and {@link
 * IBaseCondition}.
 *
 */
public class BaseConditions {

	/** No evaluation fields. (For convenience.) */
	public static final List<FieldPath> NO_EVALUATION_FIELDS = Collections.emptyList();
	/** No subconditions. */
	public static final ICondition[] NO_SC = new ICondition[0];
	/** No operand. */
	public static final Object NO_OP = null;
	/** The TRUE constant condition */
	public static final ICondition TRUE =
		new ConstantCondition(
			NO_EVALUATION_FIELDS,
			NO_SC,
			NO_OP,
			ImplementationCode.TRUE);
	/** The FALSE constant condition. */
	public static final ICondition FALSE =
		new ConstantCondition(
			NO_EVALUATION_FIELDS,
			NO_SC,
			NO_OP,
			ImplementationCode.FALSE);

	/** No instantiation. */
    private BaseConditions() {
        // Only uses static parts
    }

	/**
	 * Checks if a condition is the TRUE condition.
	 *
	 * @param c The condition to check.
	 *
	 * @return True if the condition is the TRUE condition.
	 */
	public static boolean isTrueCondition(ICondition c) {
		// Only conditions built through the base condition hierarchy can carry an implementation
		// code, so any other ICondition type is reported as not TRUE, even if it would always
		// match.
		if (!(c instanceof IBaseCondition)) {
			return false;
		} else {
			final IBaseCondition base = (IBaseCondition) c;
			// The test is on the implementation code rather than on identity with the TRUE
			// constant, so any base condition carrying the TRUE code counts, not just the shared
			// instance.
			return base.getImplementationCode() == ImplementationCode.TRUE;
		}
	}

	/**
	 * Checks if a condition is the FALSE condition.
	 *
	 * @param c The condition to check.
	 *
	 * @return True if the condition is the FALSE condition.
	 */
	public static boolean isFalseCondition(ICondition c) {
		// Same rule as isTrueCondition: a condition outside the base hierarchy is never reported
		// as FALSE.
		if (!(c instanceof IBaseCondition)) {
			return false;
		} else {
			final IBaseCondition base = (IBaseCondition) c;
			// The code is compared, not the instance, so a separately built condition with the
			// FALSE code is also recognised.
			return base.getImplementationCode() == ImplementationCode.FALSE;
		}
	}

	/**
	 * Conjunction of the given conditions ({@link ImplementationCode#AND AND} operator).
	 *
	 * @param subconditions Subconditions to AND together.
	 *
	 * @return Conjunction.
	 */
	public static ICondition and(ICondition... subconditions) {
		// The array is passed as is, so the caller's varargs array becomes the subcondition array
		// of the result; an empty call yields an AND with no subconditions rather than TRUE.
		return new ConstantCondition(BaseCondition.mergeFields(subconditions), subconditions, NO_OP, ImplementationCode.AND);
	}

	/**
	 * Conjuction of the given conditions.
	 *
	 * @param subconditions Subconditions to AND together.
	 *
	 * @return Conjunction.
	 *
	 * @see #and(ICondition...)
	 */
	public static ICondition and(Collection<? extends ICondition> subconditions) {
		// The collection is copied into a fresh array, so later changes to the collection do not
		// reach the built condition.
		return and(subconditions.toArray(ICondition[]::new));
	}

	/**
	 * Disjunction of the given conditions ({@link ImplementationCode#OR OR} operator).
	 *
	 * @param subconditions Subconditions to OR together.
	 *
	 * @return Disjunction.
	 */
	public static ICondition or(ICondition... subconditions) {
		// As with and, the varargs array is kept as the subcondition array, and an empty call
		// gives an OR with no subconditions rather than FALSE.
		return new ConstantCondition(BaseCondition.mergeFields(subconditions), subconditions, NO_OP, ImplementationCode.OR);
	}

	/** Disjuction of the given conditions.
	 *
	 * @param subconditions Subconditions to OR together.
	 *
	 * @return Disjunction.
	 * @see #or(ICondition...)
	 */
	public static ICondition or(Collection<? extends ICondition> subconditions) {
		// Copies the collection into a new array before delegating to the varargs overload.
		return or(subconditions.toArray(ICondition[]::new));
	}

	/**
	 * Negation of the given condition ({@link ImplementationCode#NOT NOT} operator).
	 *
	 * @param subcondition Subcondition to negate.
	 *
	 * @return Negation.
	 */
	public static ICondition not(ICondition subcondition) {
		// The negation reuses the subcondition's own field paths, since NOT reads exactly the
		// fields its operand reads; a null subcondition fails here.
		return new ConstantCondition(subcondition.getFieldPaths(), new ICondition[] { subcondition }, NO_OP, ImplementationCode.NOT);
	}

	/**
	 * Field and constant are equal ({@link ImplementationCode#EQ EQ} operator).
	 *
	 * @param field Field.
	 * @param value Constant value to compare {@code field} with.
	 *
	 * @return Equality.
	 */
	public static ICondition equal(FieldPath field, Object value) {
		// The value goes in unchanged as the operand; it is not checked or converted here.
		return createConstantCondition(field, value, ImplementationCode.EQ);
	}

	/**
	 * Unparameterized equality condition on a given field. The comparison value is given at runtime
	 * through the parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free comparison value.
	 */
	public static IUnparameterizedDynamicCondition equal(FieldPath field) {

		// Returns a half-built condition: nothing is created until as(String) supplies the
		// parameter name.
		return createDynamicCondition(field, ImplementationCode.EQ);
	}

	/**
	 * <p>
	 * Checks whether a field is INCLUDED into a set ({@link ImplementationCode#IN IN} operator).
	 * </p>
	 * <p>
	 * The set is formed out of the elements in {@code firstElement} and {@code set}.
	 * </p>
	 *
	 * @param field Field to check.
	 * @param firstElement First constant in the set.
	 * @param set Constants in the set.
	 *
	 * @return Inclusion condition.
	 */
	public static ICondition in(FieldPath field, Object firstElement, Object... set) {
		// Sized for the extra first element; for example 3 varargs plus the first gives room for
		// 4. Duplicates collapse, so in(f, 1, 1, 2) builds the set {1, 2}.
		final Collection<Object> hSet = new HashSet<>(set.length + 1);
		hSet.add(firstElement);
		Collections.addAll(hSet, set);
		// The HashSet is passed as a Collection, so this resolves to the Collection overload and
		// not back to the array overload.
		return in(field, hSet);
	}

	/**
	 * <p>
	 * Checks whether a field is INCLUDED into a set ({@link ImplementationCode#IN IN} operator).
	 * </p>
	 *
	 * @param field Field to check.
	 * @param set Constants in the set.
	 *
	 * @return Inclusion condition.
	 *
	 * @see #in(FieldPath, Object, Object...)
	 */
	public static ICondition in(FieldPath field, Object[] set) {
		// The values are copied into a HashSet, so duplicates collapse and later changes to the
		// caller's array do not affect the condition.
		final Set<Object> values = new HashSet<>(set.length);
		Collections.addAll(values, set);
		return createConstantCondition(field, values, ImplementationCode.IN);
	}

	/**
	 * <p>
	 * Checks whether a field is INCLUDED into a set ({@link ImplementationCode#IN IN} operator).
	 * </p>
	 *
	 * @param field Field to check.
	 * @param set Set of elements.
	 *
	 * @return Inclusion condition.
	 *
	 * @see #in(FieldPath, Object, Object...)
	 */
	public static ICondition in(FieldPath field, Collection<?> set) {
		// Unlike the array overloads, the collection is kept as given with no copy and no removal
		// of duplicates, so later changes to it are visible to the condition.
		return createConstantCondition(field, set, ImplementationCode.IN);
	}

	/**
	 * Unparameterized inclusion condition on a given field. The set of elements is given at runtime
	 * through the parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free comparison set.
	 */
	public static IUnparameterizedDynamicCondition in(FieldPath field) {

		// The set of values is bound later, when the query runs, under the name given to
		// as(String).
		return createDynamicCondition(field, ImplementationCode.IN);
	}

	/**
	 * Checks whether a field is LIKE a given pattern ({@link ImplementationCode#LIKE LIKE} operator).
	 *
	 * @param field Field to check.
	 * @param pattern Pattern the field should be LIKE.
	 *
	 * @return LIKE condition.
	 * @see #like(FieldPath, Pattern)
	 */
	public static ICondition like(FieldPath field, String pattern) {
		// The pattern string is stored as the operand without compiling or checking it here.
		return createConstantCondition(field, pattern, ImplementationCode.LIKE);
	}

	/**
	 * Checks whether a field is LIKE a given pattern ({@link ImplementationCode#LIKE LIKE} operator).
	 *
	 * @param field Field to check.
	 * @param pattern Pattern the field should be LIKE.
	 *
	 * @return LIKE condition.
	 * @see #like(FieldPath, String)
	 */
	public static ICondition like(FieldPath field, Pattern pattern) {
		// The compiled Pattern is stored as the operand; the String and Pattern overloads use the
		// same LIKE code.
		return createConstantCondition(field, pattern, ImplementationCode.LIKE);
	}

	/**
	 * Unparameterized LIKE condition on a given field. The pattern is given at runtime through the
	 * parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free pattern.
	 */
	public static IUnparameterizedDynamicCondition like(FieldPath field) {

		// The pattern is supplied at run time through the named parameter.
		return createDynamicCondition(field, ImplementationCode.LIKE);
	}

	/**
	 * Case-insensitive string search: checks whether a field contains a given string, ignoring the
	 * case.
	 *
	 * @param field Field to check.
	 * @param substring String the field should contain.
	 *
	 * @return Case-insensitive search condition.
	 */

	public static ICondition containsIgnoreCase(FieldPath field, String substring) {
		// There is no dynamic form of this condition; the substring is always fixed when the
		// condition is built.
		return createConstantCondition(field, substring, ImplementationCode.CONTAINS_IGNORE_CASE);
	}

	/**
	 * Greater comparison ({@link ImplementationCode#G G} operator).
	 *
	 * @param field Field to compare.
	 * @param operand Value to compare field with. Must be a {@link Comparable} type.
	 *
	 * @return Greater condition.
	 */
	public static ICondition greater(FieldPath field, Object operand) {
		// The operand is not checked for being Comparable here, despite the documented
		// requirement.
		return createConstantCondition(field, operand, ImplementationCode.G);
	}

	/**
	 * Unparameterized greater comparison on a given field. The comparison value is given at runtime
	 * through the parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free comparison value.
	 */
	public static IUnparameterizedDynamicCondition greater(FieldPath field) {
		// The comparison value is bound at run time under the name given to as(String).
		return createDynamicCondition(field, ImplementationCode.G);
	}

	/**
	 * Equal-or-greater comparison ({@link ImplementationCode#GE GE} operator).
	 *
	 * @param field Field to compare.
	 * @param operand Value to compare field with. Must be a {@link Comparable} type.
	 *
	 * @return Equal-or-greater condition.
	 */
	public static ICondition greaterOrEqual(FieldPath field, Object operand) {
		// As with greater, the operand is stored unchecked.
		return createConstantCondition(field, operand, ImplementationCode.GE);
	}

	/**
	 * Unparameterized equal-or-greater comparison on a given field. The comparison value is given at
	 * runtime through the parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free comparison value.
	 */
	public static IUnparameterizedDynamicCondition greaterOrEqual(FieldPath field) {
		// The comparison value is bound at run time by parameter name.
		return createDynamicCondition(field, ImplementationCode.GE);
	}

	/**
	 * Lesser comparison ({@link ImplementationCode#L L} operator).
	 *
	 * @param field Field to compare.
	 * @param operand Value to compare field with. Must be a {@link Comparable} type.
	 *
	 * @return Lesser condition.
	 */
	public static ICondition less(FieldPath field, Object operand) {
		// The operand is stored unchecked; being Comparable is left to the caller.
		return createConstantCondition(field, operand, ImplementationCode.L);
	}

	/**
	 * Unparameterized lesser comparison on a given field. The comparison value is given at runtime
	 * through the parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free comparison value.
	 */
	public static IUnparameterizedDynamicCondition less(FieldPath field) {
		// The comparison value is bound at run time by parameter name.
		return createDynamicCondition(field, ImplementationCode.L);
	}

	/**
	 * Equal-or-lesser comparison ({@link ImplementationCode#LE LE} operator).
	 *
	 * @param field Field to compare.
	 * @param operand Value to compare field with. Must be a {@link Comparable} type.
	 *
	 * @return Equal-or-lesser condition.
	 */
	public static ICondition lessOrEqual(FieldPath field, Object operand) {
		// The operand is stored unchecked.
		return createConstantCondition(field, operand, ImplementationCode.LE);
	}

	/**
	 * Unparameterized equal-or-lesser comparison on a given field. The comparison value is given at
	 * runtime through the parameter named by {@link IUnparameterizedDynamicCondition#as(String)}.
	 *
	 * @param field Field to compare.
	 *
	 * @return {@link ICondition} with free comparison value.
	 */
	public static IUnparameterizedDynamicCondition lessOrEqual(FieldPath field) {
		// The comparison value is bound at run time by parameter name.
		return createDynamicCondition(field, ImplementationCode.LE);
	}

	/**
	 * Creates an &quot;equality or inclusion&quot; condition depending on the given argument.
	 * <p>
	 * If {@code value} is a {@link Collection}, returns {@code in(field, value)}; otherwise it simply
	 * returns {@code equal(field, value)}.
	 * </p>
	 * <p>
	 * This is a convenience method to build {@link ICondition}s dynamically when it is impossible to
	 * know at compile-time whether we need an IN condition or an EQUAL condition.
	 * </p>
	 *
	 * @param field Field to check.
	 * @param value Constants to check.
	 *
	 * @return Condition.
	 */
	public static ICondition inOrEqual(FieldPath field, Object value) {
		// Only a Collection triggers IN. Arrays and null fall through to equality, so an Object[]
		// value becomes EQ against the array itself.
		if (value instanceof Collection) {
			return in(field, (Collection<?>) value);
		} else {
			return equal(field, value);
		}
	}

	/**
	 * Every single-field constant condition reads exactly one field and has no subconditions.
	 */
	private static IConstantCondition createConstantCondition(FieldPath field,
			Object operand,
			ImplementationCode strategy) {
		// The single field forms an immutable one-element list of evaluation fields.
		return new ConstantCondition(Collections.singletonList(field),
			NO_SC,
			operand,
			strategy);
	}

	/**
	 * The field and code are captured by the lambda, so one unparameterized result can be named
	 * several times, giving a new DynamicCondition on each call.
	 */
	private static IUnparameterizedDynamicCondition createDynamicCondition(FieldPath field, ImplementationCode strategy) {
		return parameterName ->
			new DynamicCondition(Collections.singletonList(field),
				strategy,
				parameterName);
	}

	/**
	 * Incomplete dynamic condition.
	 *
	 * @see ICondition
	 */
	@FunctionalInterface
	public static interface IUnparameterizedDynamicCondition {

		/**
		 * Sets the parameter name, thus ending this condition's creation.
		 *
		 * @param parameterName Name of the parameter to use for comparison value(s).
		 *
		 * @return Dynamic condition to use in queries.
		 */
		ICondition as(String parameterName);
	}

}
