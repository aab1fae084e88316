package com.ixdaro.tech.core.api.agent;

import java.util.Arrays;

/**
 * Exception thrown when trying to call a agent's method but the agent is already 'in' a transient
 * state, meaning that the previous state transition has not yet been completed
 */
public final class TransientAgentException extends AgentException {

  private static final long serialVersionUID = 50800L;

  /**
   * Constructor indicating that an unexpected state transition was detected.
   *
   * @param nextState the invalid next state.
   */
  public TransientAgentException(final IAgent.State nextState) {
    // Example: nextState STARTED gives "Cannot transition agent in TRANSIENT to STARTED".
    super("Cannot transition agent in " + IAgent.State.TRANSIENT + " to " + nextState);
  }

  /**
   * Constructor indicating that an unexpected state transition was detected.
   *
   * @param authorizedStates the set of states in which the agent should be (before transition) such
   *     that transition to nextState is authorized.
   * @param nextState the invalid next state.
   */
  public TransientAgentException(
      final IAgent.State[] authorizedStates, final IAgent.State nextState) {
    super(
        "Cannot transition agent in "
            + IAgent.State.TRANSIENT
            + " state from one of "
            + Arrays.toString(authorizedStates)
            + " to "
            + nextState);
  }
}
