package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Bunch of utilities to execute user-defined "read" functions on an ActivePivot. These
 * functions implement the {@link IAction} interface and are wrapped into
 * {@link ActivePivotSyncActionQuery action queries}.<br>
 * The utilities provide two sets of methods:
 * <ul>
 * <li>
 * {@link #activePivotAsyncExec(IActivePivotVersion, IAction, Object)}: executes an action
 * asynchronously and returns a {@link CompletionStage}.</li>
 * <li>
 * {@link #activePivotSyncExec(IActivePivot, IAction, Object)}: executes an action
 * synchronously and returns the value</li>
 * </ul>
 * Synchronous and asynchronous methods have two different names to avoid confusability with
 * {@link IActivePivot#execute} in particular.
 *
 * @see IAction
 */
public final class ActivePivotSyncUtils {

  /** Plugin type of the {@link ActivePivotSyncActionQuery action queries}. */
  public static final String ACTIVE_PIVOT_SYNC_ACTION_QUERY_PLUGIN_KEY = "ActivePivotSyncActionQuery";

  /**
   * An action to execute on an {@link IActivePivotVersion}.
   *
   * @param <ResultT> The type of the result created by the execution of this action.
   * @param <ArgumentT> The type of the optional argument passed to this action for execution.
   */
  public interface IAction<ResultT, ArgumentT> {
    /**
     * Triggers the asynchronous execution of this action on the given pivot version.
     *
     * @param pivotVersion The active pivot on which this action should be applied.
     * @param param Possibly-null parameter of the action.
     */
    Future<ResultT> execute(CountedCompleter<?> parent, IActivePivotVersion pivotVersion, ArgumentT param)
            throws IxdaRoException;
  }

  /**
   * Abstract class for actions.
   *
   * @param <ResultT> The type of the result created by the execution of this action.
   * @param <ArgumentT> The type of the optional argument passed to this action for execution.
   */
  public static abstract class AAbstractAction<ResultT, ArgumentT>
      implements IAction<ResultT, ArgumentT> {

    /**
     * The label names the concrete action class, which the query description then embeds.
     */
    @Override
    public String toString() {
      return "SyncAction of type " + getClass().getSimpleName();
    }
  }

  /**
   * Abstract class for actions with a simple (not "future") result.
   *
   * @param <ResultT> The type of the result created by the execution of this action.
   * @param <ArgumentT> The type of the optional argument passed to this action for execution.
   */
  public static abstract class AAction<ResultT, ArgumentT>
      extends AAbstractAction<ResultT, ArgumentT> {

    @Override
    public final Future<ResultT> execute(
        CountedCompleter<?> parent, IActivePivotVersion pivotVersion, ArgumentT param)
        throws IxdaRoException {
      // The result is computed synchronously and wrapped in an already-completed future; the
      // parent completer is not used.
      return new FutureValue<>(execute(pivotVersion, param));
    }

    /**
     * Triggers the synchronous execution of this action on the given pivot version.
     *
     * @param pivotVersion The active pivot on which this action should be applied.
     * @param param Possibly-null parameter of the action.
     * @return ResultT the result of this action.
     */
    public abstract ResultT execute(IActivePivotVersion pivotVersion, ArgumentT param)
        throws IxdaRoException;
  }

  /**
   * Abstract class for actions with a single argument (a {@link IActivePivotVersion}).
   *
   * @param <ResultT> The type of the result created by the execution of this action.
   */
  public static abstract class ASimpleAction<ResultT> extends AAction<ResultT, Void> {

    /**
     * Triggers the synchronous execution of this action on the given pivot version.
     *
     * @param pivotVersion The active pivot on which this action should be applied.
     * @return ResultT the result of this action.
     */
    protected abstract ResultT execute(IActivePivotVersion pivotVersion)
        throws IxdaRoException;

    @Override
    public ResultT execute(IActivePivotVersion pivotVersion, Void param)
        throws IxdaRoException {
      // The Void parameter is ignored; subclasses only see the pivot version.
      return execute(pivotVersion);
    }
  }

  /**
   * Abstract class for actions with a single argument (a {@link IActivePivotVersion}) and no
   * result (void).
   */
  public static abstract class ANoArgAction extends AAction<Void, Void> {

    /**
     * Triggers the synchronous execution of this action on the given pivot version.
     *
     * @param pivotVersion The active pivot on which this action should be applied.
     */
    protected abstract void execute(IActivePivotVersion pivotVersion) throws IxdaRoException;

    @Override
    public Void execute(IActivePivotVersion pivotVersion, Void arg)
        throws IxdaRoException {
      execute(pivotVersion);
      // Void actions always produce a null result.
      return null;
    }
  }

  // --------------------------------------------------------------------------------
  // asynchronous API
  // --------------------------------------------------------------------------------

  /**
   * Executes a {@link IAction} asynchronously on an {@link IActivePivotVersion}.
   *
   * @param activepivot The AP.
   * @param action The function to run on the active pivot.
   * @param argument The argument of the function.
   * @return The future result of the function.
   */
  public static <ResultT, ArgumentT> CompletionStage<ResultT> activePivotAsyncExec(
      IActivePivotVersion activepivot,
      IAction<ResultT, ArgumentT> action,
      ArgumentT argument)
      throws IxdaRoException {

    // The action is wrapped in a query so it runs through the pivot's normal query execution.
    return activepivot.executeAsync(new ActivePivotSyncActionQuery<>(action, argument));
  }

  /**
   * Executes a {@link IAction} asynchronously on an {@link IInternalActivePivotVersion}.
   *
   * @param activepivot The AP.
   * @param action The function to run on the active pivot.
   * @param argument The argument of the function.
   * @return The future result of the function.
   */
  public static <ResultT, ArgumentT> IFutureQueryResult<ResultT> activePivotAsyncExec(
      CountedCompleter<?> completer, IInternalActivePivotVersion activepivot, IAction<ResultT, ArgumentT> action,
      ArgumentT argument) throws IxdaRoException {

    // The action runs under the given completer.
    return activepivot.executeAsync(completer, new ActivePivotSyncActionQuery<>(action, argument));
  }

  // --------------------------------------------------------------------------------
  // synchronous API
  // --------------------------------------------------------------------------------

  /**
   * Executes a {@link IAction} on an {@link IActivePivot}.
   *
   * @param activepivot The AP.
   * @param action The function to run on the active pivot.
   * @param argument The argument of the function.
   * @return The result of the function.
   */
  public static <ResultT, ArgumentT> ResultT activePivotSyncExec(
      IActivePivot activepivot, IAction<ResultT, ArgumentT> action, ArgumentT argument)
      throws IxdaRoException {
    // Blocks until the action's result is available.
    return activepivot.execute(new ActivePivotSyncActionQuery<>(action, argument));
  }

  /**
   * Executes a {@link IAction} on an {@link IActivePivot}.
   *
   * @param activepivot The AP.
   * @param action The function to run on the active pivot.
   * @return The result of the function.
   */
  public static <ResultT> ResultT exec(
          IActivePivot activepivot, IAction<ResultT, Void> action)
          throws IxdaRoException {
    // For actions that take no argument: null is passed as the Void argument.
    return activepivot.execute(new ActivePivotSyncActionQuery<>(action, null));
  }

  /**
   * A function to execute asynchronously on an {@link IActivePivotVersion}.
   *
   * @param <ResultT> The type of the result of the function.
   */
  @FunctionalInterface
  public interface IAsyncExecutableQuery<ResultT> {

    /**
     * Triggers the asynchronous execution on the pivot.
     *
     * @param pivotVersion The active pivot on which this action should be applied.
     */
    Future<ResultT> executeAsync(CountedCompleter<?> parent, IActivePivotVersion pivotVersion)
            throws IxdaRoException;
  }

  // --------------------------------------------------------------------------------
  // behind the scenes, where dark things happen...
  // --------------------------------------------------------------------------------

  /**
   * Executes an asynchronous function on an {@link IActivePivotVersion}.
   *
   * @param pivotVersion The AP.
   * @param functionToExecute The function to execute.
   * @return The future result of the function.
   */
  public static <ResultT> CompletionStage<ResultT> computeAsync(
      IActivePivotVersion pivotVersion, IAsyncExecutableQuery<ResultT> functionToExecute) throws Exception {
    // Adapts the function into an action whose argument is always null, passing the parent
    // completer straight through.
    return activePivotAsyncExec(pivotVersion, new AAbstractAction<ResultT, Void>() {

      @Override
      public Future<ResultT> execute(CountedCompleter<?> parent, final IActivePivotVersion pivotVersion, final Void arg)
              throws IxdaRoException {
        return functionToExecute.executeAsync(parent, pivotVersion);
      }

    }, null);
  }

}
