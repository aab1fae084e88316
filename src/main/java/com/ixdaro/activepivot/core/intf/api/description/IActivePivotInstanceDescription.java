package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

/**
 * Binds one identifier, an optional filter, a pivot description and an optional data cluster
 * definition together; each setter returns this instance so a description can be built in one
 * chained expression.
 */
public interface IActivePivotInstanceDescription
    extends IClone<IActivePivotInstanceDescription>, IDescription {

  /**
   * Returns the unique identifier of this {@link ActivePivotInstance}.
   *
   * @return the unique identifier of this {@link ActivePivotInstance}
   */
  String getId();

  /**
   * Sets the unique identifier of this {@link ActivePivotInstance}.
   *
   * @param id the unique identifier of this {@link ActivePivotInstance}
   * @return this instance
   */
  IActivePivotInstanceDescription setId(String id);

  /**
   * Returns the {@link IFilterDescription} used to filter remove the unwanted {@link
   * IHierarchyInfo} and {@link IFieldInfo} from the {@link IActivePivotInstance}.
   *
   * @return the {@link IFilterDescription}
   */
  IFilterDescription getFilterDescription();

  /**
   * Sets the {@link IFilterDescription} used to filter remove the unwanted {@link IHierarchyInfo}
   * and {@link IFieldInfo} from the {@link IActivePivotInstance}.
   *
   * @param filterDescription the filter description
   * @return this instance
   */
  IActivePivotInstanceDescription setFilterDescription(IFilterDescription filterDescription);

  /**
   * Returns the {@link IActivePivotDescription} of this {@link IActivePivotInstanceDescription}.
   *
   * @return the {@link IActivePivotDescription}
   */
  IActivePivotDescription getActivePivotDescription();

  /**
   * Sets the {@link IActivePivotDescription} of this {@link IActivePivotInstanceDescription}.
   *
   * @param activePivotDescription the active pivot description
   * @return this instance
   */
  IActivePivotInstanceDescription setActivePivotDescription(
      IActivePivotDescription activePivotDescription);

  /**
   * Returns the data cluster definition of this {@link IActivePivotInstanceDescription}.
   *
   * @return the data cluster definition or <code>null</code> if this {@link IActivePivotInstance}
   *     is local.
   */
  IDataClusterDefinition getClusterDefinition();

  /**
   * Sets the data cluster definition of this {@link IActivePivotInstanceDescription}.
   *
   * @param clusterDefinition the cluster definition
   * @return this instance
   */
  IActivePivotInstanceDescription setClusterDefinition(IDataClusterDefinition clusterDefinition);
}
