package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncUtils.IAction;
import com.ixdaro.tech.core.api.query.IQuery;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A IQuery on the {@link ActivePivotSyncUtils ActivePivot synchronized utility API}.
 *
 * @param <ResultT>
 *          The type of the result of the query.
 * @param <ArgumentT>
 *          The type of the argument of the query.
 */
public class ActivePivotSyncActionQuery<ResultT, ArgumentT> implements IQuery<ResultT>, Externalizable {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 60113L;

	/**
	 * The action to execute
	 */
	protected final transient IAction<ResultT, ArgumentT> action;
	/**
	 * the argument of the query
	 */
	protected final transient ArgumentT arg;

	/**
	 * description of the query
	 */
	protected String description;

	/**
	 * Empty constructor i.o.c. for externalization
	 */
	public ActivePivotSyncActionQuery() {
		// Action and argument stay null here, and readExternal restores only the description.
		this(null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param action        The action to execute
	 * @param argument      The argument of the query
	 */
	public ActivePivotSyncActionQuery(IAction<ResultT, ArgumentT> action, ArgumentT argument) {
		this.action = action;
		this.arg = argument;
		// Built once at construction, because the description is the only state that survives
		// serialization.
		this.description = getClass().getSimpleName() + ": action=" + action + ", argument=" + argument;
	}

	/**
	 * Getter in the attributes
	 * @return the action
	 */
	public IAction<ResultT, ArgumentT> getAction() {
		return action;
	}

	/**
	 * Getter in the attributes
	 * @return the arg
	 */
	public ArgumentT getArg() {
		return arg;
	}


	@Override
	public String getType() {
		return ActivePivotSyncUtils.ACTIVE_PIVOT_SYNC_ACTION_QUERY_PLUGIN_KEY;
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Action and argument are transient, so only the description is written.
		out.writeObject(this.description);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.description = (String) in.readObject();
	}

}
