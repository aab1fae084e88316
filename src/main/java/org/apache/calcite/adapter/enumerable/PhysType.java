package org.apache.calcite.adapter.enumerable;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.linq4j.tree.ParameterExpression;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Physical type.
 * 
 * <p>
 * The most interesting sub-type is "array". It is used to implement a relational expression. The
 * element type represents the physical data type of the column.
 * 
 * <p>
 * For example, consider the relational expression:
 * </p>
 * 
 * <blockquote>
 * 
 * <pre>
 * Project(child=JOIN(emps, depts, emps.deptno = depts.deptno),
 *   fields={emps.empno, depts.name})
 * </pre>
 * 
 * </blockquote>
 * 
 * <p>
 * The {@code Join} relational expression has a (logical) type
 * {@code (int empno, string ename, int deptno, int deptno, string
 * (not null) name)}, but the real type
 * is {@code (int empno, string ename, int deptno, string name)}. The
 * real type is an array whose element
 * type is {@code (int, string, int, string (not null))}.
 * </p>
 */
public interface PhysType {
	/** Returns the java class used to represent this physical type. */
	Type getJavaRowType();

	/**
	 * Returns a suggested java class used to represent the given field.
	 * 
	 * @param field Field
	 * @return Java class
	 */
	Type getJavaFieldType(int field);

	/**
	 * Returns the type factory that this physical type was built from.
	 */
	JavaTypeFactory getTypeFactory();

	/** Returns the corresponding field from this physical record. */
	PhysType field(int ordinal);

	/**
	 * Returns the component physical type for a given ordinal. Null if not applicable.
	 */
	PhysType component(int field);

	/** Returns the logical row type. ROW type. */
	RelDataType getRowType();

	/**
	 * Returns field's physical java class.
	 * 
	 * @param field Field ordinal
	 * @return Java class of field
	 */
	Class fieldClass(int field);

	/**
	 * @param field Ordinal of the field within the logical and physical record
	 * @return whether the given field allows for a null value
	 */
	boolean fieldNullable(int field);

	/**
	 * Generates the Expression to access the member named by a given logical field.
	 * 
	 * <p>
	 * Returns an expression of the same field type as the physical type; thus, if an inner-class
	 * type is used to hold the field, an expression of this inner-class type will be returned,
	 * possibly cast.
	 * </p>
	 */
	Expression fieldReference(Expression expression, int field);

	/**
	 * Generates the Expression to access the member named by a given logical field of a given
	 * storage type.
	 * 
	 * <p>
	 * If the storage type is not null, casts the field to that type.
	 * </p>
	 */
	Expression fieldReference(Expression expression, int field, @Nullable Type storageType);

	/**
	 * Generates a list of expressions, one for each field in the row.
	 * 
	 * @param parameterList List of ordinals of parameters to use
	 * @return Expressions for the given list of fields
	 */
	Expression generateAccessor(List<Integer> parameterList);

	/**
	 * Generates a list of expressions, one for each field in the row, as above; optionally assume
	 * that all fields are non-null.
	 * 
	 * @param fields List of ordinals of parameters to use
	 * @return Expressions for the given list of fields
	 */
	Expression generateAccessorWithoutNulls(List<Integer> fields);

	/**
	 * Generates a list of expressions, one for each field in the row, as above;
	 * optionally assume
	 * that some fields are non-null.
	 * 
	 * @param fields List of ordinals of parameters to use
	 * @param fieldNullable Ordinal i is true if
	 *                      fields[i] may contain null or false if it is
	 *                      definitely not null
	 * @return Expressions for the given list of fields
	 */
	Expression generateNullAwareAccessor(List<Integer> fields, List<Boolean> fieldNullable);

	/**
	 * Generates a lambda expression to create row objects of this type from fields of
	 * another type.
	 *
	 * @param parameter Parameter
	 * @param argList Indices of the fields within the parameter
	 * @return Lambda expression
	 */
	Expression generateSelector(ParameterExpression parameter, List<Integer> argList);

	/**
	 * Generates a selector (to a given target type) for the given record type(as list of the
	 * types of the fields).
	 * 
	 * @param parameter Parameter
	 * @param argList Indices of the fields within the parameter
	 * @return Lambda expression
	 */
	Expression generateSelector(ParameterExpression parameter, List<Integer> argList,
			JavaRowFormat targetFormat);

	/**
	 * Generates a selector (to a given target type) for the given record type(as list of the
	 * types of the fields).
	 * 
	 * @param parameter Parameter
	 * @param fields Indices of the fields within the parameter
	 * @param targetFormat Target format
	 * @return Lambda expression
	 */
	Expression generateSelector(ParameterExpression parameter, List<Integer> fields,
			List<Integer> usedFields, JavaRowFormat targetFormat);

	/**
	 * Generates a lambda expression to create row objects of this type from fields of
	 * another type.
	 * 
	 * @param parameter Parameter declaration
	 * @param fields Indices of the fields within the parameter
	 * @param targetFormat Target format
	 * @return Lambda expression
	 */
	Pair<Type, List<Expression>> selector(ParameterExpression parameter, List<Integer> fields,
			JavaRowFormat targetFormat);

	/**
	 * Returns a physical type whose fields are the given ordinals of this type, laid out in the
	 * given format.
	 */
	PhysType project(List<Integer> integers, JavaRowFormat format);

	/**
	 * Same as the shorter overload, with an extra flag that the caller passes through to the
	 * implementation.
	 */
	PhysType project(List<Integer> integers, boolean indicator, JavaRowFormat format);

	/**
	 * Returns a pair consisting of an expression to calculate the key object for the given
	 * fields, and an expression to return the comparator for a given list
	 * of collations. Each element of the list is the field index to be compared,
	 * and a comparator. The
	 * comparator may be null, meaning natural.
	 */
	Pair<Expression, Expression> generateCollationKey(List<RelFieldCollation> collations);

	/**
	 * Generates an expression that yields a comparator for the given collation. Assumes that the
	 * function's parameters are "Row row0, Row row1".
	 */
	Expression generateComparator(RelCollation collation);

	/**
	 * Generates an expression that yields a comparator for the given key, for a merge join. As
	 * {@link #generateComparator(RelCollation)}.
	 */
	Expression generateMergeJoinComparator(RelCollation collation);

	/**
	 * May return null, so callers have to handle the absence of a comparer expression.
	 */
	@Nullable
	Expression comparer();

	/**
	 * Generates an expression that builds a row of this type from one expression per field.
	 */
	Expression record(final List<Expression> expressions);

	/**
	 * Returns the row layout used for instances of this physical type.
	 */
	JavaRowFormat getFormat();

	/**
	 * Returns one access expression per ordinal in argList, each reading that field from v1.
	 */
	List<Expression> accessors(Expression v1, List<Integer> argList);

	/**
	 * Returns a physical type with the given nullability. Callers use the returned value rather
	 * than assuming this instance changes.
	 */
	PhysType makeNullable(final boolean nullable);

	/** Converts an expression from one physical type to another. */
	@Deprecated
	Expression convertTo(Expression exp, PhysType toType);

	/**
	 * Converts an expression for a given physical type to a given format.
	 * 
	 * @param expression Expression
	 * @param format Format to convert to
	 * @return Converted expression
	 */
	Expression convertTo(Expression expression, JavaRowFormat format);
}
