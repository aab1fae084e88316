package com.ixdaro.tech.core.internal.agent;

import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent.ITransition;
import com.ixdaro.tech.core.api.agent.IAgent.State;
import com.ixdaro.tech.core.api.agent.TransientAgentException;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State holder an agent. It provides a thread safe authority for state holding and modifications.
 */
public class AgentState {

  /**
   * Reference holder
   */
  protected final AtomicReference<State> ref;

  /**
   * Default construtor.
   */
  public AgentState() {
    this(State.NONE);
  }

  /**
   * Explicit initialisation.
   *
   * @param state
   *            state to initialise with
   */
  public AgentState(State state) {
    // A null initial state is normalised to NONE, so the reference never holds null.
    this.ref = new AtomicReference<>(state == null ? State.NONE : state);
  }

  /**
   * @return the current state
   */
  public State getState() {
    return ref.get();
  }

  /**
   * Check state of the agent versus given expectation.
   *
   * @param expected
   *            expected state
   * @throws AgentException
   *             if agent's state does not match the expectation
   */
  public void assertState(State expected) throws AgentException {
    State s = getState();
    if (s != expected) throw new AgentException("Invalid agent state: expected {0} but actually is {1}.", expected, s);
  }

  /**
   * Check state of the agent versus given expectation.
   *
   * @param expected1
   *            expected state #1
   * @param expected2
   *            expected state #2
   * @throws AgentException
   *             if agent's state does not match the expectation
   */
  public void assertState(State expected1, State expected2) throws AgentException {
    State s = getState();
    // The two-argument overload avoids building a varargs array on the common path.
    if (s != expected1 && s != expected2)
      throw new AgentException("Invalid agent state: expected {0} but actually is {1}.", Arrays.toString(new Object[] {
        expected1, expected2
      }), s);
  }

  /**
   * Check state of the agent versus given expectation.
   *
   * @param expected
   *            expected state
   * @throws AgentException
   *             if agent's state does not match the expectation
   */
  public void assertState(State... expected) throws AgentException {
    State s = getState();
    // A null expected array matches nothing, so the check always throws.
    if (!contains(expected, s)) throw new AgentException("Invalid agent state: expected {0} but actually is {1}.", Arrays.toString(expected), s);
  }

  /**
   * Assigns the state. If an state transition is taking place, an exception will be thrown.
   * <p>
   * Return previous state or fail to override an state transition.
   *
   * @param state
   *            the target state
   * @return previous state
   */
  public State setState(State state) {
    // Unconditional set with a CAS retry loop. It overwrites any state except TRANSIENT, where it
    // throws IllegalStateException rather than a TransientAgentException.
    State s;
    do {
      s = ref.get();
      if (State.TRANSIENT == s) throw new IllegalStateException("Blocking transition state",
          new TransientAgentException(state));
    } while (!ref.compareAndSet(s, state));
    return s;
  }

  /**
   * Assigns the state if the previous one is in one of the expected state.
   * <p>
   * Return previous state or fail to override an state transition.
   *
   * @param state
   *            the target state
   * @param expected
   *            the expected states
   * @return previous state
   * @throws AgentException
   *             if current state is not in one of the expectations
   */
  public State setState(State state, State... expected) throws AgentException {
    // Each retry re-reads the state and re-checks both TRANSIENT and the expectations, so a
    // concurrent change cannot slip past the check.
    State s;
    do {
      s = ref.get();
      // If transition state then cannot proceed
      if (State.TRANSIENT == s) throw new TransientAgentException(expected, state);
      // If expectations are not met then cannot proceed
      if (!contains(expected, s)) throw new AgentException(
          "Agent illegal state transition detected: trying to change from {0} to {1} but the authorized previous states are {2}.",
          s, state, Arrays.toString(expected));
    } while (!ref.compareAndSet(s, state));
    return s;
  }

  /**
   * Assigns the state if the previous one is in one of the expected state.
   * <p>
   * Return previous state or fail to override an state transition.
   * <p>
   * Allows to provide custom behaviour for the transition thus making it atomic.
   *
   * @param onTransition
   *            transition task
   * @param state
   *            the target state
   * @param expected
   *            the expected states
   * @return previous state
   * @throws AgentException
   *             if current state is not in one of the expectations
   */
  public State transitionState(ITransition onTransition, State state, State... expected)
      throws AgentException {
    // Two phases: a CAS to TRANSIENT acts as a lock, so concurrent transitions fail fast instead
    // of waiting. For example, pause() on STARTED goes STARTED→TRANSIENT, runs doPause(STARTED),
    // sets PAUSED and returns STARTED.
    State s;
    // Switch to transition state thus locking the machine
    do {
      s = ref.get();
      // If transition state then cannot proceed
      if (State.TRANSIENT == s) throw new TransientAgentException(expected, state);
      // If expectations are not met then cannot proceed
      if (!contains(expected, s)) throw new AgentException(
          "Agent illegal state transition detected: trying to change from {0} to {1} but the authorized previous states are {2}.",
          s, state, Arrays.toString(expected));
    } while (!ref.compareAndSet(s, State.TRANSIENT));
    /*
     * At this point we have the control of states and we got the right previous state s. Run the
     * agent specific procedure of modifications
     */
    if (onTransition != null) try {
      // Any Throwable, including Errors, restores the previous state and is rethrown wrapped in an
      // AgentException. A null onTransition just sets the target state.
      onTransition.run(s, state);
    } catch (Throwable t) {
      // Revert
      ref.set(s);
      throw new AgentException(t, "State transition {0} => {1} failed because of an internal exception.", s, state);
    }
    // Finalise state transition setting the expected new state
    ref.set(state);
    return s;
  }

  /**
   * Search for the given state in the list of states.
   *
   * @param states
   *            the states to search in
   * @param state
   *            the searched state
   * @return {@code true} if the list of states contains the given state
   */
  protected static boolean contains(State[] states, State state) {
    // A null states array is treated as empty.
    if (states != null) for (final State s : states) {
      if (s == state) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return Objects.toString(ref.get());
  }

}
