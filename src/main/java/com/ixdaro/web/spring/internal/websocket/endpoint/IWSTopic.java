package com.ixdaro.web.spring.internal.websocket.endpoint;

/**
 * Topic of a websocket endpoint. <br>
 * A topic is related to a session, so it must be stateless.<br>
 * It must hold the logic between a message or to-something-else and its resulting calculation.
 * <br>
 * In addition, the method {@link #onMessage(String, IWsSession)} and {@link #onConnect(IWsSession, String)} must be as
 * fast as possible and never blocking.
 */
public interface IWSTopic {

  /**
   * Accessor to the topic name.
   *
   * @return the name of the topic
   */
  String getTopic();

  /**
   * Method called after connection registration.
   *
   * @param session Session to register.
   * @param identifier Identifier of the session.
   */
  void onConnect(IWsSession session, String identifier);

  /**
   * Method called after disconnection.
   *
   * @param session Session to unregister.
   */
  void onDisconnect(IWsSession session);

  /**
   * Method called when a message is sent by the client.
   *
   * @param action Action passed by the client.
   * @param session Session where the message was sent.
   */
  void onMessage(String action, IWsSession session);
}
