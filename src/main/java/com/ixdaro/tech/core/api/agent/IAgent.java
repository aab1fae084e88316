package com.ixdaro.tech.core.api.agent;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.Properties;

/**
 * Base interface for agent.
 */
public interface IAgent extends IExtendedPluginValue {

  /**
   * Initializes the agent.
   * 
   * @param props the properties of the agent
   * @throws AgentException The init of the agent has failed.
   */
  void init(Properties props) throws AgentException;

  /**
   * Property getter
   */
  Properties getProperties();
  
  /**
   * Gives the current state of the agent.
   * 
   * @return the current state of the agent
   */
  State getStatus();

  /**
   * Starts the agent.
   * 
   * @throws AgentException The agent could not be started.
   */
  void start() throws AgentException;

  /**
   * Pauses the agent.
   * 
   * @throws AgentException The agent could not be paused.
   */
  void pause() throws AgentException;

  /**
   * Resumes the agent after a pause.
   * 
   * @throws AgentException The agent could not be resumed.
   */
  void resume() throws AgentException;

  /**
   * Stops the agent.
   * 
   * @throws AgentException The agent could not be stopped. 
   */
  void stop() throws AgentException;
  
  /**
   * Defines the different states of the agent.
   */
  enum State {
      
      /* No status. */
      NONE,
      
      /* Initialized. */
      INIT,
      
      /* Started. */
      STARTED,
      
      /* Paused. */
      PAUSED,
      
      /* Stopped. */
      STOPPED,
      
      /* Another intermediate status. */
      TRANSIENT;
  }
  
  /**
   * Transition. 
   */
  public interface ITransition {
      
      /**
       * Executes a transition between two statuses.
       * 
       * @param current the state before the transition
       * @param next the state after the transition
       * @throws AgentException the transition has failed
       */
      public void run(State current, State next) throws AgentException;
  }
}
