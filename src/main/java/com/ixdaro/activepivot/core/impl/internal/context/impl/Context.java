/*
 * Holds context values in two layers: a map shared by all threads and a per-thread map whose
 * entries take precedence on reads. A per-thread restriction flag is turned on by
 * restrictToLocalAccess or set by setAll. While it is on, setShared, getShared, getAll and get's
 * fallback to shared values throw UserContextRestrictionException, but thread-local reads still
 * work. Writes through set and setAll go to ContextUtils.addToContext with both maps.
 * ContextSnapshot reads both maps directly, and clear resets only the calling thread's state.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.internal.context.UserContextRestrictionException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A simple {@link IContext} implementation storing data in Maps. */
public class Context implements IContext {

  /** The shared contexts. */
  protected final Map<Class<? extends IContextValue>, IContextValue> sharedContexts =
      new ConcurrentHashMap<>();

  /** The user thread local map, that can take precedence. */
  protected final ThreadLocal<Map<Class<? extends IContextValue>, IContextValue>> localContexts =
      ThreadLocal.withInitial(HashMap::new);

  /** Whether to restrict contexts to local access. */
  protected final ThreadLocal<Boolean> restrictedToLocal = ThreadLocal.withInitial(() -> false);

  @Override
  public <T extends IContextValue> void setShared(Class<? extends T> contextType, T contextInstance) {
    checkGlobalAccessRight(contextType);

    this.sharedContexts.put(contextType, contextInstance);
  }

  @Override
  public <T extends IContextValue> T getShared(Class<T> contextType) {
    checkGlobalAccessRight(contextType);
    return (T) this.sharedContexts.get(contextType);
  }

  @Override
  public <T extends IContextValue> T get(Class<T> contextType) {
    Map<Class<? extends IContextValue>, IContextValue> threadContexts = this.localContexts.get();

    // containsKey rather than a null test: a local entry mapped to null hides the shared value, so
    // get returns null without reading the shared map or checking the restriction.
    if (threadContexts != null && threadContexts.containsKey(contextType)) {
      return (T) threadContexts.get(contextType);
    } else {
      // Check that current user is allowed to retrieve a value that is not local.
      checkGlobalAccessRight(contextType);
      // Get the context value from the shared context
      return (T) this.sharedContexts.get(contextType);
    }
  }

  @Override
  public IContextSnapshot getAll() {
    checkGlobalAccessRight();
    // true makes the snapshot copy shared values first and then this thread's values over them, so
    // local entries win.
    return new ContextSnapshot(this, true);
  }

  @Override
  public IContextSnapshot getAllUser() {
    // Holds only this thread's local values plus the current flag; no access check is needed
    // because nothing shared is read.
    return new ContextSnapshot(this, false);
  }

  @Override
  public <T extends IContextValue> void set(Class<? extends T> contextType, T contextInstance) {
    final Map<Class<? extends IContextValue>, IContextValue> threadContexts = localContexts.get();
    // How the value is split between the thread map and the shared map is decided by
    // ContextUtils.addToContext.
    ContextUtils.addToContext(contextType, contextInstance, threadContexts, sharedContexts);
  }

  @Override
  public void setAll(IContextSnapshot snapshot) {
    final Map<Class<? extends IContextValue>, IContextValue> currentSharedContexts =
        this.sharedContexts;
    final Map<Class<? extends IContextValue>, IContextValue> threadContexts = localContexts.get();

    for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry :
        snapshot.getContextValues().entrySet()) {

      // Every snapshot entry, null values included, takes the same path as set.
      ContextUtils.addToContext(entry.getKey(), entry.getValue(), threadContexts, currentSharedContexts);
    }
    // The flag is overwritten either way, so an unrestricted snapshot also lifts a restriction on
    // this thread.
    restrictedToLocal.set(snapshot.isRestrictedToLocalAccess());
  }

  @Override
  public void clear() {
    // remove rather than set, so the next access on this thread gets a fresh empty map and false
    // from the initializers; shared values are kept.
    localContexts.remove();
    restrictedToLocal.remove();
  }

  @Override
  public void restrictToLocalAccess() {
    // Only the calling thread is affected; setAll with an unrestricted snapshot, or clear, turns
    // it off again.
    this.restrictedToLocal.set(true);
  }

  @Override
  public boolean isRestrictedToLocalAccess() {
    return this.restrictedToLocal.get();
  }

  protected void checkGlobalAccessRight() {
    if (restrictedToLocal.get()) {
      throw new UserContextRestrictionException();
    }
  }

  /**
   * Same check as the overload above, but the exception names the requested context type.
   */
  protected void checkGlobalAccessRight(Class<? extends IContextValue> contextType) {
    if (restrictedToLocal.get()) {
      throw new UserContextRestrictionException(contextType);
    }
  }
}
