package com.ixdaro.tech.core.internal.agent;

import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.util.Properties;

/**
 * Base agent whose state transitions are performed atomically through an {@link AgentState}.
 */
public abstract class AAtomicAgent implements IAgent {

  /** State holder */
  protected final AgentState state = new AgentState();
  
  /** Agent properties */
  protected Properties properties;

  @Override
  public State getStatus() {
    return state.getState();
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public void init(Properties properties) throws AgentException {
    // Init is accepted from NONE and also from PAUSED, so a paused agent can be re-initialised. If
    // doInit throws, the state reverts and afterInit is not called.
    transitionState((from, to) -> doInit(properties), State.INIT, State.NONE, State.PAUSED);
    // After-hooks run once the new state is already published and the TRANSIENT lock is released,
    // so another thread may transition in between.
    afterInit();
  }

  /**
   * Called after a successful initialisation.
   */
  protected void afterInit() {
    // Nothing
  }

  @Override
  public void pause() throws AgentException {
    // Pause is accepted only from STARTED.
    transitionState((from, to) -> doPause(from), State.PAUSED, State.STARTED);
    afterPause();
  }

  /**
   * Called after a successful pause.
   */
  protected void afterPause() {
    // nothing
  }

  @Override
  public void resume() throws AgentException {
    // Resume is accepted only from PAUSED and moves back to STARTED.
    transitionState((from, to) -> doResume(from), State.STARTED, State.PAUSED);
    afterResume();
  }

  /**
   * Called after a successful resume.
   */
  protected void afterResume() {
    // nothing
  }

  @Override
  public void start() throws AgentException {
    // Start is accepted only from INIT, so an agent must be initialised first.
    transitionState((from, to) -> doStart(from), State.STARTED, State.INIT);
    afterStart();
  }

  /**
   * Called after a successful start.
   */
  protected void afterStart() {
    // nothing
  }

  @Override
  public void stop() throws AgentException {
    // Stop is refused from NONE and from STOPPED, so a second stop throws AgentException.
    transitionState((from, to) -> doStop(from), State.STOPPED, State.INIT, State.STARTED, State.PAUSED);
    afterStop();
  }

  /**
   * Called after a successful stop.
   */
  protected void afterStop() {
    // nothing
  }

  /**
   * Internal initialisation implementation.
   *
   * @param properties
   *            the agent properties
   * @throws AgentException .
   */
  protected void doInit(Properties properties) throws AgentException {
    // This runs while the state is TRANSIENT, so the properties are stored before any other thread
    // can see the INIT state.
    this.properties = properties;
  }

  /**
   * Internal pause implementation.
   *
   * @param previousState
   *            previous state
   * @throws AgentException .
   */
  protected void doPause(State previousState) throws AgentException {
    // Nothing
  }

  /**
   * Internal resume implementation.
   *
   * @param previousState
   *            previous state
   * @throws AgentException
   *             .
   */
  protected void doResume(State previousState) throws AgentException {
    // Nothing
  }

  /**
   * Internal start implementation.
   *
   * @param previousState
   *            previous state
   * @throws AgentException .
   */
  protected void doStart(State previousState) throws AgentException {
    // Nothing
  }

  /**
   * Internal stop implementation.
   *
   * @param previousState
   *            previous state
   * @throws AgentException .
   */
  protected void doStop(State previousState) throws AgentException {
    // Nothing
  }

  /**
   * Perform a state transition with a given behaviour on transition. Allows the implementation to
   * perform additional operations before switching to the target state.
   *
   * @param onTransition
   *            the action to complete the transition
   * @param state
   *            the target state
   * @param expected
   *            the expected states for the current state
   * @throws AgentException
   *             if current state is not in one of the expectations
   */
  protected void transitionState(final ITransition onTransition, final State state,
      final State... expected) throws AgentException {
    this.state.transitionState(onTransition, state, expected);
  }
}
