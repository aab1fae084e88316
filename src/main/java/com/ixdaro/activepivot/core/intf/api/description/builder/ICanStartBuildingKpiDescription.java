package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiGoalDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiStatusDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiTrendDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiValueDescription;

/**
 * Permission to build a {@linkplain IKpiDescription kpi}.
 *
 * @param <ParentBuilderT> The type of the parent entity
 */
public interface ICanStartBuildingKpiDescription<ParentBuilderT> {

  /**
   * Access the part of the application where KPIs can be configured.
   *
   * @return Interface to build the kpi
   */
  IKpiDescriptionBuilder<ParentBuilderT> withKpi();

  /**
   * Permissions to choose a name for the KPI.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface IKpiDescriptionBuilder<ParentBuilderT> {

    /**
     * Set the name of the KPI.
     *
     * @param name Name of the KPI
     * @return Builder to gather the other fields of the KPI description
     */
    IBuilderWithName<ParentBuilderT> withName(String name);

  }

  /**
   * Permissions to choose the expression for the KPI.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface IBuilderWithName<ParentBuilderT> {

    /**
     * Set the expression of the KPI.
     *
     * @param value Expression of the KPI
     * @return Builder at the point where all required fields to build the KPI have been set
     */
    ICanBuild<ParentBuilderT> withValue(IKpiValueDescription value);

  }

  /**
   * Permissions to finish building the KPI.
   *
   * @param <ParentBuilderT> The type of the parent entity
   */
  interface ICanBuild<ParentBuilderT>
      extends ICanHaveMeasureGroup<ICanBuild<ParentBuilderT>>, ICanHaveCaption<ICanBuild<ParentBuilderT>> {

    /**
     * Go back to the parent builder.
     *
     * @return the parent builder
     */
    ParentBuilderT end();

    /**
     * End building the KPI.
     *
     * @return The KPI
     */
    IKpiDescription build();

    /**
     * Set the KPI folder.
     *
     * @param folder Folder to put the KPI in
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withParent(final String folder);

    /**
     * Set the KPI description.
     *
     * @param description Description of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withDescription(String description);

    /**
     * Set the display folder of the KPI.
     *
     * @param displayFolder Display folder of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withDisplayFolder(String displayFolder);

    /**
     * Set the KPI goal description.
     *
     * @param goal Goal description of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withGoal(IKpiGoalDescription goal);

    /**
     * Set the KPI status description.
     *
     * @param status Status description of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withStatus(IKpiStatusDescription status);

    /**
     * Set the kpi trend description.
     *
     * @param trend Trend description of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withTrend(IKpiTrendDescription trend);

    /**
     * Set the KPI weight.
     *
     * @param weight Weight expression of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withWeight(String weight);

    /**
     * Set the value of the KPI parameter.
     *
     * @param during Parameter's value expression of the KPI
     * @return KPI builder
     */
    ICanBuild<ParentBuilderT> withDuring(String during);
  }
}
