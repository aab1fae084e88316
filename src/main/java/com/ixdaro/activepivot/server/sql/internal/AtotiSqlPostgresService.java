/*
 * Runs a TCP listener inside a Spring application that exchanges Pg protocol messages with clients
 * and runs their SQL through an executor manager built over the cube manager. Spring Integration
 * wires the path: the connection factory accepts sockets, the shared MessageSerializer decodes
 * frames, the inbound adapter puts them on a direct channel, and PgMessageHandler on that channel
 * passes them to PgServer and can write replies through the same factory. One
 * SessionContextManager is shared by the serializer, every connection and PgServer; a connection's
 * context is created on its open event and removed on its close event. When SSL is configured,
 * each accepted socket is wrapped in PgSocket so that changeToSsl can later swap it for an
 * encrypted socket in place.
 */
package com.ixdaro.activepivot.server.sql.internal;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.postgre.internal.SessionContextManager;
import com.ixdaro.activepivot.postgre.internal.catalog.PgCatalog;
import com.ixdaro.activepivot.postgre.internal.information.InformationSchema;
import com.ixdaro.activepivot.postgre.private_.parser.PostgreSqlEngine;
import com.ixdaro.activepivot.server.sql.internal.pg.MessageSerializer;
import com.ixdaro.activepivot.server.sql.internal.pg.PgMessageHandler;
import com.ixdaro.activepivot.server.sql.internal.pg.PgServer;
import com.ixdaro.activepivot.server.sql.internal.pg.PgTcpConnection;
import com.ixdaro.activepivot.server.sql.private_.ssl.PgListenerSsl;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.ISqlExecutorManager;
import com.ixdaro.activepivot.sql.internal.SqlExecutorManager;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.config.EnableIntegration;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.ip.dsl.Tcp;
import org.springframework.integration.ip.tcp.connection.AbstractServerConnectionFactory;
import org.springframework.integration.ip.tcp.connection.AbstractTcpConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnection;
import org.springframework.integration.ip.tcp.connection.TcpConnectionCloseEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionOpenEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerExceptionEvent;
import org.springframework.integration.ip.tcp.connection.TcpConnectionServerListeningEvent;
import org.springframework.integration.ip.tcp.connection.TcpNetConnection;
import org.springframework.integration.ip.tcp.connection.TcpNetConnectionSupport;
import org.springframework.integration.ip.tcp.connection.TcpNetServerConnectionFactory;
import org.springframework.integration.ip.tcp.connection.TcpSocketFactorySupport;
import org.springframework.messaging.MessageChannel;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetailsService;

@Configuration
@EnableIntegration
@Lazy(value = false)
@RequiredArgsConstructor
public class AtotiSqlPostgresService {

  /**
   * Name under which inboundChannel() is registered; it is public so the channel can be referred
   * to by name outside this class.
   */
  public static final String INBOUND_CHANNEL = "inboundChannel";

  private final IActivePivotManager activePivotManager;
  /**
   * May be null; it is handed to PgServer as is, along with userDetailsService.
   */
  private final @Nullable AuthenticationManager authenticationManager;
  private final @Nullable UserDetailsService userDetailsService;
  private final ISecurityFacade securityFacade = Registry.create(ISecurityFacade.class);
  private final IContextValueManager contextValueManager;
  private final SqlBridgeConfig.SqlBridgeProperties sqlBridgeProperties;
  /**
   * Either plain or PgListenerSsl.Encrypted; only the Encrypted variant makes the factory wrap
   * sockets, and isEnabled() is passed on to PgServer.
   */
  private final PgListenerSsl ssl;

  /**
   * If the TCP server could not bind its port, this is the exception that explains why. {@code
   * null} once the listener is up. It is exposed by {@link #listenerFailure()}.
   */
  private volatile @Nullable Throwable listenerFailure;

  @Bean
  IntegrationFlow inboundAdapter() {
    // Reads each decoded message from connections of the shared factory and sends it to the
    // inbound channel; this adapter only receives and never writes back itself.
    return IntegrationFlow.from(Tcp.inboundAdapter(serverConnectionFactory()))
        .channel(inboundChannel())
        .get();
  }

  @Bean
  IntegrationFlow outboundAdapter() {
    // The handler forwards to PgServer; giving it the same connection factory lets it reach the
    // connections that this factory accepted.
    final var messageHandler = new PgMessageHandler(pgServer());
    messageHandler.setConnectionFactory(serverConnectionFactory());
    // Because the channel is a DirectChannel, handle() runs on the thread that sent the message
    // into it, with no queue in between.
    return IntegrationFlow.from(inboundChannel()).handle(messageHandler).get();
  }

  @Bean
  AbstractServerConnectionFactory serverConnectionFactory() {
    // Listens on the configured port; a bind failure is not thrown from here but arrives as a
    // TcpConnectionServerExceptionEvent, recorded by handleServerException.
    TcpNetServerConnectionFactory factory =
        new TcpNetServerConnectionFactory(sqlBridgeProperties.getPort());
    // One serializer bean both decodes and encodes, so both directions work against the same
    // SessionContextManager.
    factory.setSerializer(messageSerializer());
    factory.setDeserializer(messageSerializer());
    // false keeps a connection open for many messages instead of closing it after one exchange, so
    // a client session spans its queries.
    factory.setSingleUse(false);
    // Replaces the default connection type so that every accepted socket becomes a PgTcpConnection
    // holding the shared session context manager.
    factory.setTcpNetConnectionSupport(new DataTcpNetConnectionSupport(sessionContextManager()));
    // Only the Encrypted variant installs the socket wrappers; with a plain setting the factory
    // keeps its default sockets, on which changeToSsl does not exist.
    if (this.ssl instanceof PgListenerSsl.Encrypted encrypted) {
      factory.setTcpSocketFactorySupport(new PgTcpSocketFactorySupport(encrypted));
    }
    return factory;
  }

  /**
   * Returns the TCP port this server is listening on, or empty if it is not (or no longer)
   * listening.
   */
  public OptionalInt listeningPort() {
    AbstractServerConnectionFactory factory = serverConnectionFactory();
    // The listening flag is checked first, so a failed bind or a stopped server yields empty
    // instead of the configured port.
    return factory.isListening() ? OptionalInt.of(factory.getPort()) : OptionalInt.empty();
  }

  /**
   * @return the exception that prevented the TCP server from binding its port, or empty once the
   *     listener is up.
   */
  public Optional<Throwable> listenerFailure() {
    return Optional.ofNullable(this.listenerFailure);
  }

  /** Records and logs a failure of the TCP server listener, such as a port that cannot be bound. */
  @EventListener
  void handleServerException(TcpConnectionServerExceptionEvent e) {
    // The identity check works because serverConnectionFactory() returns the one bean here; events
    // from any other TCP factory in the context are ignored.
    if (e.getSource() == serverConnectionFactory()) {
      // The field is volatile: it is written on the thread that publishes the event and read by
      // listenerFailure() on callers' threads.
      this.listenerFailure = e.getCause();
      SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER
          .atError()
          .setCause(e.getCause())
          .log(
              () ->
                  "The SQL Bridge listener could not bind port "
                      + this.sqlBridgeProperties.getPort()
                      + ". Power BI and Tableau clients cannot connect, and the Tableau and Power BI"
                      + " file endpoints answer 503, until the application is restarted on a free"
                      + " port ('atoti.server.sql-bridge.port', 0 for one picked by the operating"
                      + " system). The rest of the application is unaffected.");
    }
  }

  /** Clears a previous failure once the server is listening. */
  @EventListener
  void handleServerListening(TcpConnectionServerListeningEvent e) {
    // Only events from this factory reset the field, so listenerFailure() turns empty once this
    // listener reports that it is listening.
    if (e.getSource() == serverConnectionFactory()) {
      this.listenerFailure = null;
    }
  }

  @Bean(name = INBOUND_CHANNEL)
  MessageChannel inboundChannel() {
    // A DirectChannel holds no messages: send() calls the subscribed handler directly on the
    // sending thread.
    return new DirectChannel();
  }

  @Bean
  MessageSerializer messageSerializer() {
    // Holds the same SessionContextManager as the connections and PgServer, whose contexts are
    // keyed by the connection id and deserializer state key registered in handleConnectionEvents.
    return new MessageSerializer(sessionContextManager());
  }

  @Bean
  ISqlExecutorManager sqlExecutorManager() {
    // Both settings come from the SQL bridge properties; the decimal precision is read from their
    // pbit group.
    final IAtotiSqlExecutor.LevelNameMode levelNameMode = this.sqlBridgeProperties.getLevelNameMode();
    final int decimalPrecision = this.sqlBridgeProperties.getPbit().getDecimalPrecision();
    // getSqlExecutor() on this manager is what builds the schema, which lets
    // tryBuildSchemaWhenApplicationIsReady force it at startup.
    return new SqlExecutorManager(
        activePivotManager,
        new PostgreSqlEngine(),
        List.of(PgCatalog.buildSchema(), InformationSchema.buildSchema()),
        levelNameMode,
        decimalPrecision);
  }

  @Bean
  PgServer pgServer() {
    // PgServer receives the same session context manager and executor manager beans as the rest of
    // this class, plus the nullable authentication pieces unchanged.
    return PgServer.builder()
        .sessionContextManager(sessionContextManager())
        .activePivotManager(activePivotManager)
        .sqlExecutorManager(sqlExecutorManager())
        .authenticationManager(this.authenticationManager)
        .userDetailsService(this.userDetailsService)
        .contextValueManager(this.contextValueManager)
        .securityFacade(this.securityFacade)
        .sqlBridgeProperties(this.sqlBridgeProperties)
        .sslEnabled(this.ssl.isEnabled())
        .build();
  }

  @EventListener
  void tryBuildSchemaWhenApplicationIsReady(ApplicationReadyEvent ignored) {
    // Runs only if the cube manager is already STARTED when the application is ready; in any other
    // state nothing is built here.
    if (activePivotManager.getStatus() == IAgent.State.STARTED) {
      try {
        // Called only for its side effect of building the executor and its schema early; the
        // returned executor is discarded.
        sqlExecutorManager().getSqlExecutor();
      } catch (RuntimeException e) {
        // A failure here is only logged so that it does not prevent the application from starting.
        SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER.error(
            "Could not build the SQL Bridge schema on application startup. The BI adapter will"
                + " report this error to its clients; the rest of the application is unaffected.",
            e);
      }
    }
  }

  @Bean
  SessionContextManager sessionContextManager() {
    // A single manager for all connections; an entry lives from a connection's open event to its
    // close event.
    return new SessionContextManager();
  }

  /**
   * When a connection is opened a session context is created for it. When a connection is closed
   * its session context is removed for freeing resources.
   *
   * @param connectionEvent {@link TcpConnectionEvent}
   */
  @EventListener
  void handleConnectionEvents(TcpConnectionEvent connectionEvent) {
    SessionContextManager sessionContextManager = sessionContextManager();
    // On open, a context is registered under the connection id together with that connection's
    // deserializer state key.
    if (connectionEvent instanceof TcpConnectionOpenEvent connectionOpenEvent) {
      TcpConnection connection = (TcpConnection) connectionOpenEvent.getSource();
      sessionContextManager.createNewSessionContext(
          connection.getConnectionId(), connection.getDeserializerStateKey());
      // The facade's security details are cleared each time a connection opens.
      securityFacade.clearSecurityDetails();
    } else if (connectionEvent instanceof TcpConnectionCloseEvent connectionCloseEvent) {
      // Removal is by connection id alone; any other TcpConnectionEvent subtype matches neither
      // branch and is ignored.
      sessionContextManager.removeSessionContext(connectionCloseEvent.getConnectionId());
    }
  }

  /**
   * Connection support handed to the factory; it keeps one SessionContextManager and passes it to
   * every connection it creates.
   */
  @RequiredArgsConstructor
  private static final class DataTcpNetConnectionSupport extends AbstractTcpConnectionSupport
      implements TcpNetConnectionSupport {

    private final SessionContextManager sessionContextManager;

    @Override
    public TcpNetConnection createNewConnection(
        Socket socket,
        boolean server,
        boolean lookupHost,
        @Nullable ApplicationEventPublisher applicationEventPublisher,
        String connectionFactoryName) {
      // Each accepted socket, a PgSocket when SSL is configured, becomes a PgTcpConnection sharing
      // the session context manager.
      return new PgTcpConnection(
          socket,
          server,
          lookupHost,
          applicationEventPublisher,
          connectionFactoryName,
          this.sessionContextManager);
    }
  }

  /**
   * Binds a normal socket through the platform default factory and wraps it in PgServerSocket;
   * each overload passes its port, backlog and address arguments through unchanged.
   */
  @RequiredArgsConstructor
  private static class PgServerSocketFactory extends ServerSocketFactory {
    final PgListenerSsl.Encrypted ssl;

    @Override
    public ServerSocket createServerSocket(final int port) throws IOException {
      // A port of 0 is passed through as is, so the platform picks a free port.
      final ServerSocket serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
      return new PgServerSocket(this.ssl, serverSocket);
    }

    @Override
    public ServerSocket createServerSocket(final int port, final int backlog) throws IOException {
      final ServerSocket serverSocket =
          ServerSocketFactory.getDefault().createServerSocket(port, backlog);
      return new PgServerSocket(this.ssl, serverSocket);
    }

    @Override
    public ServerSocket createServerSocket(
        final int port, final int backlog, final InetAddress ifAddress) throws IOException {
      final ServerSocket serverSocket =
          ServerSocketFactory.getDefault().createServerSocket(port, backlog, ifAddress);
      return new PgServerSocket(this.ssl, serverSocket);
    }
  }

  /**
   * Plugs the SSL-aware server socket factory into Spring Integration; every call returns a new
   * PgServerSocketFactory.
   */
  private record PgTcpSocketFactorySupport(PgListenerSsl.Encrypted ssl)
      implements TcpSocketFactorySupport {

    @Override
    public ServerSocketFactory getServerSocketFactory() {
      return new PgServerSocketFactory(ssl);
    }

    @Override
    public SocketFactory getSocketFactory() {
      // This factory only accepts connections, so asking it for a client socket factory throws
      // IllegalStateException.
      throw new IllegalStateException("Should not be called");
    }
  }

  /**
   * Server socket whose accept() returns PgSocket wrappers; the other overridden methods pass
   * straight to the underlying socket that the factory bound.
   */
  private static class PgServerSocket extends ServerSocket {

    private final PgListenerSsl.Encrypted ssl;
    private final ServerSocket underlyingServerSocket;

    public PgServerSocket(final PgListenerSsl.Encrypted ssl, final ServerSocket underlyingServerSocket)
        throws IOException {
      // super() creates an unbound base socket; the listening state is held by
      // underlyingServerSocket, which receives bind, close, timeout and option calls.
      super();
      this.ssl = ssl;
      this.underlyingServerSocket = underlyingServerSocket;
    }

    @Override
    public Socket accept() throws IOException {
      // Blocks on the underlying socket, then wraps the accepted plain socket; no handshake starts
      // here, it waits for changeToSsl.
      return new PgSocket(this.ssl, this.underlyingServerSocket.accept());
    }

    @Override
    public void bind(final SocketAddress endpoint) throws IOException {
      // The factory has already bound the underlying socket, and bind requests go to it rather
      // than to the unbound base socket.
      this.underlyingServerSocket.bind(endpoint);
    }

    @Override
    public void bind(final SocketAddress endpoint, final int backlog) throws IOException {
      this.underlyingServerSocket.bind(endpoint, backlog);
    }

    @Override
    public InetAddress getInetAddress() {
      return this.underlyingServerSocket.getInetAddress();
    }

    @Override
    public int getLocalPort() {
      return this.underlyingServerSocket.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
      return this.underlyingServerSocket.getLocalSocketAddress();
    }

    @Override
    public void close() throws IOException {
      // Closing releases the real listening port; a thread blocked in accept() on it then fails
      // with a SocketException.
      this.underlyingServerSocket.close();
    }

    @Override
    public ServerSocketChannel getChannel() {
      return this.underlyingServerSocket.getChannel();
    }

    @Override
    public boolean isBound() {
      return this.underlyingServerSocket.isBound();
    }

    @Override
    public boolean isClosed() {
      return this.underlyingServerSocket.isClosed();
    }

    @Override
    public void setReuseAddress(final boolean on) throws SocketException {
      this.underlyingServerSocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
      return this.underlyingServerSocket.getReuseAddress();
    }

    @Override
    public void setPerformancePreferences(
        final int connectionTime, final int latency, final int bandwidth) {
      this.underlyingServerSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public <T> ServerSocket setOption(final SocketOption<T> option, final T value)
        throws IOException {
      return this.underlyingServerSocket.setOption(option, value);
    }

    @Override
    public <T> T getOption(final SocketOption<T> option) throws IOException {
      return this.underlyingServerSocket.getOption(option);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
      return this.underlyingServerSocket.supportedOptions();
    }

    @Override
    public void setSoTimeout(final int timeout) throws SocketException {
      // The timeout has to go to the underlying socket because that is where accept() blocks.
      this.underlyingServerSocket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws IOException {
      return this.underlyingServerSocket.getSoTimeout();
    }

    @Override
    public void setReceiveBufferSize(final int size) throws SocketException {
      this.underlyingServerSocket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
      return this.underlyingServerSocket.getReceiveBufferSize();
    }
  }

  /**
   * SSLSocket that first carries plain traffic through underlyingSocket and can later swap in the
   * socket returned by the SSL upgrade; every I/O and option call follows whichever socket is
   * current.
   */
  public static class PgSocket extends SSLSocket {

    final PgListenerSsl.Encrypted ssl;
    /**
     * Not final because changeToSsl replaces it with the upgraded socket.
     */
    private Socket underlyingSocket;

    public PgSocket(final PgListenerSsl.Encrypted ssl, final Socket underlyingSocket) {
      // super() gives an unconnected base SSLSocket; it carries no traffic, since the I/O methods
      // below all delegate.
      super();
      this.ssl = ssl;
      this.underlyingSocket = underlyingSocket;
    }

    @Override
    public void connect(final SocketAddress endpoint) throws IOException {
      this.underlyingSocket.connect(endpoint);
    }

    @Override
    public void connect(final SocketAddress endpoint, final int timeout) throws IOException {
      this.underlyingSocket.connect(endpoint, timeout);
    }

    @Override
    public void bind(final SocketAddress endpoint) throws IOException {
      this.underlyingSocket.bind(endpoint);
    }

    @Override
    public InetAddress getInetAddress() {
      return this.underlyingSocket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
      return this.underlyingSocket.getLocalAddress();
    }

    @Override
    public int getPort() {
      return this.underlyingSocket.getPort();
    }

    @Override
    public int getLocalPort() {
      return this.underlyingSocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
      return this.underlyingSocket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
      return this.underlyingSocket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
      return this.underlyingSocket.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Returns the current socket's stream; a stream fetched before changeToSsl came from the
      // earlier socket, so it has to be fetched again to read through the upgraded one.
      return this.underlyingSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return this.underlyingSocket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(final boolean on) throws SocketException {
      this.underlyingSocket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
      return this.underlyingSocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(final boolean on, final int linger) throws SocketException {
      this.underlyingSocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
      return this.underlyingSocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(final int data) throws IOException {
      this.underlyingSocket.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(final boolean on) throws SocketException {
      this.underlyingSocket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
      return this.underlyingSocket.getOOBInline();
    }

    @Override
    public void setKeepAlive(final boolean on) throws SocketException {
      this.underlyingSocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
      return this.underlyingSocket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(final int trafficClass) throws SocketException {
      this.underlyingSocket.setTrafficClass(trafficClass);
    }

    @Override
    public int getTrafficClass() throws SocketException {
      return this.underlyingSocket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(final boolean on) throws SocketException {
      this.underlyingSocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
      return this.underlyingSocket.getReuseAddress();
    }

    @Override
    public void close() throws IOException {
      this.underlyingSocket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
      this.underlyingSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
      this.underlyingSocket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
      return this.underlyingSocket.isConnected();
    }

    @Override
    public boolean isBound() {
      return this.underlyingSocket.isBound();
    }

    @Override
    public boolean isClosed() {
      return this.underlyingSocket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
      return this.underlyingSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
      return this.underlyingSocket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(
        final int connectionTime, final int latency, final int bandwidth) {
      this.underlyingSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public <T> Socket setOption(final SocketOption<T> option, final T value) throws IOException {
      return this.underlyingSocket.setOption(option, value);
    }

    @Override
    public <T> T getOption(final SocketOption<T> option) throws IOException {
      return this.underlyingSocket.getOption(option);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
      return this.underlyingSocket.supportedOptions();
    }

    @Override
    public void setSoTimeout(final int timeout) throws SocketException {
      this.underlyingSocket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
      return this.underlyingSocket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(final int size) throws SocketException {
      this.underlyingSocket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
      return this.underlyingSocket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(final int size) throws SocketException {
      this.underlyingSocket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
      return this.underlyingSocket.getReceiveBufferSize();
    }

    public void changeToSsl() throws IOException {
      // Refuses the upgrade when the connection cannot carry a handshake: closed, or either half
      // shut down, each checked on the current socket through the delegating methods.
      if (this.isClosed() || this.isInputShutdown() || this.isOutputShutdown()) {
        throw new IOException("Cannot upgrade to SSL: socket is closed or shutdown.");
      }
      // The old reference is overwritten, so afterwards every delegated call, including the SSL
      // methods below, reaches the upgraded socket; a second call would hand the already upgraded
      // socket to upgrade().
      this.underlyingSocket = this.ssl.upgrade(this.underlyingSocket);
    }

    @Override
    public String[] getSupportedCipherSuites() {
      // Before the upgrade, or if upgrade() returned a socket that is not an SSLSocket, the SSL
      // getters answer empty arrays, false or null and the setters do nothing.
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getSupportedCipherSuites();
      }
      // An empty array rather than null, so callers can iterate over the result without a null
      // check.
      return new String[0];
    }

    @Override
    public String[] getEnabledCipherSuites() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getEnabledCipherSuites();
      }
      return new String[0];
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.setEnabledCipherSuites(suites);
      }
    }

    @Override
    public String[] getSupportedProtocols() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getSupportedProtocols();
      }
      return new String[0];
    }

    @Override
    public String[] getEnabledProtocols() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getEnabledProtocols();
      }
      return new String[0];
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.setEnabledProtocols(protocols);
      }
    }

    @Override
    public @Nullable SSLSession getSession() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        // Null before the upgrade, as the nullable return type allows.
        return sslSocket.getSession();
      }
      return null;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.addHandshakeCompletedListener(listener);
      }
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.removeHandshakeCompletedListener(listener);
      }
    }

    @Override
    public void startHandshake() throws IOException {
      // Before the upgrade this does nothing, so no handshake is attempted on the plain socket.
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.startHandshake();
      }
    }

    @Override
    public void setUseClientMode(boolean mode) {
      // A mode set before changeToSsl is dropped, because no SSL socket exists yet to hold it.
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.setUseClientMode(mode);
      }
    }

    @Override
    public boolean getUseClientMode() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getUseClientMode();
      }
      // A plain socket reports false here; after the upgrade the real value comes from the SSL
      // socket.
      return false;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.setNeedClientAuth(need);
      }
    }

    @Override
    public boolean getNeedClientAuth() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getNeedClientAuth();
      }
      return false;
    }

    @Override
    public void setWantClientAuth(boolean want) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.setWantClientAuth(want);
      }
    }

    @Override
    public boolean getWantClientAuth() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getWantClientAuth();
      }
      return false;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        sslSocket.setEnableSessionCreation(flag);
      }
    }

    @Override
    public boolean getEnableSessionCreation() {
      if (this.underlyingSocket instanceof SSLSocket sslSocket) {
        return sslSocket.getEnableSessionCreation();
      }
      return false;
    }
  }
}
