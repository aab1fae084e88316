package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;

/**
 * Class that contains parameters to be applied to an {@link IMeasureMemberDescription}.
 *
 */
public final class BaseMeasureBuilder {

  /** Name. */
  protected final String name;

  /** Visibility. */
  protected final boolean visible;

  /** Folder. */
  protected final String folder;

  /** Measure groups. */
  protected final String measureGroups;

  /** Formatter. */
  protected final String formatter;

  /**
   * Constructor setting the default values to custom pivot measure's fields.
   *
   * @param name The measure name.
   */
  public BaseMeasureBuilder(final String name) {
    // Visibility defaults to true, and the other values come from the shared cube description
    // defaults.
    this(
        name,
        true,
        SimpleCubeDescriptionBuilder.DEFAULT_FOLDER,
        SimpleCubeDescriptionBuilder.DEFAULT_MEASURE_GROUPS,
        SimpleCubeDescriptionBuilder.DEFAULT_PP_FORMATTER);
  }

  /**
   * Constructor.
   *
   * @param name the measure name
   * @param visible the measure visibility
   * @param folder the name of the folder to put the measure in
   * @param measureGroups the measure groups
   * @param formatter the measure formatter
   */
  public BaseMeasureBuilder(
      String name,
      boolean visible,
      String folder,
      String measureGroups,
      String formatter) {
    super();
    this.visible = visible;
    this.folder = folder;
    this.measureGroups = measureGroups;
    this.formatter = formatter;
    this.name = name;
  }

  /**
   * Apply this configuration to a given measure description.
   *
   * @param target the placeholder to configure.
   */
  public void applyParametersToMeasureDescription(IMeasureMemberDescription target) {
    // Every field is written, including default values, so earlier settings on the target are
    // overwritten.
    target.setName(this.name);
    target.setFolder(this.folder);
    target.setFormatter(this.formatter);
    target.setGroup(this.measureGroups);
    target.setVisible(this.visible);
  }

  /**
   * Sets the measure visibility
   *
   * @param visibility <code>true</code> if the measure is visible, <code>false</code> otherwise
   * @return a new builder with the given visibility
   */
  public BaseMeasureBuilder withVisibility(boolean visibility) {
    // The builder is immutable: each with method returns a new instance and leaves this one
    // unchanged.
    return new BaseMeasureBuilder(
        this.name,
        visibility,
        this.folder,
        this.measureGroups,
        this.formatter);
  }

  /**
   * Set the name of the folder in which this measure will be grouped
   *
   * @param folder name of the folder
   * @return a new builder with the given folder
   */
  public BaseMeasureBuilder withFolder(String folder) {
    return new BaseMeasureBuilder(
        this.name,
        this.visible,
        folder,
        this.measureGroups,
        this.formatter);
  }

  /**
   * Set the measure groups of the measure.
   *
   * @param groups measure groups
   * @return a new builder with the given measure groups
   * @throws IllegalArgumentException if the groups cannot be joined
   */
  public BaseMeasureBuilder withMeasureGroups(String... groups) throws IllegalArgumentException {
    // The groups are joined into a single string at once, so a failure to join is raised here and
    // not when the parameters are applied.
    return new BaseMeasureBuilder(
        this.name,
        this.visible,
        this.folder,
        SimpleCubeDescriptionBuilder.joinMeasureGroups(groups),
        this.formatter);
  }

  /**
   * Sets the measure formatter
   *
   * @param formatter the formatter
   * @return a new builder with the given formatter
   */
  public BaseMeasureBuilder withFormatter(String formatter) {
    return new BaseMeasureBuilder(
        this.name,
        this.visible,
        this.folder,
        this.measureGroups,
        formatter);
  }

  /**
   * Sets the measure name.
   *
   * @param name the name
   * @return a new builder with the given name
   */
  public BaseMeasureBuilder withName(String name) {
    return new BaseMeasureBuilder(
        name,
        this.visible,
        this.folder,
        this.measureGroups,
        this.formatter);
  }
}
