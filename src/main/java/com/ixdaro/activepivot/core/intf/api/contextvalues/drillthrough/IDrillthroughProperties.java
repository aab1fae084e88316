package com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.ordering.IComparator;

import java.util.List;

/**
 * Parameters for the drillthrough query.
 * <p>
 * To use an instance of this interface, set it in a query context.
 */
public interface IDrillthroughProperties extends IContextValue,
    IIntersectable<IDrillthroughProperties> {
  // Default value.
  boolean DEFAULT_IGNORE_QUERIED_MEASURE = false;
  /**
   * By default a drillthrough timeout keeps the current silent behaviour.
   */
  DrillthroughBehavior DEFAULT_BEHAVIOR = DrillthroughBehavior.SILENT;
  /**
   * Unknown columns throw by default; the spelling of this constant name is part of the API.
   */
  DrillthroughBehavior DEFAULT_UNKOWN_COLUMN_BEHAVIOR = DrillthroughBehavior.THROW;

  /**
   * Returns the columns that should be hidden from the output table.
   *
   * @return the list of the hidden columns.
   */
  List<String> getHiddenColumns();

  /**
   * Specifies the ordering of resulting columns.
   * <p>
   * The deciding factor for ordering two columns is what is returned by the
   * <code>enforce(String, String)</code> method.
   * <p>
   * The implementation must ensure that the header of the epoch column is ranked at 0, the
   * comparator should also enforce ordering for the level columns (for instance). Otherwise, the
   * result is not deterministic (default hash of strings). Note also that the columns are ignored
   * in case of concurrent evaluation.
   * <p>
   * For more information regarding columns naming of levels:
   * <ul>
   * <li><em>hierarchy</em> : levels </li>
   * <li><em>dimension</em> : all hierarchies</li>
   * </ul>
   * 
   * @return a comparator that orders the columns.
   */
  IComparator<String> getHeadersComparator();

  /**
   * Returns the calculated columns to display.
   * <p>
   * Each entry in the list returned will be displayed as an extra column, computed from the values
   * of some other columns of the table, common to all rows.
   *
   * @return the list of calculated columns to display.
   */
  List<ICalculatedDrillthroughColumnDescription> getCalculatedColumns();

  /**
   * Returns the description for some groups of calculated columns to display.
   * <p>
   * Each entry in the list returned will be displayed as an extra column, computed from the values
   * of some other columns of the table, common to all rows.
   *
   * @return the group of calculated columns to display.
   */
  List<ICalculatedDrillthroughColumnSetDescription> getCalculatedColumnSets();

  /**
   * Returns the max size of the drillthrough result.
   *
   * @return the <code>Integer</code> representing the maximum number of rows in the drillthrough
   * result or <code>null</code> if no maximum is defined.
   */
  Integer getMaxRows();

  /**
   * Gets the behaviour to apply in case of potential drillthrough query timeout.
   *
   * @return the query behaviour on drillthrough result
   */
  DrillthroughBehavior getBehavior();

  /**
   * Gets the behaviour to apply in case at least one column in the parameters given does not exist.
   *
   * @return the behaviour to apply when encountering an invalid column
   */
  default DrillthroughBehavior getUnknownColumnBehavior() {
    // Implementations that do not override this method reject unknown columns.
    return DEFAULT_UNKOWN_COLUMN_BEHAVIOR;
  }

  /**
   * Determines the behaviour of a drillthrough query regarding the queried measures.
   * <ul>
   * <li><code>true</code> the drillthrough query will return (at least) one column by queried
   * aggregated value. This behaviour is equivalent to a drillthrough query without any restriction
   * on the queried measure.
   * <li><code>false</code> the drillthrough query will return only (at least) the selected measures
   * (non aggregated measures in the <code>SELECT</code>clause of the MDX query is ignored.
   * </ul>
   *
   * @return a boolean that determines the behaviour of the drillthrough query regarding queried
   * measures.
   */
  Boolean getIgnoreQueriedMeasure();

  /**
   * The return type is narrowed so that clones keep the IDrillthroughProperties type.
   */
  @Override
  IDrillthroughProperties clone();

  /**
   * These three values are the behaviour choices used both for query timeouts and for unknown
   * columns.
   */
  enum DrillthroughBehavior {
    /**
     * Keep current behaviour.
     */
    SILENT,
    /**
     * Will warn the user with remarks in execution report.
     */
    WARN,
    /**
     * Will throw an error to the user and cancel query.
     */
    THROW
  }
}
