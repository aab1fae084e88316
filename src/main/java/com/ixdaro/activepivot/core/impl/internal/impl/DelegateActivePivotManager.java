/*
 * Presents a replaceable manager behind the manager interfaces, forwarding calls to the current
 * delegate. The delegate can be set through the Lombok setter, rebuilt empty by clear(), or
 * dropped by stop(). Most forwarding methods are synchronized on the wrapper, so they do not
 * interleave with clear() or stop() swapping the delegate; the two listener methods and
 * createRebuilder are not synchronized. After stop() the delegate is null: getStatus reports NONE
 * and isRunning returns false, while the other forwarding methods expect a delegate to be present.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.contribution.impl.ActivePivotFeedingPolicies;
import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces;
import com.ixdaro.activepivot.core.intf.internal.structure.action.listener.IStructuralTransactionListener;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Wrapper {@link IActivePivotManager} that delegates to an underlying manager instance that can be cleared and restarted.
 */
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DelegateActivePivotManager implements IActivePivotManager, IInternalActivePivotManager {

	/**
	 * Null after empty() or stop(); the Lombok setter can replace it directly.
	 */
	private IInternalActivePivotManager delegate;

	public static DelegateActivePivotManager empty() {
		return new DelegateActivePivotManager();
	}

	/**
	 * The given manager must also implement IInternalActivePivotManager, otherwise the cast throws
	 * ClassCastException.
	 */
	public static DelegateActivePivotManager wrap(final IActivePivotManager manager) {
		final DelegateActivePivotManager delegate = new DelegateActivePivotManager();
		delegate.setDelegate((IInternalActivePivotManager) manager);
		return delegate;
	}

	/**
	 * Initialises the delegate with null properties and then starts it. A delegate already in
	 * STARTED state is rejected with IllegalStateException instead of being restarted.
	 */
	public synchronized void startDelegate() throws AgentException {
		if (!this.delegate.getStatus().equals(IAgent.State.STARTED)) {
			this.delegate.init(null);
			this.delegate.start();
		} else {
			throw new IllegalStateException("Cannot start underlying " + this.delegate + ". Current status is " + this.delegate.getStatus());
		}
	}

	/**
	 * Stops the current delegate and replaces it with a fresh manager of the same name, built from
	 * a default creation context and the default feeding policy. The new manager is then started,
	 * so the wrapper keeps its identity while the content is discarded. Does nothing when no
	 * delegate is set.
	 */
	public synchronized void clear() throws AgentException {
		if (this.delegate != null) {
			this.delegate.stop();
			this.delegate = new ActivePivotManager(
					this.delegate.getName(),
					CreationContext.builder().build(),
					ActivePivotFeedingPolicies.defaultPolicy());

			startDelegate();
		}
	}

	/**
	 * True whenever a delegate is set, regardless of that delegate's own status.
	 */
	public boolean isRunning() {
		return this.delegate != null;
	}

	@Override
	public synchronized void init(Properties props) throws AgentException {
		this.delegate.init(props);
	}

	@Override
	public synchronized void start() throws AgentException {
		this.delegate.start();
	}

	@Override
	public synchronized void pause() throws AgentException {
		this.delegate.pause();
	}

	@Override
	public synchronized void resume() throws AgentException {
		this.delegate.resume();
	}

	@Override
	public synchronized void stop() throws AgentException {
		// Skipped when there is no delegate or its state is NONE; otherwise the delegate is
		// stopped and released.
		if (this.delegate != null && this.delegate.getStatus() != IAgent.State.NONE) {
			this.delegate.stop();
			this.delegate = null;
		}
	}

	@Override
	public synchronized Properties getProperties() {
		return this.delegate.getProperties();
	}

	@Override
	public synchronized IAgent.State getStatus() {
		if (this.delegate != null) {
			return this.delegate.getStatus();
		}
		return IAgent.State.NONE;
	}

	@Override
	public synchronized String getType() {
		return this.delegate.getType();
	}

	@Override
	public synchronized String getName() {
		return this.delegate.getName();
	}

	@Override
	public synchronized String getActivePivotVersion() {
		return this.delegate.getActivePivotVersion();
	}

	@Override
	public synchronized Map<String, ? extends IInternalActivePivotSchema> getSchemas() {
		return this.delegate.getSchemas();
	}

	@Override
	public synchronized Map<String, ICatalog> getCatalogs() {
		return this.delegate.getCatalogs();
	}

	@Override
	public synchronized Map<String, IMultiVersionActivePivot> getActivePivots() {
		return this.delegate.getActivePivots();
	}

	@Override
	public synchronized IInternalMultiVersionActivePivot getActivePivot(String id) {
		return this.delegate.getActivePivot(id);
	}

	@Override
	public synchronized IActivePivotManagerDescription getDescription() {
		return this.delegate.getDescription();
	}

	@Override
	public void registerStructuralTransactionListener(final IStructuralTransactionListener listener) {
		this.delegate.registerStructuralTransactionListener(listener);
	}

	@Override
	public void unregisterStructuralTransactionListener(final IStructuralTransactionListener listener) {
		this.delegate.unregisterStructuralTransactionListener(listener);
	}

	@Override
	public synchronized IStructuralTransaction startStructureUpdate() {
		// The transaction is built around this wrapper rather than around the current delegate.
		return new StructuralDelegateManagerTransaction(this);
	}

	@Override
	public synchronized void updateStructure(final Consumer<IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater> topologyChange) {
		// Runs the interface's default implementation with this wrapper as the receiver, while
		// holding the wrapper's lock.
		IInternalActivePivotManager.super.updateStructure(topologyChange);
	}

	@Override
	public ActivePivotManagerRebuilder createRebuilder() {
		return this.delegate.createRebuilder();
	}
}
