/*
 * Translates PostgreSQL frontend/backend protocol messages for one connection into calls on a SQL
 * executor and streams the backend replies to a message consumer. Each public handler first
 * resolves the connection's SessionContext through getAndCheckSessionContext, which refuses work
 * while the session carries an error status. A simple Query is answered in one pass ending with
 * ReadyForQuery. The extended path stores a prepared statement on Parse and a portal on Bind, then
 * runs it on Execute, keeping the result iterator on the portal so a row limit can suspend and
 * later resume the result. Queries recognised by InterceptedQuery are answered from its own rows
 * instead of the executor, and execution runs inside an OpenTelemetry span.
 */
package com.ixdaro.activepivot.postgre.internal;

import static com.ixdaro.activepivot.postgre.internal.types.PgDataTypes.deserializeParameters;
import static com.ixdaro.activepivot.postgre.internal.types.PgDataTypes.getPgDataType;
import static com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants.SQL_BRIDGE_PROTOCOL_LOGGER;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.postgre.internal.messages.Bind;
import com.ixdaro.activepivot.postgre.internal.messages.BindComplete;
import com.ixdaro.activepivot.postgre.internal.messages.CancelRequest;
import com.ixdaro.activepivot.postgre.internal.messages.Close;
import com.ixdaro.activepivot.postgre.internal.messages.CloseComplete;
import com.ixdaro.activepivot.postgre.internal.messages.CommandComplete;
import com.ixdaro.activepivot.postgre.internal.messages.DataRow;
import com.ixdaro.activepivot.postgre.internal.messages.Describe;
import com.ixdaro.activepivot.postgre.internal.messages.EmptyQueryResponse;
import com.ixdaro.activepivot.postgre.internal.messages.ErrorResponse;
import com.ixdaro.activepivot.postgre.internal.messages.Execute;
import com.ixdaro.activepivot.postgre.internal.messages.IPgServerMessage;
import com.ixdaro.activepivot.postgre.internal.messages.NoData;
import com.ixdaro.activepivot.postgre.internal.messages.ParameterDescription;
import com.ixdaro.activepivot.postgre.internal.messages.Parse;
import com.ixdaro.activepivot.postgre.internal.messages.ParseComplete;
import com.ixdaro.activepivot.postgre.internal.messages.PortalSuspended;
import com.ixdaro.activepivot.postgre.internal.messages.Query;
import com.ixdaro.activepivot.postgre.internal.messages.ReadyForQuery;
import com.ixdaro.activepivot.postgre.internal.messages.RowDescription;
import com.ixdaro.activepivot.postgre.internal.messages.Sync;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.postgre.private_.query.InterceptedQuery;
import com.ixdaro.activepivot.postgre.private_.query.Portal;
import com.ixdaro.activepivot.postgre.private_.query.PreparedStatement;
import com.ixdaro.activepivot.sql.internal.BasicPreparedSql;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.IPreparedSql;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.InterceptedSql;
import com.ixdaro.activepivot.sql.internal.QueryResultWithPlans;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.database.internal.ObservabilityUtil;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.calcite.DataContext;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlSetOption;

/**
 * Lombok generates basicBuilder() over the four instance fields, and the protected all-args
 * constructor takes them in declaration order (session manager, pivot manager, executor manager,
 * context value manager) so subclasses can pass the same values; the static constants are not part
 * of either.
 */
@Builder(builderClassName = "BasicPgServerBuilder", builderMethodName = "basicBuilder")
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class BasicPgServer {

  /**
   * Name/value pairs for PostgreSQL runtime parameters. Within this class only SERVER_VERSION is
   * read, as the "version" context variable handed to the executor.
   */
  protected final static String SERVER_VERSION_PARAMETER = "server_version";
  public final static String SERVER_VERSION = "17.2";
  protected final static String SERVER_ENCODING_PARAMETER = "server_encoding";
  protected final static String SERVER_ENCODING = "UTF8";
  protected final static String CLIENT_ENCODING_PARAMETER = "client_encoding";
  protected final static String CLIENT_ENCODING = "UTF8";
  protected final static String DATE_BINARY_ENCODING_PARAMETER = "integer_datetimes";
  protected final static String DATE_BINARY_ENCODING = "on";
  /**
   * Has no fixed value beside it: the time zone used to encode dates in rows is read from each
   * session instead.
   */
  protected final static String TIME_ZONE_PARAMETER = "TimeZone";

  /**
   * Handed to the executor as the "search_path" context variable on every execution and every
   * prepared build, whatever the session has SET.
   */
  protected final static List<String> DEFAULT_SEARCH_PATH =
      List.of("pg_catalog", "information_schema", "atoti");

  /**
   * Maps connection ids and cancel requests to their SessionContext; every handler looks the
   * session up here on each message rather than holding it.
   */
  protected final SessionContextManager sessionContextManager;

  /**
   * The active pivot manager, used to list the pivots whose context values are retrieved.
   */
  private final IActivePivotManager activePivotManager;

  /**
   * getSqlExecutor is called on each use, so the executor is never cached by this class.
   */
  private final ISqlExecutorManager sqlExecutorManager;

  /**
   * May be null; retrieveContextSnapshots then hands the executor an empty snapshot map.
   */
  private final IContextValueManager contextValueManager;

  /**
   * Passes true to the session check so that a session already in recoverable error still receives
   * ReadyForQuery and the client can send its next query. Interception happens before the span is
   * built.
   */
  public void handleSimpleQuery(
      final Query message,
      String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Simple Query message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, true);
    if (sessionContext == null) {
      return;
    }

    final InterceptedQuery interceptedQuery;
    // doHandleSimpleQuery's finally block is never reached on this path, so the ErrorResponse,
    // transaction close and ReadyForQuery that end every simple-query reply must be sent here.
    try {
      interceptedQuery = InterceptedQuery.from(message.getSqlQuery(), sessionContext);
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while intercepting query : {}", message.getSqlQuery(), e);
      // Any status other than NO_ERROR makes getAndCheckSessionContext reject the following
      // messages of this session.
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.internalError(e.getMessage()));
      sessionContext.closeTransaction();
      messageConsumer.accept(ReadyForQuery.idle());
      return;
    }

    // A simple query carries no bound parameters, so the parameter attribute is always the string
    // "[]".
    final Span querySpan = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Sql Bridge query")
        .setAttribute("sql-query", message.getSqlQuery())
        .setAttribute("sql-query-params", List.of().toString())
        .startSpan();

    // Making the span current lets spans started during execution become its children.
    // doHandleSimpleQuery has already sent the ErrorResponse and ReadyForQuery before rethrowing,
    // so the exception is only recorded on the span here and not propagated to the caller.
    try (final Scope scope = querySpan.makeCurrent()) {
      // Using doHandleSimpleQuery to give exception to the span
      this.doHandleSimpleQuery(
          message,
          connectionId,
          messageConsumer,
          sessionContext,
          interceptedQuery);
    } catch (Exception e) {
      querySpan.recordException(e).setStatus(StatusCode.ERROR);
    } finally {
      querySpan.end();
    }
  }

  /**
   * A null interception sends the query to the executor; otherwise the interception's own row
   * description, rows and completion are replayed. The catch runs before finally, so on failure
   * the client sees ErrorResponse and then ReadyForQuery, exactly one ReadyForQuery per Query
   * whether or not it succeeded.
   */
  @SuppressWarnings("PMD.AvoidCatchingGenericException") // Manual catch to record exception
  private void doHandleSimpleQuery(
      final Query message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer,
      final SessionContext sessionContext,
      @Nullable final InterceptedQuery interceptedQuery) {
    try {
      if (interceptedQuery == null) {
        this.handleCalciteQueryInSimpleMode(message, connectionId, messageConsumer);
      } else {
        // Some intercepted replies carry no row description, in which case only rows and the
        // completion are sent.
        interceptedQuery.getRowDescription().ifPresent(messageConsumer);
        interceptedQuery.getDataRows().forEach(messageConsumer);
        messageConsumer.accept(interceptedQuery.getCommandComplete());
      }
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while handling query : {}", message.getSqlQuery(), e);
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.fromMaybeCalciteException(e));
      // Rethrown only so that handleSimpleQuery can mark the span as failed.
      throw e;
    } finally {
      sessionContext.closeTransaction();
      messageConsumer.accept(ReadyForQuery.idle());
    }
  }

  /**
   * The statement is executed before its kind is inspected: QUERY-family results are streamed as
   * rows, SET_OPTION updates a session parameter, and any other kind is rejected only after it has
   * run.
   */
  private void handleCalciteQueryInSimpleMode(
      final Query message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    // A blank string gets EmptyQueryResponse instead of being sent to the executor, as PostgreSQL
    // answers an empty query.
    if (message.getSqlQuery().isBlank()) {
      messageConsumer.accept(new EmptyQueryResponse());
    } else {
      // executeQuery rewrites "::regclass" literals first, and the empty list means no bound
      // parameters.
      final QueryResultWithPlans result = this.executeQuery(message.getSqlQuery(), List.of(), connectionId);
      if (result.queryKind().belongsTo(SqlKind.QUERY)) {
        // Build and send the row description
        final List<FieldDescription> fieldDescriptions = result.result().fieldDescriptions();
        // The simple protocol has no Bind message to choose result formats, so default codes are
        // generated, one per column.
        final List<FormatCode> formatCodes = FormatCode.getDefaultFormatCodes(fieldDescriptions.size());
        messageConsumer.accept(new RowDescription(fieldDescriptions, formatCodes));

        // Send all the data rows
        final List<IPgDataType> dataTypes = result.result().fieldDescriptions().stream()
            .map(f -> getPgDataType(f.dataType())).toList();
        // A row limit of 0 means sendDataRows drains the whole iterator; the count it returns,
        // e.g. 3, becomes the CommandComplete tag for a three-row SELECT.
        final int numRows =
            this.sendDataRows(
                dataTypes,
                formatCodes,
                this.sessionContextManager.getContextFromConnectionId(connectionId).getTimeZone(),
                result.result().result().iterator(),
                messageConsumer,
                0);

        // Send the command complete
        messageConsumer.accept(CommandComplete.selectComplete(numRows));
      } else if (result.queryKind() == SqlKind.SET_OPTION) {
        final SessionContext sessionContext =
            this.sessionContextManager.getContextFromConnectionId(connectionId);
        handleSetQueryResult(result, sessionContext, messageConsumer, message.getSqlQuery());
      } else {
        // Reaches doHandleSimpleQuery's catch, which turns it into an ErrorResponse.
        throw new UnsupportedSqlQueryException(
            message.getSqlQuery(),
            ErrorCode.PROHIBITED_SQL_STATEMENT_ATTEMPTED,
            "Unknown query kind: " + result.queryKind());
      }
    }
  }

  /**
   * Passes false to the session check: after an error in the extended protocol no ReadyForQuery is
   * sent here, that reply is left to Sync.
   */
  public void handleParse(
      final Parse message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Parse message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, false);
    if (sessionContext == null) {
      return;
    }
    try {
      // Non-intercepted SQL is rewritten and prepared by the executor now, with the current
      // context snapshots and session variables, so errors in it are reported at Parse time;
      // rewriting may itself run oid lookup queries. Intercepted SQL stores the InterceptedSql
      // marker, and Describe and Execute run interception again from the statement's text.
      final IPreparedSql preparedSql =
          InterceptedQuery.from(message.getSqlQuery(), sessionContext) == null
              ? this.sqlExecutorManager.getSqlExecutor().buildPreparedSql(
                  rewriteQuery(message.getSqlQuery(), connectionId),
                  retrieveContextSnapshots(),
                  contextVariables(sessionContext))
              : InterceptedSql.INSTANCE;
      // Later Bind, Describe and Execute messages find this statement through the session.
      sessionContext.addPreparedStatement(new PreparedStatement(message, preparedSql));
      messageConsumer.accept(new ParseComplete());
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while parsing the message: {}", message, e);
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.fromMaybeCalciteException(e));
    }
  }

  /**
   * The portal is taken from the Bind message itself; any failure while registering it is reported
   * with the statement-name error code.
   */
  public void handleBind(
      final Bind message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Bind message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, false);
    if (sessionContext == null) {
      return;
    }
    try {
      sessionContext.addPortal(message.getPortal());
      messageConsumer.accept(new BindComplete());
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while binding the message: {}", message, e);
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.sqlStatementNameError(e.getMessage()));
    }
  }

  /**
   * 'S' closes a prepared statement and 'P' a portal; any other type closes nothing and is still
   * answered with CloseComplete.
   */
  public void handleClose(
      final Close message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Close message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, false);
    if (sessionContext == null) {
      return;
    }
    try {
      if (message.getDescriptionType() == 'S') {
        sessionContext.closeStatement(message.getName());
      } else if (message.getDescriptionType() == 'P') {
        sessionContext.closePortal(message.getName());
      }
      messageConsumer.accept(new CloseComplete());
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while closing statement or portal: {}", message, e);
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.internalError(e.getMessage()));
    }
  }

  /**
   * For a statement ('S') the reply is ParameterDescription followed by RowDescription or NoData;
   * for a portal ('P') it is only RowDescription or NoData, matching the protocol's Describe
   * variants.
   */
  public void handleDescribe(
      final Describe message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Describe message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, false);
    if (sessionContext == null) {
      return;
    }

    try {
      // Build and send the row description or no data message
      final IPgServerMessage rowDescriptionOrNoData;
      if (message.getDescriptionType() == 'S') {
        final PreparedStatement statement = sessionContext.getPreparedStatement(message.getName());
        final InterceptedQuery interceptedQuery =
            InterceptedQuery.from(statement.getSqlQuery(), sessionContext);
        if (interceptedQuery == null) {
          // No portal yet, so the default format codes are used
          rowDescriptionOrNoData = rowDescriptionOrNoData(statement.getPreparedSql(), new short[0]);
        } else {
          rowDescriptionOrNoData = interceptedQuery.rowDescriptionOrNoData();
        }

        messageConsumer.accept(new ParameterDescription(statement));
        messageConsumer.accept(rowDescriptionOrNoData);
      } else if (message.getDescriptionType() == 'P') {
        final Portal portal = sessionContext.getPortal(message.getName());
        final PreparedStatement statement =
            sessionContext.getPreparedStatement(portal.getStatementName());
        // The portal's result format codes are passed so the intercepted row description announces
        // the same formats Execute will later use.
        final InterceptedQuery interceptedQuery =
            InterceptedQuery.from(
                statement.getSqlQuery(), sessionContext, portal.getResultFormatCodes());
        if (interceptedQuery == null) {
          rowDescriptionOrNoData =
              rowDescriptionOrNoData(statement.getPreparedSql(), portal.getResultFormatCodes());
        } else {
          rowDescriptionOrNoData = interceptedQuery.rowDescriptionOrNoData();
        }

        messageConsumer.accept(rowDescriptionOrNoData);
      } else {
        // Unlike Close, an unknown description type is treated as an error and puts the session in
        // recoverable error.
        SQL_BRIDGE_PROTOCOL_LOGGER.warn("Unknown description type : {}", message);
        sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
        messageConsumer.accept(ErrorResponse.sqlStatementNameError("Unknown description type"));
      }
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while closing : {}", message, e);
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.sqlStatementNameError(e.getMessage()));
    }
  }

  /**
   * A suspended portal resumes from its stored iterator without running the query again; otherwise
   * the query runs now. The Execute row limit applies to either path, 0 meaning no limit.
   */
  public void handleExecute(
      final Execute message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Execute message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, false);
    if (sessionContext == null) {
      return;
    }

    try {
      final Portal portal = sessionContext.getPortal(message.getPortalName());
      if (portal.isSuspended()) {
        this.handlePortalSuspension(portal, messageConsumer, message.getMaxRowCount());
      } else {
        this.handlePortalExecution(
            sessionContext, portal, connectionId, messageConsumer, message.getMaxRowCount());
      }
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while executing : {}", message, e);
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.RECOVERABLE_ERROR);
      messageConsumer.accept(ErrorResponse.fromMaybeCalciteException(e));
    }
  }

  /**
   * Passes true so a session in recoverable error has its transaction closed and receives
   * ReadyForQuery.idle, which ends the skipped batch; a session in fatal error gets no reply at
   * all.
   */
  public void handleSync(
      final Sync message,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received Sync message {}", message);
    final SessionContext sessionContext =
        this.getAndCheckSessionContext(connectionId, messageConsumer, true);
    if (sessionContext == null) {
      return;
    }
    // The ReadyForQuery status tells the client whether the session is still inside a transaction.
    try {
      messageConsumer.accept(
          sessionContext.isWithinTransaction()
              ? ReadyForQuery.withinTransaction()
              : ReadyForQuery.idle());
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while syncing : {}", message, e);
      // Marked fatal, so getAndCheckSessionContext will never send ReadyForQuery for this session
      // again.
      sessionContext.setErrorStatus(SessionContext.ErrorStatus.FATAL_ERROR);
      messageConsumer.accept(ErrorResponse.assertFailure("Processing of sync message failed"));
    }
  }

  /**
   * No reply is ever sent for a cancel request; the session found for it has its interrupter
   * triggered, the same interrupter handed to the executor for the running query. Failures are
   * only logged.
   */
  public void handleCancelRequest(final CancelRequest message) {
    SQL_BRIDGE_PROTOCOL_LOGGER.debug("Received CancelRequest message");
    try {
      final SessionContext sessionContext =
          this.sessionContextManager.getContextFromCancelRequest(message);
      sessionContext.getInterrupter().interrupt();
    } catch (final Exception e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Error while processing cancel request : {}", message, e);
    }
  }

  /**
   * Returns null in two cases: no session exists (getSessionContext has already sent an error) or
   * the session's status is not NO_ERROR. For example, after a failed Parse, Bind/Describe/Execute
   * return null silently, and the following Sync, passing true, closes the transaction and sends
   * ReadyForQuery.idle.
   */
  @Nullable
  protected SessionContext getAndCheckSessionContext(
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer,
      final boolean addReadyForQueryIfError) {
    final SessionContext sessionContext = this.getSessionContext(connectionId, messageConsumer);
    if (sessionContext == null) {
      return null;
    }
    if (sessionContext.getErrorStatus() != SessionContext.ErrorStatus.NO_ERROR) {
      SQL_BRIDGE_PROTOCOL_LOGGER.warn("Session is in error status: {}", sessionContext.getErrorStatus());
      if (addReadyForQueryIfError
          && sessionContext.getErrorStatus() == SessionContext.ErrorStatus.RECOVERABLE_ERROR) {
        sessionContext.closeTransaction();
        messageConsumer.accept(ReadyForQuery.idle());
      }
      return null;
    }
    return sessionContext;
  }

  /**
   * Only IllegalStateException from the lookup is treated as an unknown connection and answered
   * with connectionDoesNotExist; other exceptions propagate.
   */
  @Nullable
  protected SessionContext getSessionContext(
      final String connectionId, final Consumer<IPgServerMessage> messageConsumer) {
    try {
      return this.sessionContextManager.getContextFromConnectionId(connectionId);
    } catch (IllegalStateException e) {
      SQL_BRIDGE_PROTOCOL_LOGGER.error("Unable to find session context for connection {}", connectionId);
      messageConsumer.accept(ErrorResponse.connectionDoesNotExist(e.getMessage()));
      return null;
    }
  }

  /**
   * Retrieves the context values of every pivot of the active pivot manager.
   * <p>
   * If no context value manager has been configured, an empty map is returned.
   *
   * @return the context snapshots, by pivot id
   */
  private Map<String, IContextSnapshot> retrieveContextSnapshots() {
    // One snapshot per pivot id, taken afresh on every Parse and every executed query. The keys
    // come from a keySet, so they are distinct and toUnmodifiableMap's duplicate-key check never
    // fires.
    if (this.contextValueManager == null) {
      return Map.of();
    }
    return this.activePivotManager
        .getActivePivots()
        .keySet()
        .stream()
        .collect(
            Collectors.toUnmodifiableMap(
                Function.identity(), this.contextValueManager::getContextValues));
  }

  /**
   * Parameters are deserialized here only for the span attribute, and again in
   * handleStandardQuery. Unlike the simple path the exception is rethrown after being recorded, so
   * handleExecute sends the ErrorResponse; a failure while building the span happens outside the
   * try and reaches handleExecute without a span.
   */
  private void handlePortalExecution(
      final SessionContext sessionContext,
      final Portal portal,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer,
      final int maxRowCount) {
    final PreparedStatement statement =
        sessionContext.getPreparedStatement(portal.getStatementName());

    final Span querySpan = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Sql Bridge query")
        .setAttribute("sql-query", statement.getSqlQuery())
        .setAttribute("sql-query-params", deserializeParameters(
            statement.getParameterTypes(),
            portal.getParameterFormatCodes(),
            portal.getParameters(),
            sessionContext.getTimeZone()).toString())
        .startSpan();

    try (final Scope scope = querySpan.makeCurrent()) {
      // Using doHandlePortalExecution to give exception to the span
      this.doHandlePortalExecution(
          sessionContext,
          portal,
          statement,
          connectionId,
          messageConsumer,
          maxRowCount);
    } catch (Exception e) {
      querySpan.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      querySpan.end();
    }
  }

  /**
   * Execute never sends RowDescription, which is Describe's job, so the intercepted path sends
   * only rows and the completion. maxRowCount is not applied to intercepted rows: all are sent and
   * the portal is never suspended.
   */
  private void doHandlePortalExecution(
      final SessionContext sessionContext,
      final Portal portal,
      final PreparedStatement statement,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer,
      final int maxRowCount) {
    // Intercepted queries are answered directly, the others go through the SQL executor
    final InterceptedQuery interceptedQuery = InterceptedQuery.from(
        statement.getSqlQuery(),
        sessionContext,
        portal.getResultFormatCodes());
    if (interceptedQuery == null) {
      handleStandardQuery(sessionContext, portal, statement, connectionId, messageConsumer, maxRowCount);
    } else {
      interceptedQuery.getDataRows().forEach(messageConsumer);
      messageConsumer.accept(interceptedQuery.getCommandComplete());
    }
  }

  private void handleStandardQuery(
      final SessionContext sessionContext,
      final Portal portal,
      final PreparedStatement statement,
      final String connectionId,
      final Consumer<IPgServerMessage> messageConsumer,
      final int maxRowCount) {
    final String sqlQuery = statement.getSqlQuery();
    if (sqlQuery.isBlank()) {
      messageConsumer.accept(new EmptyQueryResponse());
    } else {
      // Each bound value is decoded with the statement's parameter type, the portal's format code
      // for it and the session time zone.
      final List<Object> parameters = deserializeParameters(
          statement.getParameterTypes(),
          portal.getParameterFormatCodes(),
          portal.getParameters(),
          sessionContext.getTimeZone());

      // A BasicPreparedSql built at Parse time is reused with the parameters; any other prepared
      // form falls back to executeQuery, which rewrites and parses the text again.
      final QueryResultWithPlans result =
          statement.getPreparedSql() instanceof final BasicPreparedSql preparedSql
              ? this.executePreparedQuery(preparedSql, parameters, sessionContext)
              : this.executeQuery(sqlQuery, parameters, connectionId);
      if (result.queryKind().belongsTo(SqlKind.QUERY)) {
        // Send all the data rows
        final List<FormatCode> formatCodes = FormatCode.getFormatCodes(
            result.result().fieldDescriptions().size(),
            portal.getResultFormatCodes());
        final Iterator<Object[]> dataIterator = result.result().result().iterator();
        final List<IPgDataType> dataTypes = result.result().fieldDescriptions().stream()
            .map(f -> getPgDataType(f.dataType()))
            .toList();
        final int numRows =
            this.sendDataRows(
                dataTypes, formatCodes, sessionContext.getTimeZone(), dataIterator, messageConsumer, maxRowCount);

        // Send completion message
        if (maxRowCount > 0) {
          portal.setResultIterator(dataIterator, dataTypes, formatCodes, sessionContext.getTimeZone());
          if (dataIterator.hasNext()) {
            portal.incrementNumRowsSent(numRows);
            messageConsumer.accept(PortalSuspended.INSTANCE);
          } else {
            // portal.completed receives this batch's count and its result is what the
            // CommandComplete tag reports.
            final int totalNumberRows = portal.completed(numRows);
            messageConsumer.accept(CommandComplete.selectComplete(totalNumberRows));
          }
        } else {
          // With no limit sendDataRows has drained the iterator, so the query completes with this
          // call's count.
          messageConsumer.accept(CommandComplete.selectComplete(numRows));
        }
      } else if (result.queryKind() == SqlKind.SET_OPTION) {
        handleSetQueryResult(result, sessionContext, messageConsumer, sqlQuery);
      } else {
        // The statement has already run; handleExecute turns this into an ErrorResponse.
        throw new UnsupportedSqlQueryException(
            sqlQuery,
            ErrorCode.PROHIBITED_SQL_STATEMENT_ATTEMPTED,
            "Unknown query kind: " + result.queryKind());
      }
    }
  }

  /**
   * Continues with the data types, format codes and time zone saved on the first Execute, so later
   * batches are encoded like the first, but with this Execute's row limit, where 0 sends
   * everything that remains.
   */
  private void handlePortalSuspension(
      final Portal portal,
      final Consumer<IPgServerMessage> messageConsumer,
      final int maxRowCount) {
    final Iterator<Object[]> dataIterator = portal.getResultIterator();
    final int numRows =
        this.sendDataRows(
            portal.getDataTypes(),
            portal.getFormatCodes(),
            portal.getTimeZone(),
            dataIterator,
            messageConsumer,
            maxRowCount);
    if (dataIterator.hasNext()) {
      portal.incrementNumRowsSent(numRows);
      messageConsumer.accept(PortalSuspended.INSTANCE);
    } else {
      final int totalNumberRows = portal.completed(numRows);
      messageConsumer.accept(CommandComplete.selectComplete(totalNumberRows));
    }
  }

  /**
   * The rewrite may call executeQuery recursively for oid lookups; that lookup SQL contains no
   * "::regclass", so the recursion stops after one level. The interrupter is reset after rewriting
   * and just before the executor runs.
   */
  private QueryResultWithPlans executeQuery(final String sqlQuery,
                                            final List<Object> parameters,
                                            final String connectionId) {
    final IAtotiSqlExecutor sqlExecutor = this.sqlExecutorManager.getSqlExecutor();

    SessionContext sessionContext = this.sessionContextManager.getContextFromConnectionId(connectionId);
    String rewrittenSqlQuery = rewriteQuery(sqlQuery, connectionId);
    sessionContext.getInterrupter().reset();
    return sqlExecutor.execSql(
        rewrittenSqlQuery,
        retrieveContextSnapshots(),
        parameters,
        contextVariables(sessionContext),
        sessionContext.getInterrupter());
  }

  /**
   * Context snapshots are not passed here; the prepared form received them when it was built at
   * Parse time.
   */
  private QueryResultWithPlans executePreparedQuery(
      final BasicPreparedSql preparedSql,
      final List<Object> parameters,
      final SessionContext sessionContext) {
    // As in executeQuery, only a cancel request received while the query runs interrupts it.
    sessionContext.getInterrupter().reset();
    return this.sqlExecutorManager.getSqlExecutor().execPreparedSql(
        preparedSql, parameters, contextVariables(sessionContext), sessionContext.getInterrupter());
  }

  /**
   * Map.of rejects null values, so the session's user and database must both be non-null or this
   * throws. The schema, search path and version are fixed values, not session parameters.
   */
  private static Map<String, Object> contextVariables(final SessionContext sessionContext) {
    return Map.of(
        DataContext.Variable.USER.camelName, sessionContext.getUser(),
        "currentSchema", "atoti",
        "currentDatabase", sessionContext.getDatabase(),
        "search_path", DEFAULT_SEARCH_PATH,
        "version", SERVER_VERSION);
  }

  /**
   * Describes the rows of a prepared statement: a blank or SET statement returns none.
   */
  private static IPgServerMessage rowDescriptionOrNoData(
      final IPreparedSql preparedSql, final short[] resultFormatCodes) {
    // Only a BasicPreparedSql carries field descriptions; any other prepared form is described as
    // returning no rows.
    if (preparedSql instanceof final BasicPreparedSql basicPreparedSql) {
      final List<FieldDescription> fieldDescriptions = basicPreparedSql.fieldDescriptions();
      return new RowDescription(
          fieldDescriptions, FormatCode.getFormatCodes(fieldDescriptions.size(), resultFormatCodes));
    }
    return new NoData();
  }

  /**
   * Runs before both simple execution and Parse, so both paths see the same rewritten text.
   */
  private String rewriteQuery(final String sqlQuery, String connectionId) {
    return fixRegclass(sqlQuery, connectionId);
  }

  /**
   * Replaces each quoted table name followed by "::regclass" with that table's oid, looked up
   * through a nested query on pg_catalog.pg_class, and casts it to varchar. For example,
   * "'foo'::regclass" becomes "16384::varchar" when the lookup returns 16384. The loop ends once
   * every "::regclass" left in the query has been examined.
   */
  private String fixRegclass(final String sqlQuery, String connectionId) {
    int index = sqlQuery.indexOf("::regclass");
    String rewrittenQuery = sqlQuery;
    while(index != -1) {
      // The nearest quote before "::regclass" must sit immediately before it; otherwise the
      // occurrence is skipped and the search continues after it. In "x::regclass" the preceding
      // character is x, so it is left untouched.
      final int end = rewrittenQuery.lastIndexOf("'", index);
      if (end != index - 1) {
        index = rewrittenQuery.indexOf("::regclass", index + 1);
        continue;
      }
      // The opening quote is the previous quote before the closing one; the text between them is
      // the table name.
      final int start = rewrittenQuery.lastIndexOf("'", end - 1);
      final String table = rewrittenQuery.substring(start + 1, end);
      final String oidQuery = "SELECT oid FROM pg_catalog.pg_class WHERE relname = ?";
      // Only the first row of the lookup is read and its first column taken as the oid.
      final Object[] oid = executeQuery(oidQuery, List.of(table), connectionId).result().result().first();
      // String.replace swaps every occurrence of this exact quoted literal, so repeated references
      // to the same table are all rewritten at once.
      rewrittenQuery = rewrittenQuery.replace("'"+table+"'::regclass", oid[0] + "::varchar");
      // Replacements change the text's length, so the search restarts from the beginning;
      // rewritten literals no longer match and skipped unquoted ones are skipped again, so each
      // pass either removes an occurrence or moves past one.
      index = rewrittenQuery.indexOf("::regclass");
    }
    return rewrittenQuery;
  }

  /**
   * Returns the number of rows sent in this call only. A limit of 0 sends until the iterator is
   * exhausted; with a limit of 2 and 5 remaining rows it sends 2 and leaves the iterator with rows
   * still to read, which callers test with hasNext.
   */
  private int sendDataRows(
      final List<IPgDataType> dataTypes,
      final List<FormatCode> formatCodes,
      final ZoneId timeZone,
      final Iterator<Object[]> dataIterator,
      final Consumer<IPgServerMessage> messageConsumer,
      final int maxRowCount) {
    int numRows = 0;
    while (dataIterator.hasNext() && (maxRowCount == 0 || numRows < maxRowCount)) {
      final Object[] row = dataIterator.next();
      messageConsumer.accept(new DataRow(row, dataTypes, formatCodes, timeZone));
      ++numRows;
    }
    return numRows;
  }

  /**
   * The cast relies on callers having checked that the query kind is SET_OPTION. A null value, as
   * Calcite gives for RESET, removes the parameter; a literal value is stored in its converted
   * form; any other value, such as an identifier, is rejected.
   */
  private void handleSetQueryResult(
      final QueryResultWithPlans result,
      final SessionContext sessionContext,
      final Consumer<IPgServerMessage> messageConsumer,
      final String sqlQuery) {
    final SqlSetOption setQuery = (SqlSetOption) result.parsedQuery();
    if (setQuery.getValue() == null) {
      sessionContext.unsetParameter(setQuery.getName().getSimple());
      messageConsumer.accept(CommandComplete.setComplete());
    } else {
      if (!(setQuery.getValue() instanceof final SqlLiteral sqlLiteral)) {
        throw new UnsupportedSqlQueryException(
            sqlQuery,
            ErrorCode.PROHIBITED_SQL_STATEMENT_ATTEMPTED,
            "Unsupported argument in SET query: " + setQuery.getValue());
      }
      sessionContext.setParameter(setQuery.getName().getSimple(), sqlLiteral.toValue());
      messageConsumer.accept(CommandComplete.setComplete());
    }
  }
}
