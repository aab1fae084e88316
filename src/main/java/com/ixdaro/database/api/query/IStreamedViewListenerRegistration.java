package com.ixdaro.database.api.query;

import java.util.concurrent.CompletionStage;

/**
 * Handle returned when a view listener is registered; it ties together the attachment of the
 * listener and of its parent streams.
 */
public interface IStreamedViewListenerRegistration {
  /**
   * Wait attachment process
   *
   * @return {@link CompletionStage} which complete when all listener has been attached (take care to replayed part of
   * listener attachment at least) it include all parents attachment work too.
   * return completed stage if no parent, or negative stream
   */
  CompletionStage<Void> getAttachmentProcess();

  /**
   * close listener stream from itself and all parent streams
   */
  void unregister();
}
