package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Editable model counterpart of a {@link ICubeFilter}.
 *
 * @see ICubeFilter#edit
 */
public interface ICubeFilterBuilder {

	/**
	 * Restricts the given hierarchy to be empty.
	 *
	 * @param hierarchy {@link IHierarchyInfo}
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder clear(final IHierarchyInfo hierarchy) {
		// All deprecated IHierarchyInfo overloads reduce to the identifier overload, so the real
		// logic lives in the implementation of that one method.
		return clear(hierarchy.getIdentifier());
	}

	/**
	 * Restricts the given hierarchy to be empty.
	 *
	 * @param hierarchy {@link HierarchyIdentifier}
	 */
	ICubeFilterBuilder clear(final HierarchyIdentifier hierarchy);

	/**
	 * Restricts the given hierarchy to be empty.
	 * A hierarchy is identified by the dimension name and the hierarchy name.
	 *
	 * @param dimensionName String that represents the ActivePivotDimension contained in the cube
	 * @param hierarchyName String that represents the ActivePivotHierarchy for the specified dimension
	 */
    @Deprecated(since = "6.1.0")
	default ICubeFilterBuilder clear(final String dimensionName, final String hierarchyName) {
		// Builds a new identifier on each call, so the dimension and hierarchy names must match
		// the cube exactly.
		return clear(new HierarchyIdentifier(dimensionName, hierarchyName));
	}

	/**
	 * Includes a measure or calculated measure.
	 *
	 * @param measureName the name of the measure to include.
	 */ICubeFilterBuilder includeMeasure(final String measureName);

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder includeMembersWithConditions(final IHierarchyInfo hierarchy, final Object... coordinates) {
		// Varargs are passed on as the same array; an empty array targets the 'All' member.
		return includeMembersWithConditions(hierarchy.getIdentifier(), coordinates);
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The hierarchy identifier
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	ICubeFilterBuilder includeMembersWithConditions(final HierarchyIdentifier hierarchy, final Object... coordinates);

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included.
	 *
	 * @param hierarchy the target hierarchy
	 * @param coordinates The location of the member is specified by an {@link List list} of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder includeMembersWithConditions(final IHierarchyInfo hierarchy, final List<?> coordinates) {
		// Goes to the List overload for identifiers, which then turns the list into an array.
		return  includeMembersWithConditions(hierarchy.getIdentifier(), coordinates);
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included.
	 *
	 * @param hierarchy the target hierarchy
	 * @param coordinates The location of the member is specified by an {@link List list} of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	default ICubeFilterBuilder includeMembersWithConditions(final HierarchyIdentifier hierarchy, final List<?> coordinates) {
		// Copies the list into an Object array so it reaches the abstract varargs method as one
		// array and not as a single element.
		return includeMembersWithConditions(hierarchy, coordinates.toArray(new Object[0]));
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included.
	 * (Convention: The aggregated member is the 'All' member when coordinatesSplit is empty)
	 *
	 * @param dimensionName String that represents the ActivePivotDimension contained in the cube
	 * @param hierarchyName String that represents the ActivePivotHierarchy for the specified dimension
	 * @param coordinates The location of the member is specified by successive coordinatesSplit in the members levels
	 */
    @Deprecated(since = "6.1.0")
	default ICubeFilterBuilder includeMembersWithConditions(final String dimensionName, final String hierarchyName, final Object... coordinates) {
		return includeMembersWithConditions(new HierarchyIdentifier(dimensionName, hierarchyName), coordinates);
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder includeMembers(final IHierarchyInfo hierarchy, final String... coordinates) {
		// The cast to Object[] passes the strings as the varargs array; without it the String[]
		// would be wrapped as one argument.
		return includeMembersWithConditions(hierarchy.getIdentifier(), (Object[]) coordinates);
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	default ICubeFilterBuilder includeMembers(final HierarchyIdentifier hierarchy, final String... coordinates) {
		// Copies the strings into a new Object[]; the effect matches the cast that the other
		// overloads use.
		return includeMembersWithConditions(hierarchy, Arrays.stream(coordinates).toArray());
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder includeMembers(final IHierarchyInfo hierarchy, final List<String> coordinates) {
		// Delegates to the List overload for identifiers, which turns the list into a String
		// array.
		return includeMembers(hierarchy.getIdentifier(), coordinates);
	}

	/**
	 * Includes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	default ICubeFilterBuilder includeMembers(final HierarchyIdentifier hierarchy, final List<String> coordinates) {
		// Turns the list into an array so the call binds to the String varargs overload.
		return includeMembers(hierarchy, coordinates.toArray(new String[0]));
	}

	/**
	 * Includes all members at the given coordinates: The aggregated member is the 'All' member when coordinatesSplit is empty
	 *
	 * @param dimensionName String that represents the ActivePivotDimension contained in the cube
	 * @param hierarchyName String that represents the ActivePivotHierarchy for the specified dimension
	 * @param coordinates The location of the member is specified by successive coordinatesSplit in the array
	 */
    @Deprecated(since = "6.1.0")
	default ICubeFilterBuilder includeMembers(final String dimensionName, final String hierarchyName, final String... coordinates) {
		// Goes through the deprecated dimension and hierarchy name overload, so a new identifier
		// is still built from the two names.
		return includeMembersWithConditions(dimensionName, hierarchyName, (Object[]) coordinates);
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder excludeMembersWithConditions(final IHierarchyInfo hierarchy, final List<Object> coordinates) {
		// Both List overloads for exclusion end in the abstract varargs exclude method.
		return excludeMembersWithConditions(hierarchy.getIdentifier(), coordinates);
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierraychy identifier
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	default ICubeFilterBuilder excludeMembersWithConditions(final HierarchyIdentifier hierarchy, final List<Object> coordinates) {
		// Copies to an array so the list is spread over the coordinates rather than passed as a
		// single coordinate.
		return excludeMembersWithConditions(hierarchy, coordinates.toArray(new Object[0]));
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder excludeMembersWithConditions(final IHierarchyInfo hierarchy, final Object... coordinates) {
		// Varargs are passed through without a copy.
		return excludeMembersWithConditions(hierarchy.getIdentifier(), coordinates);
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy identifier
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	ICubeFilterBuilder excludeMembersWithConditions(final HierarchyIdentifier hierarchy, final Object... coordinates);

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included.
	 *
	 * @param dimensionName String that represents the ActivePivotDimension contained in the cube
	 * @param hierarchyName String that represents the ActivePivotHierarchy for the specified dimension
	 * @param coordinates The location of the member is specified by successive coordinatesSplit in the members levels
	 */
	@Deprecated(forRemoval = true, since = "6.2")
  	default ICubeFilterBuilder excludeMembersWithConditions(final String dimensionName, final String hierarchyName, final Object... coordinates) {
		// Marked for removal, unlike the other deprecated overloads; it builds the identifier from
		// the two names.
		return excludeMembersWithConditions(new HierarchyIdentifier(dimensionName, hierarchyName), coordinates);
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder excludeMembers(final IHierarchyInfo hierarchy, final String... coordinates) {
		// Goes through the identifier overload for String varargs, which casts to Object[].
		return excludeMembers(hierarchy.getIdentifier(), coordinates);
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	default ICubeFilterBuilder excludeMembers(final HierarchyIdentifier hierarchy, final String... coordinates) {
		// The cast to Object[] keeps each string as its own coordinate instead of wrapping the
		// array.
		return excludeMembersWithConditions(hierarchy, (Object[]) coordinates);
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included, but children are excluded.
	 *
	 * @param hierarchy The target hierarchy
	 * @param coordinates The location of the member is specified by an array of its coordinates in the members levels. An empty array indicates the 'All' member.
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder excludeMembers(final IHierarchyInfo hierarchy, final List<String> coordinates) {
		// Goes to the deprecated IHierarchyInfo varargs overload, which then resolves the
		// identifier.
		return excludeMembersWithConditions(hierarchy, coordinates.toArray(new Object[0]));
	}

	/**
	 * Excludes the aggregated member at coordinates. Ancestors are included.
	 *
	 * @param dimensionName String that represents the ActivePivotDimension contained in the cube
	 * @param hierarchyName String that represents the ActivePivotHierarchy for the specified dimension
	 * @param coordinates The location of the member is specified by successive coordinatesSplit in the members levels
	 */
	@Deprecated(since = "6.1.0")
	default ICubeFilterBuilder excludeMembers(final String dimensionName, final String hierarchyName, final String... coordinates) {
		// Cast to Object[] so the strings are spread out as separate coordinates.
		return excludeMembersWithConditions(new HierarchyIdentifier(dimensionName, hierarchyName), (Object[]) coordinates);
	}

	/**
	 * Computes the intersection with the given permission.
	 *
	 * @param other Other {@link ICubeFilter}
	 * @see com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties#intersect
	 */
	ICubeFilterBuilder intersect(ICubeFilter other);

	/**
	 * Builds a {@link ICubeFilter}
	 * from this model
	 */
	ICubeFilter build();
}
