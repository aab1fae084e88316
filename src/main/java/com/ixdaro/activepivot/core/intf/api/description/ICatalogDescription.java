package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * This interface describes an {@link ICatalog}.
 *
 */
public interface ICatalogDescription extends IClone<ICatalogDescription>, Serializable, IDescription {

  /**
   * Returns the id of this {@link ICatalog}
   *
   * @return the id used to identify this {@link ICatalog} in the corresponding {@link
   *     IActivePivotManager}
   */
  String getId();

  /**
   * Sets the id of the {@link ICatalog}
   *
   * @param id the id to use to identify this {@link ICatalog} in the corresponding {@link
   *     IActivePivotManager}
   */
  void setId(final String id);

  /**
   * Returns the list of {@link IActivePivotInstance}s id wrapped by this {@link ICatalog}
   *
   * @return the list of {@link IActivePivotInstance}s id wrapped by this {@link ICatalog}
   */
  List<String> getActivePivotIds();

  /**
   * Sets the list of {@link IActivePivotInstance}s id wrapped by this {@link ICatalog}
   *
   * @param activePivotIds the list of {@link IActivePivotInstance}s id wrapped by this {@link
   *     ICatalog}
   */
  void setActivePivotIds(final List<String> activePivotIds);
}
