package com.ixdaro.activepivot.core.impl.api.cube;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

/**
 * Encapsulates a promise of cube feeding to block on. This hides away the details of the underlying
 * promise implementation.
 *
 */
public final class CubeFeedingPromise {

  /** The completable future that should be unwrapped for blocking. */
  private final CompletionStage<Void> promise;

  /** The name of the manager on which feeding has started. */
  private final String managerName;

  private CubeFeedingPromise(final CompletionStage<Void> feedingComplete, final String name) {
    this.promise = feedingComplete;
    this.managerName = name;
  }

  /**
   * Convenience method for getting the attach completion of all the schemas in a manager and
   * waiting for its result.
   *
   * @param manager where to wait
   */
  public static void waitForAllSchemaAttachDatabase(final IActivePivotManager manager) {
    // This blocks the calling thread, and any cancellation, interruption or failure is rethrown as
    // IllegalStateException.
    getAllSchemaAttachDatabaseCompletion(manager).waitForCompletion();
  }

  /**
   * Gets the completion of all the schema attachments in the given manager.
   *
   * @param manager manager to get completion on
   * @return the completion promise
   */
  public static CubeFeedingPromise getAllSchemaAttachDatabaseCompletion(
      final IActivePivotManager manager) {
    // Each schema's attach completion becomes one CompletableFuture, so allOf completes only once
    // every schema has attached. With no schemas the array is empty and allOf is already complete.
    final CompletableFuture<?>[] attachmentProcesses =
        manager.getSchemas().values().stream()
            .map(IActivePivotSchema::getAttachDatabaseCompletion)
            .map(CompletionStage::toCompletableFuture)
            .toArray(CompletableFuture[]::new);
    return new CubeFeedingPromise(CompletableFuture.allOf(attachmentProcesses), manager.getName());
  }

  /**
   * Blocks the execution, waiting for the result of the promise's underlying future.
   *
   * @throws IllegalStateException if the waiting is cancelled, interrupted or fails
   */
  public void waitForCompletion() {
    waitForCompletionNoTimeout();
  }

  private void waitForCompletionNoTimeout() {
    try {
      // There is no timeout, so this blocks until every attachment settles. A failure in any one
      // schema surfaces here as an ExecutionException wrapping that schema's cause.
      this.promise.toCompletableFuture().get();
    } catch (final CancellationException cancel) {
      throw new IllegalStateException(
          "The attachment of one of the schemas in "
              + this.managerName
              + " has been cancelled",
          cancel);
    } catch (final InterruptedException interrupted) {
      // Restore the interrupt flag
      Thread.currentThread().interrupt();
      // The interrupt flag is restored before the unchecked rethrow, so callers further up can
      // still see that the thread was interrupted.
      throw new IllegalStateException(
          "The attachment of one of the schemas in "
              + this.managerName
              + " has been interrupted",
          interrupted);
    } catch (final ExecutionException executionException) {
      throw new IllegalStateException(
          "The attachment of one of the schemas in "
              + this.managerName
              + " failed",
          executionException);
    }
  }
}
