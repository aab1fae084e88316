package com.ixdaro.database.internal.schema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Contains meta information about a stream listener registration.
 */
public interface IStreamListenerRegistration {

  /** Default null object constant. */
  IStreamListenerRegistration EMPTY_REGISTRATION =
      new IStreamListenerRegistration() {

        @Override
        public CompletionStage<Void> getAttachmentProcess() {
          // Runs an empty task on the common pool, so callers get a stage that completes almost at
          // once and can chain on it exactly as on a real registration.
          return CompletableFuture.runAsync(() -> {});
        }

        @Override
        public void unregister() {}
      };

  /**
   * Gives access to a {@link CompletionStage} which will be notified when the listener has been
   * consumed by the stores it was registered to.
   *
   * @return a {@link CompletionStage} corresponding to the attachment process of the listener. The
   *     stage is completed only once the listener has been consumed by each store it was registered
   *     to.
   */
  CompletionStage<Void> getAttachmentProcess();

  /**
   * Unregisters the stream listener.
   */
  void unregister();
}
