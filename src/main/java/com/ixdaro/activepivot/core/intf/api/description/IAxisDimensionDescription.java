package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

/**
 * Description of an {@link IDimension}.
 *
 */
public interface IAxisDimensionDescription extends IPropertiesDefinition, IClone<IAxisDimensionDescription> {

    /**
     * Returns the name of the {@link IDimension}.
     *
     * @return The dimension name
     */
    String getName();

    /**
     * Sets the name of the {@link IDimension}.
     *
     * @param dimensionName the name of the {@link IDimension}
     */
    void setName(String dimensionName);

    /**
     * Returns <tt>true</tt> if the {@link IDimension} must be returned in a {@link ICellSet},
     * <tt>false</tt> otherwise.
     *
     * @return <tt>true</tt> if the {@link IDimension} must be returned in a {@link ICellSet},
     *         <tt>false</tt> otherwise
     */
    boolean isVisible();

    /**
     * Sets whether the {@link IDimension} is visible.
     *
     * @param visible Whether the {@link #getName() dimension} is visible
     */
    void setVisible(boolean visible);

    /**
     * Returns the description of the {@link IHierarchy}s.
     *
     * @return the description of the {@link IHierarchy}s
     */
    List<IHierarchyDescription> getHierarchies();

    /**
     * Returns the index of the default {@link IHierarchy} of this {@link IDimension}.<br>
     * Defaults to -1 when undefined.
     *
     * @return the index of the default {@link IHierarchy} of this {@link IDimension}
     */
    int getDefaultHierarchyIndex();

    /**
     * Hierarchies forming this dimension.
     *
     * <p>Hierarchies will be sorted as they appear in the list
     *
     * @param hierarchies the list of {@link IHierarchy hierarchies} to add to this {@link
     * IDimension}
     */
    void setHierarchies(final List<IHierarchyDescription> hierarchies);

    /**
     * Set the measure groups contained in this dimension. Default is all.
     *
     * <p>The syntax can be either:
     *
     * <ul>
     *   <li>A group name like <tt>"GroupA"</tt>
     *   <li>A list of names <tt>"{GroupA,GroupB}"</tt>
     *   <li>An exclude with <code>!</code> like <tt>"!GroupA"</tt>
     *   <li>A list with <code>!</code> like <tt>"!{GroupA,GroupB}"</tt>
     * </ul>
     *
     * @param measureGroups The measure groups (see above)
     */
    void setMeasureGroups(final String measureGroups);

    /**
     * Returns a string describing the measure groups.
     *
     * @return the groups expression
     */
    String getMeasureGroups();

    /**
     * Returns the {@link IDimension.DimensionType dimension type}.
     *
     * @return Type the dimension type
     */
    IDimension.DimensionType getDimensionType();

    /**
     * Set the {@link IDimension.DimensionType dimension type}.
     *
     * @param type the dimension type
     */
    void setDimensionType(IDimension.DimensionType type);

}
