package com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.KpiDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiGoalDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiStatusDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiTrendDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiValueDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingKpiDescription;

import java.util.function.Function;

/**
 * The KPI description builder ending with a consumer.
 *
 * @param <ParentT> the type of description from which the KPI description
 * builder has been started
 * @see ICanStartBuildingKpiDescription
 * @see ICanStartBuildingKpiDescription.IKpiDescriptionBuilder
 */
public final class ResultConsumerKpiDescriptionBuilder<ParentT>
    implements ICanStartBuildingKpiDescription.IKpiDescriptionBuilder<ParentT>,
    ICanStartBuildingKpiDescription.IBuilderWithName<ParentT>,
    ICanStartBuildingKpiDescription.ICanBuild<ParentT> {

  /**
   * Consumer of the builder results.
   */
  protected final Function<IKpiDescription, ParentT> resultConsumer;
  /**
   * Name of the KPI.
   */
  protected final String name;
  /**
   * Value of the KPI.
   */
  protected final IKpiValueDescription value;
  /**
   * Parent of the KPI.
   */
  protected final String parent;
  /**
   * Description of the KPI.
   */
  protected final String description;
  /**
   * Display folder of the KPI.
   */
  protected final String displayFolder;
  /**
   * Goal of the KPI.
   */
  protected final IKpiGoalDescription goal;
  /**
   * Status of the KPI.
   */
  protected final IKpiStatusDescription status;
  /**
   * Trend of the KPI.
   */
  protected final IKpiTrendDescription trend;
  /**
   * Weight of the KPI.
   */
  protected final String weight;
  /**
   * Period during which the KPI is measured.
   */
  protected final String during;
  /**
   * Display name of the KPI.
   */
  protected final String caption;
  /**
   * Name of the measure groups on which the KPI value will be displayed.
   */
  protected final String measureGroups;

  /**
   * Constructor.
   *
   * @param resultConsumer consumer of the builder results
   */
  public ResultConsumerKpiDescriptionBuilder(final Function<IKpiDescription, ParentT> resultConsumer) {
    // Every optional field starts null, so toKpiDescription leaves the matching setters uncalled
    // until a with method supplies a value.
    this(resultConsumer, null, null, null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * Constructor.
   *
   * @param resultConsumer consumer of the builder results
   * @param name name of the KPI
   * @param value value of the KPI
   * @param parent parent of the KPI
   * @param description description of the KPI
   * @param displayFolder display folder of the KPI
   * @param goal goal of the KPI
   * @param status status of the KPI
   * @param trend trend of the KPI
   * @param weight weight of the KPI
   * @param during period during which the KPI is measured
   * @param caption display name of the KPI
   */
  public ResultConsumerKpiDescriptionBuilder(
      final Function<IKpiDescription, ParentT> resultConsumer,
      final String name,
      final IKpiValueDescription value,
      final String parent,
      final String description,
      final String displayFolder,
      final IKpiGoalDescription goal,
      final IKpiStatusDescription status,
      final IKpiTrendDescription trend,
      final String weight,
      final String during,
      final String caption,
      final String measureGroups) {
    // The builder is immutable: each with method returns a new instance carrying every field but
    // the one it replaces, so an earlier builder can be reused as a template.
    this.resultConsumer = resultConsumer;
    this.name = name;
    this.value = value;
    this.parent = parent;
    this.description = description;
    this.displayFolder = displayFolder;
    this.goal = goal;
    this.status = status;
    this.trend = trend;
    this.weight = weight;
    this.during = during;
    this.caption = caption;
    // Holds measure groups already joined into one string by
    // SimpleCubeDescriptionBuilder.joinMeasureGroups, not the raw array.
    this.measureGroups = measureGroups;
  }

  /**
   * Creates a KPI description from the fields of the builder.
   *
   * @return the KPI description with the fields of the builder.
   */
  protected IKpiDescription toKpiDescription() {
    // A fresh KpiDescription is made on every call, so calling build and end on the same builder
    // produce two separate objects.
    final KpiDescription kpi = new KpiDescription();
    // Name and value are set even when null; a builder that never received withName or withValue
    // passes null through here.
    kpi.setUniqueName(this.name);
    kpi.setValue(this.value);
    // Optional fields are copied only when non-null, so KpiDescription keeps its own defaults for
    // anything never set.
    if (this.parent != null) {
      kpi.setParent(this.parent);
    }
    if (this.description != null) {
      kpi.setDescription(this.description);
    }
    if (this.displayFolder != null) {
      kpi.setDisplayFolder(this.displayFolder);
    }
    if (this.goal != null) {
      kpi.setGoal(this.goal);
    }
    if (this.status != null) {
      kpi.setStatus(this.status);
    }
    if (this.trend != null) {
      kpi.setTrend(this.trend);
    }
    if (this.weight != null) {
      kpi.setWeight(this.weight);
    }
    if (this.during != null) {
      kpi.setDuring(this.during);
    }
    if (this.caption != null) {
      kpi.setCaption(this.caption);
    }
    if (this.measureGroups != null) {
      kpi.setMeasureGroup(this.measureGroups);
    }
    return kpi;
  }

  @Override
  public IKpiDescription build() {
    // Returns the description without handing it to the result consumer; the parent builder is not
    // informed.
    return toKpiDescription();
  }

  @Override
  public ParentT end() {
    // Hands the built KPI to the consumer and returns its result, which lets a fluent chain
    // continue on the parent builder.
    return this.resultConsumer.apply(toKpiDescription());
  }

  @Override
  public ICanStartBuildingKpiDescription.IBuilderWithName<ParentT> withName(final String kpiName) {
    // Copies all other fields so a name can be set or replaced after other properties without
    // losing them.
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        kpiName,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withValue(
      final IKpiValueDescription value) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withParent(final String parent) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withDescription(
      final String description) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withDisplayFolder(
      final String displayFolder) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withGoal(
      final IKpiGoalDescription goal) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withStatus(
      final IKpiStatusDescription status) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withTrend(
      final IKpiTrendDescription trend) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        trend,
        this.weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withWeight(final String weight) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        weight,
        this.during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withDuring(final String during) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        during,
        this.caption,
        this.measureGroups);
  }

  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withCaption(final String caption) {
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        caption,
        this.measureGroups);
  }

  /**
   * Declares IllegalArgumentException, which can only come from joinMeasureGroups because nothing
   * else here throws.
   */
  @Override
  public ICanStartBuildingKpiDescription.ICanBuild<ParentT> withMeasureGroups(String... groups)
      throws IllegalArgumentException {
    // The groups are joined when this method is called, so the builder keeps only the joined
    // string and no reference to the array.
    return new ResultConsumerKpiDescriptionBuilder<>(
        this.resultConsumer,
        this.name,
        this.value,
        this.parent,
        this.description,
        this.displayFolder,
        this.goal,
        this.status,
        this.trend,
        this.weight,
        this.during,
        this.caption,
        SimpleCubeDescriptionBuilder.joinMeasureGroups(groups));
  }
}
