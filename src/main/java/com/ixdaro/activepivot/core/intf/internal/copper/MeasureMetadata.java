package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.util.IClone;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.EnumSet;

/**
 * A set of metadata properties that can be associated to a measure.
 */
public class MeasureMetadata implements IClone<MeasureMetadata> {

  /**
   * Used to check whether a metadata has been set by the user.
   */
  public enum UserSpecific {
    /**
     * Implies {@literal measureName}
     */
    NAME,
    /**
     * Implies {@literal visible}.
     */
    VISIBLE,
    /**
     * Implies {@literal formatter}
     */
    FORMATTER,
    /**
     * Implies {@literal measureGroup}
     */
    GROUP,
    /**
     * Implies {@literal folder}
     */
    FOLDER,
    /**
     * Implies {@literal description}
     */
    DESCRIPTION,
    /**
     * Implies {@literal xmlaAggregator}
     */
    XMLA_AGGREGATOR
  }

  /**
   * Records which properties were set through a setter, as distinct from fields that only hold
   * defaults; clone copies this set instead of sharing it.
   */
  protected EnumSet<UserSpecific> userSpecifiedMetadata = EnumSet.noneOf(UserSpecific.class);

  /**
   * {@code null} until set.
   */
  protected Boolean visible;

  protected String folder;

  protected String formatter;

  /**
   * Default value is {@link Types#TYPE_OBJECT}.
   */
  protected int type = Types.TYPE_OBJECT;

  /**
   * The measure name, {@code null} until set.
   */
  protected String measureName;

  protected String measureGroup;

  protected String description;

  /**
   * Left at zero until setXmlaAggregator is called; isUserSpecified tells whether zero was chosen.
   */
  protected int xmlaAggregator;

  /**
   * Sets the visibility of the described measure.
   *
   * @param visible visibility flag
   */
  public void setVisible(final boolean visible) {
    // Every setter also marks its property as user specified, even when the value given is null.
    this.visible = Boolean.valueOf(visible);
    setUserSpecifiedMetadata(UserSpecific.VISIBLE);
  }

  /**
   *
   * @return the visibility of the measure.
   */
  public Boolean isVisible() {
    return this.visible;
  }

  /**
   * Sets the folder of the described measure in XMLA.
   *
   * @param folder the folder name.
   */
  public void setFolder(final String folder) {
    this.folder = folder;
    setUserSpecifiedMetadata(UserSpecific.FOLDER);
  }

  /**
   * @return the folder of the measure.
   */
  public String getFolder() {
    return this.folder;
  }

  /**
   * Set the formatter of the described measure.
   *
   * @param formatter the formatter name
   */
  public void setFormatter(final String formatter) {
    this.formatter = formatter;
    setUserSpecifiedMetadata(UserSpecific.FORMATTER);
  }

  /**
   *
   * @return the formatter of the measure
   */
  public String getFormatter() {
    return this.formatter;
  }

  /**
   * Sets the measure name. The name must not contain commas.
   *
   * @param name Measure name.
   */
  public void setName(final String name) {

    // Null is accepted so unsetName can clear the name; any name with a comma, for example "a,b",
    // is rejected before any field changes.
    if (name != null && name.contains(",")) {
      throw new BadArgumentException(
          "The measure name \"" + name + "\" should not contain commas.");
    }

    this.measureName = name;
    setUserSpecifiedMetadata(UserSpecific.NAME);
  }

  /**
   *
   * @return the measure name
   */
  public String getName() {
    return this.measureName;
  }

  /**
   * Sets the measure group.
   *
   * @param name Measure group.
   */
  public void setMeasureGroup(final String name) {
    this.measureGroup = name;
    setUserSpecifiedMetadata(UserSpecific.GROUP);
  }

  /**
   *
   * @return the measure group
   */
  public String getMeasureGroup() {
    return this.measureGroup;
  }

  /**
   * Sets the description of the described measure.
   *
   * @param description The description
   */
  public void setDescription(final String description) {
    this.description = description;
    setUserSpecifiedMetadata(UserSpecific.DESCRIPTION);
  }

  /**
   *
   * @return the description of the measure
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Sets the xmla aggregator.
   *
   * @param xmlaAggregator the MDX xmla aggregator
   */
  public void setXmlaAggregator(final int xmlaAggregator) {
    this.xmlaAggregator = xmlaAggregator;
    setUserSpecifiedMetadata(UserSpecific.XMLA_AGGREGATOR);
  }

  /**
   *
   * @return the xmla aggregator
   */
  public int getXmlaAggregator() {
    return this.xmlaAggregator;
  }

  /**
   * Informs that this specific metadata user is specified.
   *
   * @param userSpecifiedMetadata a type of user specification
   */
  public void setUserSpecifiedMetadata(final UserSpecific userSpecifiedMetadata) {
    // Adding an already present flag changes nothing, since this is a set.
    this.userSpecifiedMetadata.add(userSpecifiedMetadata);
  }

  /**
   * Informs that the user specification is removed for a specific metadata.
   *
   * @param userSpecifiedMetadata the a type of user specification to remove
   */
  public void unsetUserSpecifiedMetadata(final UserSpecific userSpecifiedMetadata) {
    this.userSpecifiedMetadata.remove(userSpecifiedMetadata);
  }

  /**
   * @param userSpecifiedMetadata a kind of metadata
   * @return Whether this metadata has been specified by the user
   */
  public boolean isUserSpecified(final UserSpecific userSpecifiedMetadata) {
    return this.userSpecifiedMetadata.contains(userSpecifiedMetadata);
  }

  /**
   * @return Whether this metadata have been specified by the user
   */
  public boolean hasUserSpecification() {
    // True as soon as any single property was set by the user.
    return !this.userSpecifiedMetadata.isEmpty();
  }

  /**
   * Reset the name to {@code null}.
   */
  public void unsetName() {
    // setName(null) flags NAME as user specified, so the flag has to be removed afterwards;
    // reversing these two lines would leave NAME flagged.
    setName(null);
    unsetUserSpecifiedMetadata(UserSpecific.NAME);
  }

  @Override
  public MeasureMetadata clone() {
    try {
      // Object.clone copies the fields shallowly, so the clone would share the EnumSet with this
      // instance.
      MeasureMetadata clone = (MeasureMetadata) super.clone();
      // A fresh set holding the same flags keeps later flag changes on either copy from affecting
      // the other.
      clone.userSpecifiedMetadata = EnumSet.noneOf(UserSpecific.class);
      clone.userSpecifiedMetadata.addAll(this.userSpecifiedMetadata);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Unreachable as long as the class implements Cloneable through IClone; the checked
      // exception is wrapped so clone needs no throws clause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    ToStringBuilder b = new ToStringBuilder(this);
    // Only a name set by the user appears in the output; the other properties are never printed.
    if (isUserSpecified(UserSpecific.NAME)) {
      b.append("measureName", this.measureName);
    }
    return b.toString();
  }
}
