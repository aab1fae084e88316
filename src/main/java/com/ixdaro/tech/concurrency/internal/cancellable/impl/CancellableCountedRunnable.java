package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Wraps a function or a consumer to work as a {@link CountedCompleter}.
 */
public class CancellableCountedRunnable<T> extends CancellableCountedCompleter<T> {

  private static final long serialVersionUID = 51100L;

  /** The action. */
  private final transient Function<CancellableCountedCompleter<T>, T> action;

  /** The result of the action. */
  private transient T result;

  /**
   * Creates a new {@link CancellableCountedRunnable}.
   * <p>
   * The value returned by the function becomes the raw result of the task.
   *
   * @param completer the parent task
   * @param action the function of the task to run
   */
  private CancellableCountedRunnable(
      final CountedCompleter<?> completer,
      final Function<CancellableCountedCompleter<T>, T> action) {
    super(completer);
    this.action = action;
  }

  /**
   * Creates a new {@link CancellableCountedRunnable} whose result is the value returned
   * by {@code action}.
   *
   * @param completer the parent task
   * @param action the function of the task to run
   * @param <T> the type of the result of the task
   */
  public static <T> CancellableCountedRunnable<T> computing(
      final CountedCompleter<?> completer,
      Function<CancellableCountedCompleter<T>, T> action) {
    return new CancellableCountedRunnable<>(completer, action);
  }

  /**
   * Creates a new {@link CancellableCountedRunnable} that runs {@code action} and has no result.
   *
   * @param completer the parent task
   * @param action the consumer of the task to run
   */
  public static CancellableCountedRunnable<Void> running(
      final CountedCompleter<?> completer,
      Consumer<CancellableCountedCompleter<?>> action) {
    // The consumer is adapted into a function returning null, so running tasks always report a
    // null raw result.
    return new CancellableCountedRunnable<>(completer, self -> {
      action.accept(self);
      return null;
    });
  }

  @Override
  protected void computeSafely() throws Throwable {
    // The action receives this task so it can fork subtasks or check interruption; its return
    // value is stored before completion propagates.
    final T rawResult = this.action.apply(this);
    setRawResult(rawResult);
  }

  @Override
  protected void setRawResult(T result) {
    // Not volatile; readers rely on the happens-before edge given by task completion, as with
    // CountedCompleter results.
    this.result = result;
  }

  @Override
  public T getRawResult() {
    return this.result;
  }
}
