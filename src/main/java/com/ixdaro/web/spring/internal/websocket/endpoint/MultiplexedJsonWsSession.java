package com.ixdaro.web.spring.internal.websocket.endpoint;

import org.springframework.web.socket.CloseStatus;

/**
 * Logical session of a {@link IWsSessionMultiplexer}: it writes to the physical websocket session
 * of the multiplexer, tagging each message with its identifier.
 */
public class MultiplexedJsonWsSession implements IWsSession {

  /** The multiplexer owning the physical session. */
  protected final IWsSessionMultiplexer multiplexer;

  /** Identifier of this logical session within the multiplexer. */
  protected final String identifier;

  public MultiplexedJsonWsSession(IWsSessionMultiplexer multiplexer, String identifier) {
    this.multiplexer = multiplexer;
    this.identifier = identifier;
  }

  /** The identifier of the physical session, then the identifier of this one within it. */
  @Override
  public String getId() {
    // Physical session "a1" and identifier "7" give "a1/7"; equality and hashing both rest on this
    // string.
    return multiplexer.getId() + "/" + identifier;
  }

  @Override
  public String getUser() {
    return multiplexer.getUser();
  }

  @Override
  public void send(String topic, Object data) {
    // Every send goes through the shared multiplexer, tagged with this identifier.
    multiplexer.send(topic, identifier, data);
  }

  @Override
  public void sendError(String topic, Object error) {
    multiplexer.sendError(topic, identifier, error);
  }

  /**
   * Closes this logical session only: the physical session stays open for the others.
   */
  @Override
  public void close(CloseStatus status) {
    // The close status is not passed on: only the identifier reaches the multiplexer.
    multiplexer.closeSession(identifier);
  }

  /**
   * Equal to any session of the same identifier on the same physical session, including the
   * {@link ClosingSession} given for it at close, so that topics can drop it.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof MultiplexedJsonWsSession other && getId().equals(other.getId());
  }

  @Override
  public int hashCode() {
    // Kept consistent with equals, since both use getId.
    return getId().hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getId() + "]";
  }
}
