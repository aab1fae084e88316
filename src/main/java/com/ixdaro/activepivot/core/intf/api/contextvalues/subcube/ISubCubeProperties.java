package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>{@link ISubCubeProperties} is a query property that implements permissions. It is a set of
 * {@link com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription
 * Hierarchies} it allows the granted to be seen. So an instance of {@link ISubCubeProperties}
 * will specify which data are accessible or not to the user
 * </p>
 * <p>An empty {@link ISubCubeProperties} is a valid permission but one which forbids access to the cube.
 * </p>
 */
public interface ISubCubeProperties extends IContextValue, IIntersectable<ISubCubeProperties> {

	/**
	 * Whether any access is granted at all; an empty instance forbids access to the cube.
	 */
	boolean isAccessGranted();

	/**
	 * Returns the granted members by hierarchy
	 *
	 * @return The {@link Map map} of the granted members by hierarchy.
	 */
	Map<String, Set<String>> getRestrictedHierarchies();


	/**
	 * Indicates whether a hierarchy is restricted or not
	 *
	 * @param hierarchy The identifier of a hierarchy
	 * @return an <code>int</code> describing the restriction of the hierarchy
	 */
	int isHierarchyRestricted(HierarchyIdentifier hierarchy);

	/**
	 * Remove all restrictions for a hierarchy and for all its ancestors and create a new ISubCubeProperties. If a
	 * hierarchy had no restrictions in the first place, does nothing
	 *
	 * @param dimension name of the hierarchy dimension
	 * @param hierarchyName name of the hierarchy
	 * @return a new {@link ISubCubeProperties} if a hierarchy had any restriction, else itself
	 */
	@Deprecated(since = "6.1.0")
	default ISubCubeProperties removeRestriction(final String dimension, final String hierarchyName) {
		return removeRestriction(new HierarchyIdentifier(dimension, hierarchyName));
	}

	/**
	 * Remove all restrictions for a hierarchy and for all its ancestors and create a new ISubCubeProperties. If a
	 * hierarchy had no restrictions in the first place, does nothing
	 *
	 * @param hierarchyIdentifier identifier of the hierarchy
	 * @return a new {@link ISubCubeProperties} if a hierarchy had any restriction, else itself
	 */
	ISubCubeProperties removeRestriction(final HierarchyIdentifier hierarchyIdentifier);

	/**
	 * Returns the members of a given hierarchy granted by the context values
	 *
	 * @param dimension of a hierarchy
	 * @param hierarchy name of a hierarchy
	 * @return the members tuples granted by the permissions with respect of the ancestor properties (restriction)
	 */
	@Deprecated(since = "6.1.1")
	Set<List<?>> getGrantedMembers(String dimension, String hierarchy);
	/**
	 * Returns the members of a given hierarchy granted by the context values
	 *
	 * @param hierarchy of a dimension
	 * @return the members tuples granted by the permissions with respect of the ancestor properties (restriction)
	 */
	default Set<List<?>> getGrantedMembers(HierarchyIdentifier hierarchy) {
		// Breaks the identifier back into names so it can call the deprecated string overload,
		// which implementations must still provide.
		return getGrantedMembers(hierarchy.getDimensionName(), hierarchy.getHierarchyName());
	}

	/**
	 * Returns whether a measure is granted by the context values with respect of the ancestor properties
	 *
	 * @param measureId The identifier of a measure
	 * @return true if the measure is granted false otherwise
	 */
	boolean isMeasureGranted(String measureId);

	/**
	 * Narrows the return type from IIntersectable so callers get an ISubCubeProperties without a
	 * cast.
	 */
	@Override
	ISubCubeProperties intersect(ISubCubeProperties other);

	/**
	 * Check if the {@code location} is granted.
	 *
	 * @param hierarchiesPerDimension the context value hierarchies
	 * @param location the location
	 * @return An integer describing whether the location is granted
	 */
	int isLocationGranted(List<? extends IHierarchyInfo> hierarchiesPerDimension, ILocation location);

	/**
	 * Check if a location is granted or not, giving possibly several results.
	 *
	 * @param hierarchiesPerDimension the context value hierarchies
	 * @param location the location
	 * @return a set of integers describing whether the location is granted
	 */
	Set<Integer> isLocationGrantedMultiple(List<? extends IHierarchyInfo> hierarchiesPerDimension, ILocation location);

	/**
	 * Narrows the return type to ISubCubeProperties so callers need no cast.
	 */
	@Override
	ISubCubeProperties clone();

	/**
	 * Returns the {@link ISubCubeProperties} stored in the given context, if any.
	 *
	 * @param context The context
	 * @return The stored {@link ISubCubeProperties}
	 */
	static ISubCubeProperties getFromContext(final IContextValueStore context) {
		// Lookup is keyed by the interface class, so a value stored under an implementation class
		// would not be found here.
		return context.get(ISubCubeProperties.class);
	}

	/**
	 * Stores the given {@link ISubCubeProperties} filter in the given
	 * {@link IContext}, replacing any existing value of a
	 * {@link ISubCubeProperties} in that {@link IContext}.
	 *
	 * @param context The context
	 * @param filter The filter
	 * @return The previous filter replaced in the context
	 */
	static ISubCubeProperties setInContext(final IContext context, final ISubCubeProperties filter) {
		// Reads the old value before the set, since set replaces it and it could not be returned
		// afterwards.
		final ISubCubeProperties previous = context.get(ISubCubeProperties.class);
		context.set(ISubCubeProperties.class, filter);
		return previous;
	}

}
