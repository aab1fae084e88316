package com.ixdaro.web.spring.internal.websocket.endpoint;

import org.springframework.web.socket.CloseStatus;

/**
 * Abstract topic instance for a web socket end point. Derived instances have to implement {@code
 * doConnect} to perform actions on topic subscribers.
 */
public abstract class AWSTopic implements IWSTopic {

  /** Subscription topic identifier. */
  protected final String topic;

  /**
   * Constructor.
   *
   * @param topic subscription topic
   */
  protected AWSTopic(final String topic) {
    this.topic = topic;
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Override
  public void onConnect(IWsSession session, String configuration) {
    // A null user closes the session with a protocol error before doConnect runs.
    String user = session.getUser();
    if (user != null) {
      try {
        this.doConnect(session, configuration);
      } catch (Exception e) {
        session.close(
          new CloseStatus(
            CloseStatus.PROTOCOL_ERROR.getCode(),
            "Connection failed"));
      }
    } else {
      session.close(
        new CloseStatus(
          CloseStatus.PROTOCOL_ERROR.getCode(),
          "User not connected"));
    }
  }

  /**
   * Subscribes the given clients to the topic in the given session context.
   *
   * @param session session context
   * @param configuration subscription configuration
   * @throws Exception exception
   */
  protected abstract void doConnect(IWsSession session, String configuration) throws Exception;
}
