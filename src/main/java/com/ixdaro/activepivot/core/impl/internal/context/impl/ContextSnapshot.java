package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.internal.context.UserContextRestrictionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IContextSnapshot} implementation.
 *
 * @see IContext
 */
public class ContextSnapshot implements IContextSnapshot {

  /** UID. */
  private static final long serialVersionUID = 1L;

  /** Snapshot of context values. */
  protected Map<Class<? extends IContextValue>, IContextValue> snapshot;

  /** Whether contexts are restricted to local access (i.e. prevented from {@link IContext#getAll()}). */
  protected boolean restrictedToLocal;

  /** Default constructor. */
  public ContextSnapshot() {
    this.snapshot = Collections.emptyMap();
  }

  /**
   * @param context A context.
   * @param getShared If shared context should be retrieved as well or only user local values.
   */
  protected ContextSnapshot(Context context, boolean getShared) {
    this.snapshot = new HashMap<>();
    if (getShared) {
      // Shared values go in first so local values put after them override by class.
      this.snapshot.putAll(context.sharedContexts);
    }

    final Map<Class<? extends IContextValue>, IContextValue> userContext = context.localContexts.get();
    if (userContext != null) {
      this.snapshot.putAll(userContext);
    }

    this.restrictedToLocal = context.isRestrictedToLocalAccess();
  }

  /**
   * Full constructor.
   *
   * @param valuesMap The cloned values.
   * @param restrictedToLocal Whether contexts are restricted to local access.
   */
  public ContextSnapshot(
      Map<Class<? extends IContextValue>, IContextValue> valuesMap, boolean restrictedToLocal) {
    // The given map is kept as is, not copied, so later changes to it show through.
    this.snapshot = valuesMap;
    this.restrictedToLocal = restrictedToLocal;
  }

  /**
   * Constructor.
   *
   * @param valuesMap map of context value instances.
   */
  public ContextSnapshot(Map<Class<? extends IContextValue>, IContextValue> valuesMap) {
    this(valuesMap, false);
  }

  /**
   * Constructor.
   *
   * @param contextValues list of context values instances.
   */
  public ContextSnapshot(List<? extends IContextValue> contextValues) {
    Map<Class<? extends IContextValue>, IContextValue> valueMap = new HashMap<>();
    if (contextValues != null) {
      for (IContextValue contextValue : contextValues) {
        // Keyed by each value's context interface; a later value with the same interface replaces
        // an earlier one.
        valueMap.put(contextValue.getContextInterface(), contextValue);
      }
    }
    this.snapshot = valueMap;
    // Snapshots built from a list are never restricted.
    this.restrictedToLocal = false;
  }

  @Override
  public <T extends IContextValue> T get(Class<T> contextType) {
    IContextValue contextValue = this.snapshot.get(contextType);

    // A key present with a null value means the value was deliberately reset and returns null;
    // only a missing key is refused when restricted.
    if (contextValue == null && restrictedToLocal && !snapshot.containsKey(contextType)) {
      // Check if contextType was managed by this snapshot before (could then be null meaning user
      // wants to reset it)
      throw new UserContextRestrictionException(contextType);
    }

    return (T) contextValue;
  }

  @Override
  public Map<Class<? extends IContextValue>, IContextValue> getContextValues() {
    // A read-only view; changes to the backing map still show through.
    return Collections.unmodifiableMap(this.snapshot);
  }

  @Override
  public boolean isRestrictedToLocalAccess() {
    return this.restrictedToLocal;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Fixed distinct hash constants for true and false, matching Boolean.hashCode.
    result = prime * result + (restrictedToLocal ? 1231 : 1237);
    result = prime * result + ((snapshot == null) ? 0 : snapshot.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ContextSnapshot other = (ContextSnapshot) obj;
    if (restrictedToLocal != other.restrictedToLocal) {
      return false;
    }
    if (snapshot == null) {
      if (other.snapshot != null) {
        return false;
      }
    } else if (!snapshot.equals(other.snapshot)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "[restricted=" + restrictedToLocal + "] " + this.snapshot.toString();
  }

  @Override
  public ContextSnapshot clone() {
    // The map is copied, so the clone is independent, and restrictedToLocal is kept.
    return new ContextSnapshot(new HashMap<>(this.snapshot), this.restrictedToLocal);
  }

  @Override
  public IContextSnapshot intersect(IContextSnapshot toIntersect) {
    return ContextUtils.intersectContextValues(toIntersect, this);
  }

  @Override
  public boolean isEmpty() {
    // Guards against the field being set to null later, since it is mutable and protected.
    if (this.snapshot == null) return true;
    return this.snapshot.isEmpty();
  }
}
