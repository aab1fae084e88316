package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

/**
 * This interface describes an {@link IActivePivotSchema}, i.e. a set of {@link
 * IActivePivotInstanceDescription}s constructed from the same data. {@link IActivePivotInstance}s
 * from the same {@link IActivePivotSchema} share data structures, such as the DatastoreDatabase,
 * NQ's, continuous queries, and data cube factories which makes them consume significantly less
 * memory than {@link IActivePivotInstances} from separate {@link IActivePivotSchema}s.
 *
 * @see IActivePivotInstanceDescription
 */
public interface IActivePivotSchemaDescription extends IDescription, IClone<IActivePivotSchemaDescription> {

  /**
   * Returns the {@link ISelectionDescription} restricting the database to the data that should
   * be included in all the {@link IActivePivotInstance} of this {@link IActivePivotSchema}
   *
   * @return the database selection description
   */
  ISelectionDescription getDatabaseSelection();

  /**
   * Sets a {@link ISelectionDescription} restricting the database to the data that should be
   * included in all the {@link IActivePivotInstance}s of this {@link IActivePivotSchema}
   *
   * @param selection the database selection description
   */
  void setDatabaseSelection(ISelectionDescription selection);

  /**
   * Returns the {@link IActivePivotInstanceDescription}s describing the {@link IActivePivotInstance}
   * of this {@link IActivePivotSchema}
   *
   * @return the ActivePivotInstanceDescriptions
   */
  List<? extends IActivePivotInstanceDescription> getActivePivotInstanceDescriptions();

  /**
   * Sets the {@link IActivePivotInstanceDescription}s of this {@link IActivePivotSchema}.
   *
   * @param ActivePivotInstanceDescriptions the ActivePivot instance descriptions
   */
  void setActivePivotInstanceDescriptions(
      List<? extends IActivePivotInstanceDescription> ActivePivotInstanceDescriptions)
      throws DescriptionException;

  /**
   * Returns the {@link IDistributedActivePivotInstanceDescription}s describing the {@link
   * IDistributedActivePivotInstance}s of this {@link IActivePivotSchema}
   *
   * @return the DistributedActivePivotInstanceDescriptions
   */
  List<? extends IDistributedActivePivotInstanceDescription>
      getDistributedActivePivotInstanceDescriptions();

  /**
   * Sets the {@link IDistributedActivePivotInstanceDescription}s of this {@link IActivePivotSchema}.
   *
   * @param DistributedActivePivotInstanceDescriptions the distributed ActivePivot description
   */
  void setDistributedActivePivotInstanceDescriptions(
      List<? extends IDistributedActivePivotInstanceDescription>
          DistributedActivePivotInstanceDescriptions) throws DescriptionException;
}
