package com.ixdaro.activepivot.core.impl.private_.query.drillthrough;

import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughSession;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;

import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * An {@link DrillthroughSession} which links the output behavior concerns with implementation ones.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
public final class DrillthroughSession implements IDrillthroughSession {

  /** Pivot version used to handle this session. */
  IActivePivotVersion pivotVersion;

  /** Schema selection session. */
  @Getter(value = AccessLevel.PUBLIC)
  IPivotSelectionSession schemaSelectionSession;

  /**
   * Never null: the constructor substitutes an empty Properties when none is given, so callers can
   * read it without a null check.
   */
  @Getter
  Properties properties;


  /**
   * Constructor.
   *
   * @param _pivotVersion          the version of the pivot to apply the query on
   * @param _schemaSelectionSession    the schema selection session (already opened)
   * @param _properties        The properties describing the behavior of the drillthrough
   */
  public DrillthroughSession(
      IActivePivotVersion _pivotVersion,
      IPivotSelectionSession _schemaSelectionSession,
      Properties _properties) {
    this.pivotVersion = _pivotVersion;
    this.schemaSelectionSession = _schemaSelectionSession;
    // A null argument becomes an empty Properties so that lookups on this session never need a
    // null guard.
    this.properties = _properties != null ? _properties : new Properties();
  }

  @Override
  public IActivePivotVersion getActivePivotVersion() {
    return pivotVersion;
  }

  /**
   * Delegates to the schema selection session, so the result reflects whatever selection that
   * session was opened with.
   */
  public ISelection getCubeSelection() {
    return getSchemaSelectionSession().getCubeSelection();
  }

  public ICondition getCubeSelectionCondition() {
    return getSchemaSelectionSession().getCondition();
  }
}
