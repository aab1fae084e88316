package com.ixdaro.activepivot.sql.internal.tds;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class for creating the hierarchies information in the TDS format.
 *
 */
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class HierarchyBuilder {

	/**
	 * Created the drill-paths element.
	 *
	 * @param doc {@link org.w3c.dom.Document} om which the element should be appended
	 * @param pivot the multi-version ActivePivot from which data is collected.
	 * @return the created elements containing all the drill-paths.
	 */
	public static Element build(final Document doc, final IMultiVersionActivePivot pivot) {
		final TdsElementBuilder drillPathsBuilder = TdsElementBuilder.create(doc, "drill-paths");
		// Visible non-measure hierarchies only; each may still be skipped by
		// generateHierarchyDrillPath.
		for (final IMultiVersionHierarchy hierarchy : PivotUtils.getVisibleHierarchies(pivot)) {
			final var drillPath = generateHierarchyDrillPath(doc, hierarchy);

			// Null means the hierarchy was skipped, so no empty drill-path is written.
			if (drillPath != null) {
				drillPathsBuilder.addBuiltChild(drillPath);
			}
		}
		return drillPathsBuilder.build();
	}

	/**
	 * Method used to generate in the given document a {@link Element} to define a hierarchy.
	 *
	 * @param doc the document in which the element is created.
	 * @param hierarchy the pivot hierarchy that must be added to the doc. A measure hierarchy
	 *     will be skipped and not added to the doc tree.
	 * @return the newly built {@linkplain Element XML element}, or {@code null} if it should be
	 *     skipped.
	 */
	protected static @Nullable Element generateHierarchyDrillPath(
			final Document doc, final IMultiVersionHierarchy hierarchy) {
		final List<ILevelInfo> hierarchyLevels = hierarchy.getLevels();
		// When the hierarchy has an ALL level it is the first one, so it is removed with subList
		// starting at 1.
		final List<ILevelInfo> levelsWithoutAllMember =
				HierarchiesUtil.isAllMember(hierarchy)
						? hierarchyLevels.subList(1, hierarchy.getLevels().size())
						: hierarchyLevels;
		// A drill path needs at least two levels; single-level hierarchies are already usable as
		// plain fields.
		if (HierarchiesUtil.isMeasureHierarchy(hierarchy) || levelsWithoutAllMember.size() == 1) {
			// Skip measure hierarchies and hierarchies with a single level.
			return null;
		}

		final TdsElementBuilder drillPathBuilder =
				TdsElementBuilder.create(doc, "drill-path").addAttribute("name", hierarchy.getName());

		// add levels to hierarchy drill path
		levelsWithoutAllMember.forEach(
				level -> drillPathBuilder.addChildWithText("field", "[" + level.getName() + "]"));

		return drillPathBuilder.build();
	}
}
