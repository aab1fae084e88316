package com.ixdaro.activepivot.sql.internal.pivot;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Utils class to retrieve information about a pivot. */
public class PivotUtils {

	/** Private constructor to avoid instantiation. */
	private PivotUtils() {
		// Not called
	}

	/**
	 * This method allow to collects the pivot's visible hierarchies.
	 *
	 * @param pivot the pivot from which to collect the hierarchies.
	 * @return the pivot's visible hierarchies.
	 */
	public static List<? extends IMultiVersionHierarchy> getVisibleHierarchies(
			final IMultiVersionActivePivot pivot) {
		return getVisibleHierarchiesAsStream(pivot).toList();
	}

	/**
	 * This method allow to collects the pivot's visible hierarchies.
	 *
	 * @param pivot the pivot from which to collect the hierarchies.
	 * @return the pivot's visible hierarchies as a {@link Stream}.
	 */
	public static Stream<? extends IMultiVersionHierarchy> getVisibleHierarchiesAsStream(
			final IMultiVersionActivePivot pivot) {
		// Measure hierarchies are dropped even when visible; measures are exposed separately
		// through createMappingOfVisibleMeasures.
		return pivot
				.getHierarchies()
				.stream()
				.filter(hierarchy -> hierarchy.getHierarchyInfo().isVisible())
				.filter(Predicate.not(HierarchiesUtil::isMeasureHierarchy));
	}

	/**
	 * Creates a mapping of the pivot's measures containing visible only measures.
	 *
	 * <p>Non visible measures are filtered out manually.
	 *
	 * @param pivot the pivot from which the measures will be collected.
	 * @return a map containing only visible measures.
	 */
	public static Map<String, IMeasureMember> createMappingOfVisibleMeasures(
			final IMultiVersionActivePivot pivot) {
		final Map<String, IMeasureMember> pivotMeasures =
				MeasuresUtil.getMeasureMembers(pivot.getHierarchies());
		// The map returned by getMeasureMembers is edited in place, so it must be mutable; hidden
		// measures are removed here.
		pivotMeasures.entrySet().removeIf(entry -> !entry.getValue().isVisible());
		return pivotMeasures;
	}

	/**
	 * Retrieves all the pivot's hierarchies levels except for {@code All} levels.
	 *
	 * @param pivot the pivot containing the levels.
	 * @return the list of the pivot's hierarchies levels except for {@code All} levels.
	 */
	public static List<ILevelInfo> getVisibleLevelsExceptAllMember(
			final IMultiVersionActivePivot pivot) {
		// Levels come in hierarchy order, then level order within each hierarchy.
		return getVisibleHierarchiesAsStream(pivot)
				.map(IHierarchy::getLevels)
				.flatMap(Collection::stream)
				.filter(level -> level.getClassificationType() != ILevelInfo.ClassificationType.ALL)
				.toList();
	}

	/**
	 * Retrieves the levels of a hierarchy, its {@code All} level included.
	 *
	 * @param hierarchy the hierarchy containing the levels.
	 * @return the levels of the hierarchy, in level order.
	 */
	public static List<ILevelInfo> getHierarchyLevels(final IHierarchy hierarchy) {
		return hierarchy.getLevels();
	}

	/**
	 * Retrieves the members of a level in a version of the pivot.
	 *
	 * @param level the level.
	 * @param pivotVersion the version of the pivot.
	 * @return the distinct member values of the level, in the order of the hierarchy.
	 */
	public static Stream<Object> retrieveLevelMembers(
			final ILevelInfo level, final IActivePivotVersion pivotVersion) {
		// A member at depth n of the hierarchy is a member of its level of ordinal n; the same
		// value can stand under several parents, so it is listed once.
		return HierarchiesUtil.getHierarchy(pivotVersion, level.getHierarchyInfo())
				.retrieveMembers(level.getOrdinal())
				.stream()
				.map(member -> ((IAxisMember) member).getDiscriminator())
				.distinct();
	}

	/**
	 * Tells whether a level belongs to a slicing hierarchy, i.e. one without an {@code All} level.
	 *
	 * @param level the level.
	 * @param pivotVersion the version of the pivot.
	 * @return whether the hierarchy of the level is slicing in this version.
	 */
	public static boolean isLevelFromASlicingHierarchy(
			final ILevelInfo level, final IActivePivotVersion pivotVersion) {
		return HierarchiesUtil.isSlicing(HierarchiesUtil.getHierarchy(pivotVersion, level.getHierarchyInfo()));
	}
}
