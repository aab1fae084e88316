package com.ixdaro.tech.core.api.agent;

import java.util.Properties;

/**
 * State-full object that can be started and stopped.
 *
 * <p>An agent has a current {@link IAgent.State} and go from one state to another by going through a specific function.
 */
public interface IAgent {

  /**
   * Init agent with the give parameters. The agent is not started yet.
   *
   * @param properties properties of the agent to start.
   * @throws AgentException if the method has failed (e.g: agent in wrong state or properties are
   *                        invalid).
   */
  void init(Properties properties) throws AgentException;

  /**
   * Yields the properties of the agent.
   *
   * @return the agent properties
   */
  Properties getProperties();

  /**
   * Yields the current state of the agent.
   *
   * @return agent status.
   */
  State getStatus();

  /**
   * Starts the agent.
   *
   * @throws AgentException if the method has failed.
   */
  void start() throws AgentException;

  /**
   * Pauses the agent.
   *
   * @throws AgentException if the method has failed.
   */
  void pause() throws AgentException;

  /**
   * Resumes the agent.
   *
   * @throws AgentException if the method has failed.
   */
  void resume() throws AgentException;

  /**
   * Stops the agent.
   *
   * @throws AgentException if the method has failed.
   */
  void stop() throws AgentException;

  /**
   * State of the agent.
   */
  enum State {

    /**
     * Nothing done yet.
     */
    NONE,

    /**
     * Agent is ready.
     */
    INIT,

    /**
     * Agent is up.
     */
    STARTED,

    /**
     * Agent is paused.
     */
    PAUSED,

    /**
     * Agent is no longer running.
     */
    STOPPED,

    /**
     * Transitional state. Blocks agent from executing other commands while the current command has not finished
     * executed.
     */
    TRANSIENT
  }

  /**
   * Action to perform on an agent state transition.
   */
  interface ITransition {

    /**
     * Run the transition action.
     *
     * @param entry The current state.
     * @param args  The next state.
     * @throws AgentException If the method has failed (e.g: agent in wrong state or properties are
     *                        invalid).
     */

    void run(State entry, State args) throws AgentException;
  }
}
