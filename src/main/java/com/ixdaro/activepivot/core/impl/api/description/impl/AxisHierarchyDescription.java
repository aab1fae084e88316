package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An {@link IAxisHierarchyDescription}.
 */
public final class AxisHierarchyDescription extends AHierarchyDescription
    implements IAxisHierarchyDescription {

  private static final long serialVersionUID = 60100L;

  /**
   * Specifies whether this hierarchy is a virtual hierarchy. Virtual hierarchies require
   * {@link AHierarchyDescription#isAllMembersEnabled()} to be {@code true}.
   */
  private boolean virtual = false;

  /**
   * Is this hierarchy factless.
   * <p>
   *   It is a {@link Boolean} rather than a {@code boolean} to know if it has been set or not.
   * </p>
   */
  private Boolean factless = null;

  /**
   * Constructor without a name.
   */
  public AxisHierarchyDescription() {
    this(null);
  }

  /**
   * Constructor, with the All member enabled and no folder.
   *
   * @param name The hierarchy name.
   */
  public AxisHierarchyDescription(String name) {
    // Delegates with no folder and the All member enabled, so a name-only hierarchy can later be
    // marked virtual and still pass validation.
    this(name, null, true);
  }

  /**
   * Constructor
   *
   * @param name The hierarchy name.
   * @param allMembersEnabled If the All member should be enabled in this hierarchy or not
   */
  public AxisHierarchyDescription(String name, boolean allMembersEnabled) {
    this(name, null, allMembersEnabled);
  }

  /**
   * Constructor
   *
   * @param name The hierarchy name.
   * @param folder the folder
   * @param allMembersEnabled If the All member should be enabled in this hierarchy or not
   */
  public AxisHierarchyDescription(String name, String folder, boolean allMembersEnabled) {
    super(name, folder, allMembersEnabled);
  }

  @Override
  public Boolean isFactless() {
    return factless;
  }

  @Override
  public void setFactless(Boolean enabled) {
    this.factless = enabled;
  }

  @Override
  public boolean isVirtual() {
    return virtual;
  }

  @Override
  public void setVirtual(boolean virtual) {
    this.virtual = virtual;
  }

  @Override
  public boolean isAnalysisHierarchyDescription() {
    return false;
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this)
        .append("name", this.name)
        .toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AxisHierarchyDescription that)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    // Two descriptions whose factless is unset (null) are equal to each other, but neither equals
    // one where factless was explicitly set to false.
    return this.virtual == that.virtual
        && Objects.equals(this.factless, that.factless);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, keeping equal descriptions in the same hash bucket.
    return Objects.hash(super.hashCode(), this.virtual, this.factless);
  }

  @Override
  public AxisHierarchyDescription clone() {
    // Relies on the parent clone; no field is deep-copied here, since both fields added by this
    // class are immutable values.
    return (AxisHierarchyDescription) super.clone();
  }

  @Override
  public void validate(Object ... parameters) throws DescriptionException {
    super.validate(parameters);
    if (this.virtual && !isAllMembersEnabled()) {
      throw new DescriptionException("A virtual hierarchy should have AllMembers enabled.");
    }

    if (this.levels == null || this.levels.isEmpty()) {
      throw new DescriptionException("Invalid hierarchy description with name " + this.name
          + ": The levels list must contain at least one valid level.");
    }

    // Level names must be unique within the hierarchy; a second level with the same name,
    // including a second null name, is rejected.
    final Set<String> levelNames = new HashSet<>();
    int idx = 0;
    for (final IAxisLevelDescription axisLevelDescription : this.levels) {
      if (axisLevelDescription == null) {
        throw new DescriptionException("Invalid hierarchy description with name " + this.name
            + ": The level of index #" + idx + " must not be null.");
      }
      // The selection field is checked here because the level's own validate only checks the level
      // name, comparator and member properties.
      if (axisLevelDescription.getSelectionField() == null) {
        throw new DescriptionException("Invalid level description in hierarchy with name " + this.name
            + ": The level " + axisLevelDescription.getLevelName() + " has no selection field defined.");
      }
      if (!levelNames.add(axisLevelDescription.getLevelName())) {
        throw new DescriptionException("Invalid hierarchy description with name " + this.name
            + ": The level name" + axisLevelDescription.getLevelName() + " was used more than once.");
      }
      try {
        // With no parameters the level validates bare; otherwise it gets the first parameter and
        // this hierarchy's name, the two-element form the level uses for its error message.
        if (parameters.length == 0) {
          axisLevelDescription.validate();
        } else {
          // Pass down the first parameter and the name of the hierarchy where this level is defined
          axisLevelDescription.validate(parameters[0], getName());
        }
      } catch (IxdaRoRuntimeException e) {
        throw new DescriptionException("Invalid hierarchy description with name " + this.name
            + ": The level of index #" + idx + " is not valid.", e);
      }
      // Counts only levels that passed, so the index in messages matches the position in the
      // levels list.
      idx++;
    }
  }
}
