/*
 * Periodically pushes a pong frame to every open physical websocket session. A scheduler and
 * executor are fetched reflectively from an optional pool class when it is present; otherwise a
 * local daemon single-thread scheduler and the common fork-join pool are used. The scheduler only
 * triggers each tick, the sending runs on the executor, and a lock keeps a new pass from starting
 * while the previous one is still sending.
 */
package com.ixdaro.web.spring.internal.websocket.endpoint;

import com.ixdaro.tech.concurrency.internal.lock.TryLock;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Utility class to manage timer lifecycle, use global scheduler from {@code AtotiPools} if exists, else fallback to local ones.
 */
public class HeartBeatTaskScheduler {
    private static final Logger logger = Logger.getLogger(HeartBeatTaskScheduler.class.getName());

    /**
     * Built per instance, so with the fallback each schedule call starts its own daemon thread,
     * which does not keep the JVM alive.
     */
    protected final ScheduledExecutorService scheduledExecutorService = getObjectFromAtotiPools("getSchedulerService",
            () -> Executors.newScheduledThreadPool(1, r -> {
                final Thread t = new Thread(r, "atoti-heartbeat-scheduler");
                t.setDaemon(true);
                return t;
            }));

    protected final ExecutorService executorService = getObjectFromAtotiPools("commonPool", ForkJoinPool::commonPool);

    @SuppressWarnings("unchecked")
    protected static <T> T getObjectFromAtotiPools(String methodName, Supplier<T> fallBackSupplier) {
        String atotiPoolClassName = "com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools";
        // Only a missing class leads to the fallback; if the class exists but the method is absent
        // or the call fails, the error is wrapped and thrown, failing construction.
        try {
            Class<?> atotiPoolsClass = Class.forName(atotiPoolClassName);
            try {
                Method getter = atotiPoolsClass.getMethod(methodName);
                return (T) getter.invoke(null);
            } catch (Exception e) {
                throw new IxdaRoRuntimeException(e);
            }
        } catch (ClassNotFoundException e) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "Cannot find class " + atotiPoolClassName, e);
            }
            return fallBackSupplier.get();
        }
    }

    public static ScheduledFuture<?> schedule(Supplier<Collection<WebSocketSession>> sessionsSupplier, long period, TimeUnit unit) {
        final HeartBeatTaskScheduler scheduler = new HeartBeatTaskScheduler();
        return scheduler.scheduledExecutorService.scheduleAtFixedRate(new HeartBeatTask(scheduler.executorService, sessionsSupplier), period, period, unit);
    }

    protected static class HeartBeatTask implements Runnable {
        protected final ExecutorService executor;
        protected final TryLock lock = new TryLock();
        protected final Supplier<Collection<WebSocketSession>> sessionsSupplier;

        public HeartBeatTask(ExecutorService executor, Supplier<Collection<WebSocketSession>> sessionsSupplier) {
            super();
            this.sessionsSupplier = sessionsSupplier;
            this.executor = executor;
        }

        @Override
        public void run() {
            final Collection<WebSocketSession> sessions = sessionsSupplier.get();
            // While the previous pass still holds the lock this tick is skipped, not queued; a
            // null or empty collection also skips it.
            if (sessions != null && !sessions.isEmpty() && this.lock.tryLock()) {
                this.executor.execute(() -> {
                    try {
                        sessions.forEach(this::sendHeartBeatMessage);
                    } finally {
                        // Released in finally so a failing send does not block every later tick.
                        lock.unlock();
                    }
                });
            }
        }

        protected void sendHeartBeatMessage(WebSocketSession session) {
            try {
                // Locks the same session monitor as the JSON sender, so a pong never interleaves
                // with a text frame on that connection.
                synchronized (session) {
                    if (session.isOpen()) {
                        session.sendMessage(new PongMessage());
                    }
                }
            } catch (IOException e) {
                // An IO failure on one session is only logged, so the pass continues with the
                // remaining sessions.
                logger.log(Level.FINER, "{0} unable to send {1}", new Object[]{session, PongMessage.class});
            }
        }
    }
}
