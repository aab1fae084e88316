/*
 * Base class for a named continuous query over a multi-version pivot that runs as an agent,
 * wrapping a one-shot query with a listener list and a saved user context. At construction it
 * takes a context snapshot; setUpUserContexts and clearUserContexts apply that snapshot around
 * work and then restore the previous context, so they must be called in that order. The agent
 * lifecycle hooks call the subclass's register on start and resume and unregister on pause and
 * stop, and stop also deregisters every listener. Equality and hashing use only the pivot id and
 * the name.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IActivePivotContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;
import com.ixdaro.tech.core.internal.agent.AAtomicAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AActivePivotContinuousQuery<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
    extends AAtomicAgent implements IActivePivotContinuousQuery<ResultT, UpdateT> {

  /** This continuous query name */
  protected final String name;

  /** The underlying query */
  protected final IQuery<ResultT> query;

  /** The updated pivot */
  protected final IInternalMultiVersionActivePivot pivot;

  /** The result listeners */
  protected final List<IContinuousQueryListener<ResultT, UpdateT>> listeners =
      new CopyOnWriteArrayList<>();

  /** The boolean indicating if the runnable for update will be executed or not */
  protected boolean pushEnabled;

  /**
   * Captured once in the constructor by snapshotContext and never replaced, so every
   * setUpUserContexts applies the same creation-time context.
   */
  protected final IContextSnapshot contextsSnapshot;

  /**
   * Holds the context that setUpUserContexts replaced, and clearUserContexts restores it; it stays
   * null until setUpUserContexts has run once.
   */
  protected IContextSnapshot contextBeforeSnapshot;

  /**
   * @param pivot The pivot on which to apply the continuous query
   */
  protected AActivePivotContinuousQuery(String name,
      IQuery<ResultT> query,
      IInternalMultiVersionActivePivot pivot) {
    super();
    this.name = name;
    this.query = query;
    this.pivot = pivot;
    // snapshotContext is overridable and is called here from the constructor, so an override runs
    // before any subclass field initializers and must not depend on them.
    this.contextsSnapshot = snapshotContext(pivot, query);
  }

  /**
   * Snapshots the context when the continuous query is created. By default, it snapshots the user
   * context at creation time, but subclasses can override this method to handle other contexts.
   *
   * @param pivot the query context
   * @param query the query
   * @return the context snapshot
   */
  protected IContextSnapshot snapshotContext(IMultiVersionActivePivot pivot,
      IQuery<ResultT> query) {
    return ContextUtils.snapshotUserContext(pivot.getContext());
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public List<? extends IContinuousQueryListener<ResultT, UpdateT>> getListeners() {
    return listeners;
  }

  @Override
  public IQuery<ResultT> getQuery() {
    return query;
  }

  @Override
  public void addListener(IContinuousQueryListener<ResultT, UpdateT> listener) {
    // The list accepts duplicates, so adding the same listener twice stores it twice and it is
    // notified of registration twice.
    listeners.add(listener);
    listener.registration(this);
  }

  @Override
  public List<? extends IContinuousQueryListener<ResultT, UpdateT>> removeAllListeners() {
    // The copy is taken before the callbacks run, so a deregistration callback that changes the
    // list cannot affect which listeners are visited or returned.
    List<IContinuousQueryListener<ResultT, UpdateT>> copyListeners =
        new ArrayList<>(this.listeners);
    for (IContinuousQueryListener<ResultT, UpdateT> listener : copyListeners) {
      listener.deregistration(this);
    }
    listeners.clear();
    return copyListeners;
  }

  @Override
  public void removeListener(IContinuousQueryListener<ResultT, UpdateT> listener) {
    // Only the first matching entry is removed, and deregistration fires only if something was
    // actually removed.
    if (listeners.remove(listener)) {
      listener.deregistration(this);
    }
  }

  @Override
  public abstract ResultT currentView() throws QueryException;

  @Override
  protected void doPause(IAgent.State previousState) throws AgentException {
    super.doPause(previousState);
    this.unregister();
  }

  @Override
  protected void doResume(IAgent.State previousState) throws AgentException {
    super.doResume(previousState);
    this.register();
  }

  @Override
  protected void doStart(IAgent.State previousState) throws AgentException {
    super.doStart(previousState);
    this.register();
  }

  @Override
  protected void doStop(IAgent.State previousState) throws AgentException {
    super.doStop(previousState);
    this.unregister();
    // Deregisters and drops every remaining listener, so a stopped query keeps no listeners.
    this.removeAllListeners();
  }

  @Override
  public List<? extends IContinuousQueryListener<ResultT, UpdateT>> stopWithoutDeregistration()
      throws AgentException {
    List<IContinuousQueryListener<ResultT, UpdateT>> copyListeners =
        new ArrayList<>(this.listeners);
    // The list is emptied before stop, so when the stop reaches doStop the call to
    // removeAllListeners finds nothing and no deregistration callback fires; the caller gets the
    // listeners back still registered.
    this.listeners.clear();
    this.stop();
    return copyListeners;
  }

  protected abstract void register();

  protected abstract void unregister();

  @Override
  public String getPivotId() {
    return pivot.getId();
  }

  @Override
  public boolean isPushEnabled() {
    return pushEnabled;
  }

  @Override
  protected void doInit(Properties properties) throws AgentException {
    super.doInit(properties);
    // Push stays on unless the property is present: Boolean.parseBoolean gives true only for
    // "true" in any case, so "TRUE" enables push while "yes" or "1" disables it.
    this.pushEnabled = true;
    if (properties != null) {
      if (properties.containsKey("isPushEnabled")) {
        try {
          this.pushEnabled = Boolean.parseBoolean(
              properties.getProperty("isPushEnabled"));
        } catch (Exception e) {
          this.pushEnabled = true;
        }
      }
    }
  }

  @Override
  public void setUpUserContexts() {
    // apply returns the context in force before the snapshot was applied, which is kept so
    // clearUserContexts can put it back.
    contextBeforeSnapshot = pivot.getContext().apply(contextsSnapshot);
  }

  @Override
  public void clearUserContexts() {
    pivot.getContext().restore(contextBeforeSnapshot);
  }

  @Override
  public IContextSnapshot getContextSnapshot() {
    return contextsSnapshot;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same two fields as equals, so equal queries hash alike; a null pivot id or name
    // contributes 0.
    result = prime * result + (getPivotId() == null ? 0 : getPivotId().hashCode());
    result = prime * result + (this.name == null ? 0 : name.hashCode());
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
    // Exact class comparison means two different subclasses with the same pivot id and name are
    // never equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AActivePivotContinuousQuery<?, ?> other = (AActivePivotContinuousQuery<?, ?>) obj;
    if (getPivotId() == null) {
      if (other.getPivotId() != null) {
        return false;
      }
    } else if (!getPivotId().equals(other.getPivotId())) {
      return false;
    }
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // getType comes from the concrete query type, so the text shows which kind of query this is.
    return "AActivePivotContinuousQuery [name=" + name + ", type=" + getType() + ", query=" + query
        + "]";
  }
}
