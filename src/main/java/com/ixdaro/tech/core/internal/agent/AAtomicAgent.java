package com.ixdaro.tech.core.internal.agent;

import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.util.Properties;

/**
 * Lifecycle: NONE or PAUSED to INIT (init), INIT to STARTED (start), STARTED to PAUSED (pause),
 * PAUSED to STARTED (resume), and INIT, STARTED or PAUSED to STOPPED (stop).
 */
public abstract class AAtomicAgent implements IAgent {

	/**
	 * One AgentState per agent. Every transition goes through it via transitionState.
	 */
	protected final AgentState state = new AgentState();
	protected Properties properties;

	@Override
	public State getStatus() {
		return this.state.getState();
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public void init(Properties properties) throws AgentException {
		// Target state first, then the accepted source states. init is also accepted from PAUSED,
		// so a paused agent can be re-initialised.
		transitionState((from, to) -> doInit(properties), State.INIT, State.NONE, State.PAUSED);
		// The after hooks run only once transitionState returns normally. A rejected transition or
		// a failing do method throws first and skips them.
		afterInit();
	}

	protected void afterInit() {
		// Do nothing
	}

	@Override
	public void pause() throws AgentException {
		transitionState((from, to) -> doPause(from), State.PAUSED, State.STARTED);
		afterPause();
	}

	protected void afterPause() {
		// Do nothing
	}

	@Override
	public void resume() throws AgentException {
		transitionState((from, to) -> doResume(from), State.STARTED, State.PAUSED);
		afterResume();
	}

	protected void afterResume() {
		// Do nothing
	}

	@Override
	public void start() throws AgentException {
		transitionState((from, to) -> doStart(from), State.STARTED, State.INIT);
		afterStart();
	}

	protected void afterStart() {
		// Do nothing
	}

	@Override
	public void stop() throws AgentException {
		transitionState((from, to) -> doStop(from), State.STOPPED, State.INIT, State.STARTED, State.PAUSED);
		afterStop();
	}

	protected void afterStop() {
		// Do nothing
	}

	/**
	 * Initializes the agent.
	 * <br>
	 * This method only do boilerplate.
	 * To ask for specific concrete initialization, override it, call `super.doInit()` and apply the corresponding logic.
	 *
	 * @param properties
	 *             properties to initialize the agent. The nature of these properties is left at the subclass discretion.
	 * @throws AgentException
	 */
	protected void doInit(final Properties properties) throws AgentException {
		// Overrides must call super, otherwise getProperties keeps returning null or the previous
		// properties.
		this.properties = properties;
	}

	/**
	 * Pauses the agent.
	 * <br>
	 * This method only do boilerplate.
	 * To ask for specific concrete pause, override it, call `super.doPause()` and apply the corresponding logic.
	 *
	 * @param previousState
	 *             The previous state of the agent before the pause, STARTED.
	 * @throws AgentException
	 */
	protected void doPause(final State previousState) throws AgentException {
		// Do nothing
	}

	/**
	 * Resumes the agent.
	 * <br>
	 * This method only do boilerplate.
	 * To ask for specific concrete resume, override it, call `super.doResume()` and apply the corresponding logic.
	 *
	 * @param previousState
	 *             The previous state of the agent before the resume, PAUSED.
	 * @throws AgentException
	 */
	protected void doResume(final State previousState) throws AgentException {
		// Do nothing
	}

	/**
	 * Starts the agent.
	 * <br>
	 * This method only do boilerplate.
	 * To ask for specific concrete start, override it, call `super.doStart()` and apply the corresponding logic.
	 *
	 * @param previousState
	 *             The previous state of the agent before the start, INIT.
	 * @throws AgentException
	 */
	protected void doStart(final State previousState) throws AgentException {
		// Do nothing
	}

	/**
	 * Stops the agent.
	 * <br>
	 * This method only do boilerplate.
	 * To ask for specific concrete stop, override it, call `super.doStop()` and apply the corresponding logic.
	 *
	 * @param previousState
	 *             The previous state of the agent before the stop, can be either INIT, STARTED or PAUSED.
	 * @throws AgentException
	 */
	protected void doStop(final State previousState) throws AgentException {
		// Do nothing
	}

	/**
	 * Subclasses can add their own transitions: the callback gets the from and to states, and the
	 * target must be reached from one of the expected states.
	 */
	protected void transitionState(final ITransition onTransition, final State state, final State... expected)
			throws AgentException {
		this.state.transitionState(onTransition, state, expected);
	}
}
