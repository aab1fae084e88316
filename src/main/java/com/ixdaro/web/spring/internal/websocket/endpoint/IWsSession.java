package com.ixdaro.web.spring.internal.websocket.endpoint;

import org.springframework.web.socket.CloseStatus;

/**
 * Session linked to an {@link IWsSessionMultiplexer}. It aims to share the physical websocket session between multiples logical sessions.<br>
 * So that the end-point does not lock any threads if some messages needs to be handled for it.<br>
 *
 */
public interface IWsSession {

  /**
   * Method that returns a unique identifier for this WebSocket session.
   *
   * @return a unique identifier for the current session
   */
  String getId();

  /**
   * Returns the user name for this session.
   *
   * @return the user name
   */
  String getUser();

  /**
   * Send a message to the client situated at the other end of this session.
   *
   * @param topic Topic to send
   * @param data Message to send.
   */
  void send(String topic, Object data);

  /**
   * Send an error to the client situated at the other end of this session.
   *
   * @param topic Topic to send
   * @param error Error to send.
   */
  void sendError(String topic, Object error);

  /**
   * Close the websocket session
   *
   * @param status the reason for closing the session
   */
  void close(CloseStatus status);
}
