package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ITransientContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.List;

/**
 * {@link ICubeFilter} implements permissioning of the cube to limit the access
 * to certain areas of the data. It is a set of {@link com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription
 * Hierarchies} it allows the {@link ICubeFilterBuilder#includeMembers included}, the
 * {@link ICubeFilterBuilder#excludeMembers excluded},
 * and the {@link ICubeFilterBuilder#includeMeasure included} measures.
 *
 * <p>
 * {@link ICubeFilter} implements the {@link IIntersectable} interface so that many permissions can be combined
 * through the {@link #intersect intersection} operator.
 * </p>
 * <p>
 * An instance of {@link ICubeFilter} specifies which data are accessible or not to the user
 * </p><p>
 * An empty {@link ICubeFilter} is a valid permission but one which forbids access to the cube.
 * </p>
 *
 * @see ICubeFilterBuilder
 */
public interface ICubeFilter extends ITransientContextValue, IIntersectable<ICubeFilter> {

  /**
   * @return an {@link ICubeFilterBuilder editable model} version of this
   *     object.
   */
  ICubeFilterBuilder edit();

  /**
   * @return whether all measures or all the members are excluded
   */
  boolean deniesAll();

  /**
   * @param hierarchy {@link HierarchyIdentifier}
   * @return Whether the hierarchy is restricted or not.
   */
  boolean isHierarchyRestricted(HierarchyIdentifier hierarchy);

  /**
   * Returns all the members included and allowed for a hierarchy at the given level.
   * This is essentially for query binding against the filter to qualify the members present in the filter.
   *
   * @param hierarchy hierarchy is in restriction
   * @param level     level from which we retrieve possible members
   * @return the members included and allowed for a hierarchy at a level
   */
  List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, int level);

  /**
   * Returns all the members included and allowed for a hierarchy at the level provided by the location path
   * This is essentially for query binding against the filter to qualify the members present in the filter.
   *
   * @param hierarchy  The hierarchy used in restriction
   * @param locPath    A memberCoordinates in the specified hierarchy. It will determine the level for which we retrieve members.
   * @return the members included and allowed for a hierarchy at a level
   */
  List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, Object[] locPath);

  /**
   * Same as the other overloads, but the level comes from coordinates that are already split into
   * strings.
   */
  List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, String[] filterCoordinatesSplit);

  /**
   * @param measureName Name of a measure
   * @return true if user is allowed to see that measure
   */
  boolean isMeasureGranted(String measureName);

  /**
   * Retrieve the intersected {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties} previously stored when the method
   * {@link #setCachedIntersection(ISubCubeProperties, ISubCubeProperties)} were called.
   * @param subCubeProperties the subcube properties belonging to the same dimension as the {@link ICubeFilter}
   * @return the intersected {@link ISubCubeProperties} or null if no value were stored.
   */
  ISubCubeProperties getCachedIntersectionFor(ISubCubeProperties subCubeProperties);

  /**
   * Allow to store the intersection between the current and provided {@link com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties}. The intersection is stored in cache for further use in the
   * {@link #getCachedIntersectionFor(ISubCubeProperties)} method.
   * @param newSubCubeProperties the subcube properties belonging to the same dimension as the {@link ICubeFilter}
   * @param intersection the result of the intersection of both {@link ICubeFilter} and {@link ISubCubeProperties} input values.
   */
  void setCachedIntersection(ISubCubeProperties newSubCubeProperties, ISubCubeProperties intersection);

}
