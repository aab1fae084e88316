package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

/**
 * Description of an {@link AggregatesCache}.
 *
 */
public interface IAggregatesCacheDescription
    extends IDescription, IClone<IAggregatesCacheDescription> {

  /**
   * @return the maximum allowed number of bytes that can be used in total by the {@link
   *     AggregatesCache}.
   */
  int getSize();

  /**
   * Sets the maximum allowed number of bytes that can be used in total by the {@link
   * AggregatesCache}.
   *
   * @param size number of bytes
   */
  void setSize(int size);

  /**
   * @return <code>true</code> if the measures to put in the cache are to be selected as the ones
   *     included in the list (see {@link #setSelectedMeasures}), <code>false</code> if they are to
   *     be the ones excluded from the list (if the list is empty, all measures will be
   *     concerned).
   */
  boolean isIncludeMode();

  /**
   * Sets the measures to put in the cache are to be selected as the ones included in the list (see
   * {@link #setSelectedMeasures}), <code>false</code> if they are to be the ones excluded from the
   * list (if the list is empty, all measures will be concerned).
   *
   * @param includeMode defines the selection mode.
   */
  void setIncludeMode(boolean includeMode);

  /**
   * @return the list of concerned measures.
   */
  String[] getSelectedMeasures();

  /**
   * Defines the measures concerned by the {@link AggregatesCache}.
   *
   * @param selectedMeasures identifiers of the chosen measures
   */
  void setSelectedMeasures(String[] selectedMeasures);

  /**
   * @return the content of the branch that are to be expanded in the cache. If empty, all branches
   *     will be included.
   */
  String[] getBranches();

  /**
   * Defines which branch to expand in the cache.
   *
   * @param defaultBranches identifiers of the concerned branches
   */
  void setBranches(String... defaultBranches);
}
