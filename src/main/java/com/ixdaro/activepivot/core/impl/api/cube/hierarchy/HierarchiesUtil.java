package com.ixdaro.activepivot.core.impl.api.cube.hierarchy;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IUnknownOlapElementException;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownOlapElementRuntimeException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/** Utility class for hierarchies. */
public class HierarchiesUtil {

  /**
   * Character used to separate the hierarchy and the level in the following format:
   * [Hierarchy]@[Level].
   */
  public static final char HIERARCHY_LEVEL_SEPARATOR = '@';

  /** Character used to store character separators inside a level name. */
  public static final char HIERARCHY_LEVEL_ESCAPE = '/';

  private HierarchiesUtil() {}

  /**
   * Indicates that a given <code>hierarchy</code> is a measure hierarchy.
   *
   * @param hierarchy the hierarchy object
   * @return <code>true</code> if the hierarchy is the measure hierarchy
   */
  public static boolean isMeasureHierarchy(IHierarchy hierarchy) {
    return isMeasureHierarchy(hierarchy.getHierarchyInfo());
  }

  /**
   * Indicates that a given <code>hierarchyInfo</code> is a measure hierarchy.
   *
   * @param hierarchyInfo the hierarchy info object
   * @return <code>true</code> if the hierarchy info is the measure hierarchy info
   */
  public static boolean isMeasureHierarchy(IHierarchyInfo hierarchyInfo) {
    // The measure hierarchy is recognised only by ordinal 0, not by its name.
    return hierarchyInfo.getOrdinal() == 0;
  }

  /**
   * Indicates that a given <code>dimensionInfo</code> is a measure dimension.
   *
   * @param dimensionInfo the dimension info object
   * @return <code>true</code> if the dimension info is the measure dimension info
   */
  public static boolean isMeasureDimension(IDimensionInfo dimensionInfo) {
    // The measure dimension is recognised only by ordinal 0, the same rule used for hierarchies.
    return dimensionInfo.getOrdinal() == 0;
  }

  /**
   * Indicates that a given <code>hierarchy</code> may provide a tuple to use a slicer.
   *
   * @param hierarchy the hierarchy object
   * @return <code>true</code> if the hierarchy may be used in the slicing tuple
   */
  public static boolean isSlicing(IHierarchy hierarchy) {
    return !isAllMember(hierarchy);
  }

  /**
   * Indicates whether the passed hierarchy is considered by the cube as an "all member" (root)
   * hierarchy.
   */
  public static boolean isAllMember(IHierarchy hier) {
    // Only the first level is checked, so the hierarchy must have at least one level or get(0)
    // throws.
    return hier
        .getLevels()
        .get(0)
        .getClassificationType()
        .equals(ILevelInfo.ClassificationType.ALL);
  }

  /**
   * Gets the default member of an hierarchy.
   *
   * @return the discriminator of the default {@link IAxisMember}, or <code>null</code> if the
   *     hierarchy has no default member.
   */
  public static Object getDefaultMember(IAxisHierarchy hierarchy) {
    final IAxisMember member = hierarchy.getDefaultMember();
    if (null != member) {
      // The discriminator is returned, not the member itself, and null means the hierarchy has no
      // default member.
      return member.getDiscriminator();
    } else {
      return null;
    }
  }

  /**
   * Splits a string describing a level into several strings. They are in the following order:
   *
   * <ol>
   *   <li>Level
   *   <li>Hierarchy (optional)
   *   <li>Dimension (optional, only if hierarchy is not null)
   * </ol>
   *
   * The following format can be used:
   *
   * <ul>
   *   <li>{@code [levelName] /[hierarchyName]@[dimensionName]} for full description.
   *   <li>{@code [levelName] /[hierarchyName]} for shorter description.
   *   <li>{@code [levelName]} for shortest description.
   * </ul>
   *
   * In all above cases, the level, hierarchy and dimension names can be escaped using slashes
   * {@code /} if they contains special characters like {@code @}.
   *
   * @param description the description of the level
   * @see #HIERARCHY_LEVEL_ESCAPE
   * @see #HIERARCHY_LEVEL_SEPARATOR
   * @deprecated Use {@link LevelIdentifier} instead.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static String[] parseLevelDescription(String description) {
    final String[] parsed = InternalHierarchiesUtil.parseDescription(description);
    final String[] res = new String[3];
    // Case 3 deliberately falls through into case 2, so a full description fills the dimension and
    // then also the hierarchy. Slots with no matching part stay null, for example "L" gives {"L",
    // null, null}.
    switch (parsed.length) {
      case 3:
        res[2] = parsed[2];
      case 2:
        res[1] = parsed[1];
        break;
      case 1:
        // nothing to do
        break;
      default:
        throw new IllegalArgumentException("Could not parse level description: " + description);
    }
    res[0] = parsed[0];
    return res;
  }

  /**
   * Splits a string describing a hierarchy into several strings. They are in the following order:
   *
   * <ol>
   *   <li>Hierarchy
   *   <li>Dimension (optional, only if hierarchy is not null)
   * </ol>
   *
   * The following format can be used:
   *
   * <ul>
   *   <li>{@code /[hierarchyName]@[dimensionName]} for full description.
   *   <li>{@code /[hierarchyName]} for shorter description.
   * </ul>
   *
   * <p>In all above cases, the level, hierarchy and dimension names can be escaped using slashes
   * {@code /} if they contains special characters like {@code @}.
   *
   * @param description the description of the hierarchy
   * @see #HIERARCHY_LEVEL_ESCAPE
   * @see #HIERARCHY_LEVEL_SEPARATOR
   * @deprecated Use {@link HierarchyIdentifier} instead.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static String[] parseHierarchyDescription(String description) {
    final String[] parts = InternalHierarchiesUtil.parseDescription(description);
    final String[] res = new String[2];
    // With three parts the level slot is dropped, so parts 1 and 2 become hierarchy and dimension.
    // Case 2 falls through into case 1, which then sets the hierarchy from part 0.
    switch (parts.length) {
      case 3:
        res[0] = parts[1];
        res[1] = parts[2];
        break;
      case 2:
        res[1] = parts[1];
      case 1:
        res[0] = parts[0];
        break;
      default:
        throw new IllegalArgumentException("Could not parse hierarchy description: " + description);
    }
    return res;
  }

  /**
   * Gets an {@link IDimension} by its name.
   *
   * @param pivot the cube containing the dimension
   * @param dimension the name of the dimension
   * @throws UnknownOlapElementRuntimeException if no dimension is found with the provided name
   */
  public static IDimension<? extends IHierarchy> getDimension(IActivePivot pivot, String dimension) {
    final List<? extends IDimension<? extends IHierarchy>> dims = pivot.getDimensions();
    for (final IDimension<? extends IHierarchy> dim : dims) {
      // The name match is exact and case-sensitive, and the first dimension with that name wins.
      if (dim.getName().equals(dimension)) {
        return dim;
      }
    }
    throw new UnknownOlapElementRuntimeException(
        IUnknownOlapElementException.OlapElementType.DIMENSION,
        dimension,
        "Unable to find the dimension " + dimension + " from cube " + pivot.getId());
  }

  /** Finds an {@link IHierarchy} from an {@link IHierarchyInfo} in a cube by its description. */
  public static IHierarchy getHierarchy(IActivePivot pivot, IHierarchyInfo info) {
    return getHierarchy(pivot, info.getIdentifier());
  }

  /** Finds an {@link IHierarchy} from an {@link HierarchyIdentifier} in a cube by its description. */
  public static IHierarchy getHierarchy(IActivePivot pivot, HierarchyIdentifier hierarchy) {
    return getHierarchy(pivot, hierarchy.getDimensionName(), hierarchy.getHierarchyName());
  }

  /**
   * Gets an {@link IHierarchy} by its name.
   *
   * @param pivot the cube containing the hierarchy
   * @param dimensionName the dimension that contains the hierarchy, or <code>null</code> if the
   *     lookup is based on the hierarchy name only
   * @param hierarchyName the name of the hierarchy
   * @throws UnknownOlapElementRuntimeException if there is no hierarchy with the given name in the
   *     given cube
   * @throws com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException if two hierarchies
   *     in two different dimensions have the given name and no dimension name is given
   */
  public static IHierarchy getHierarchy(
      IActivePivot pivot, String dimensionName, String hierarchyName) {
    IHierarchy foundHierarchy = null;
    // When a dimension is given, a missing dimension throws from getDimension before any hierarchy
    // is searched.
    if (dimensionName != null) {
      // Dimension is specified
      final IDimension<? extends IHierarchy> dim = getDimension(pivot, dimensionName);
      for (final IHierarchy hier : dim.getHierarchies()) {
        if (hier.getName().equals(hierarchyName)) {
          foundHierarchy = hier;
          break;
        }
      }
    } else {
      // Target the hierarchy in any dimension, check uniqueness
      for (final IDimension<? extends IHierarchy> dim : pivot.getDimensions()) {
        for (final IHierarchy hier : dim.getHierarchies()) {
          if (hier.getName().equals(hierarchyName)) {
            if (foundHierarchy == null) {
              foundHierarchy = hier;
              // This break only leaves the current dimension's loop, so the search still goes on
              // through later dimensions to detect duplicates.
              break;
            } else {
              throw new IxdaRoRuntimeException(
                  "The hierarchy "
                      + hierarchyName
                      + " exists in two dimensions. First dimension: "
                      + hier.getHierarchyInfo().getDimensionInfo()
                      + ", second dimension: "
                      + foundHierarchy.getHierarchyInfo().getDimensionInfo()
                      + ".");
            }
          }
        }
      }
    }
    // Both lookup paths reach this point with null when no hierarchy matched, so they share one
    // not-found error.
    if (foundHierarchy == null) {
      throw new UnknownOlapElementRuntimeException(
          IUnknownOlapElementException.OlapElementType.HIERARCHY,
          hierarchyName,
          "Unable to find hierarchy "
              + hierarchyName
              + " in dimension "
              + dimensionName
              + " from cube "
              + pivot.getId());
    }
    return foundHierarchy;
  }

  /**
   * Finds an {@link IHierarchy} in a cube by its description.
   *
   * @see #parseHierarchyDescription(String)
   * @deprecated Use {@link HierarchiesUtil#getHierarchy(IActivePivot, HierarchyIdentifier)}
   *     instead.
   */
  @Deprecated(forRemoval = true, since = "6.1.0")
  public static IHierarchy getHierarchy(IActivePivot pivot, String hierarchyDescription) {
    final String[] parsed = parseHierarchyDescription(hierarchyDescription);
    // parsed[1] is the dimension and may be null, which switches the lookup to the search across
    // all dimensions.
    return getHierarchy(pivot, parsed[1], parsed[0]);
  }

  /**
   * Finds an {@link ILevelInfo} in a cube by its description.
   *
   * @see #parseLevelDescription(String)
   * @deprecated Use {@link HierarchiesUtil#getLevel(IActivePivot, LevelIdentifier)} instead.
   */
  @Deprecated(forRemoval = true, since = "6.1.0")
  public static ILevelInfo searchLevel(IActivePivot pivot, String description) {
    final String[] parsed = parseLevelDescription(description);
    return searchLevel(pivot, parsed[2], parsed[1], parsed[0]);
  }

  /**
   * Finds an {@link ILevelInfo} in a cube by its name.
   *
   * @param pivot the cube containing the level
   * @param dimensionName the dimension containing the level, may be <code>null</code>
   * @param hierarchyName the hierarchy containing the level, or <code>null</code> to search all
   *     hierarchies
   * @param levelName the name of the level to find
   * @return the level, or <code>null</code> if the level is not found
   * @throws com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException if the given level
   *     belongs to several hierarchies and no hierarchy name is given.
   */
  private static ILevelInfo searchLevel(
      final IActivePivot pivot,
      final String dimensionName,
      final String hierarchyName,
      final String levelName) {
    ILevelInfo foundLevel = null;
    // With a hierarchy name, the dimension may still be null, and getHierarchy then throws for an
    // unknown or ambiguous hierarchy.
    if (hierarchyName != null) {
      final IHierarchy hier = getHierarchy(pivot, dimensionName, hierarchyName);
      for (final ILevelInfo level : hier.getLevels()) {
        if (level.getName().equals(levelName)) {
          foundLevel = level;
          break;
        }
      }
    } else {
      // Without a hierarchy name, every hierarchy is scanned and dimensionName is ignored. A level
      // name found twice throws instead of picking one.
      for (final IHierarchy hierarchy : pivot.getHierarchies()) {
        for (final ILevelInfo level : hierarchy.getLevels()) {
          // levelName is dereferenced here, so it must not be null on this path.
          if (levelName.equals(level.getName())) {
            if (foundLevel == null) {
              foundLevel = level;
            } else {
              throw new IxdaRoRuntimeException(
                  "Level "
                      + levelName
                      + " is not unique: "
                      + extractLevelPath(foundLevel)
                      + " and "
                      + extractLevelPath(level));
            }
          }
        }
      }
    }
    // Null means not found. Public callers convert it into UnknownOlapElementRuntimeException.
    return foundLevel;
  }

  /**
   * Finds an {@link ILevelInfo} in a cube by its description.
   *
   * @see #parseLevelDescription(String)
   * @deprecated Use {@link HierarchiesUtil#getLevel(IActivePivot, LevelIdentifier)} instead.
   */
  @Deprecated(forRemoval = true, since = "6.1.0")
  public static ILevelInfo getLevel(IActivePivot pivot, String levelDescription) {
    final String[] parsed = parseLevelDescription(levelDescription);
    return getLevel(pivot, parsed[2], parsed[1], parsed[0]);
  }

  /**
   * Finds an {@link ILevelInfo} in a cube by its identifier.
   *
   * @param pivot the cube containing the level
   * @param level the identifier of the level to find
   * @throws UnknownOlapElementRuntimeException if the level is not found
   */
  public static ILevelInfo getLevel(IActivePivot pivot, LevelIdentifier level)
      throws UnknownOlapElementRuntimeException {
    return getLevel(
        pivot, level.getDimensionName(), level.getHierarchyName(), level.getLevelName());
  }

  /**
   * Finds an {@link ILevelInfo} in a cube by its name.
   *
   * @throws UnknownOlapElementRuntimeException if the level is not found
   */
  public static ILevelInfo getLevel(
      IActivePivot pivot, String dimensionName, String hierarchyName, String levelName)
      throws UnknownOlapElementRuntimeException {
    final ILevelInfo level = searchLevel(pivot, dimensionName, hierarchyName, levelName);
    if (level == null) {
      throw new UnknownOlapElementRuntimeException(
          IUnknownOlapElementException.OlapElementType.LEVEL,
          levelName,
          "Unable to find level "
              + levelName
              + " in hierarchy "
              + hierarchyName
              + " in dimension "
              + dimensionName
              + " from cube "
              + pivot.getId());
    }
    return level;
  }

  private static String extractLevelPath(ILevelInfo levelInfo) {
    final String levelName = levelInfo.getName();
    final String hierarchyName = levelInfo.getHierarchyInfo().getName();
    final String dimensionName = levelInfo.getHierarchyInfo().getDimensionInfo().getName();
    // This path is used only in error messages, for example "Dim/Hier/Level".
    return dimensionName + '/' + hierarchyName + '/' + levelName;
  }
}
