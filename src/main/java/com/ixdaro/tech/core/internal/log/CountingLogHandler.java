package com.ixdaro.tech.core.internal.log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A log handler that counts log messages, and does nothing else.
 *
 * <ul>
 *   <li>This class is thread-safe.
 * </ul>
 */
public class CountingLogHandler extends Handler {

    /**
     * This is null when the handler is not attached to any logger; close() relies on that null.
     */
    private final Logger logger;

    /** Counting handler not attached to any logger. */
    public CountingLogHandler() {
        this.logger = null;
    }

    private CountingLogHandler(final Logger logger, final Level level) {
        // The level is set before the handler is attached, so no record can reach it under the
        // default level.
        this.setLevel(level);

        this.logger = logger;
        // The handler attaches itself to the logger inside the constructor, so the logger holds a
        // reference to it as soon as it is built.
        this.logger.addHandler(this);
    }

    /**
     * Creates a {@link CountingLogHandler} on the given logger.
     *
     * <p>You may need to handle {@link SecurityException} exception if the application runs under a
     * {@link SecurityManager} with security restrictions.
     */
    public static CountingLogHandler onLogger(final Logger logger, final Level level) {
        return new CountingLogHandler(logger, level);
    }

    /** The global number of calls to {@link #flush()}. */
    protected final AtomicLong flushCount = new AtomicLong(0);

    /**
     * Count published messages by level.
     *
     * <p>This implementation simply counts the number of messages published.
     */
    protected final ConcurrentMap<Level, AtomicLong> messageCounts = new ConcurrentHashMap<>();

    /**
     * A null record is ignored, and the handler's own level is not checked here, so every record
     * the logger passes on is counted.
     */
    @Override
    public void publish(final LogRecord logRecord) {
        if (logRecord != null) {
            AtomicLong count = messageCounts.get(logRecord.getLevel());

            if (count == null) {
                // Need to create the count
                count = new AtomicLong(0);
                // If two threads both miss on the first get, putIfAbsent keeps exactly one counter
                // and the losing thread adopts it, so no increment is lost.
                AtomicLong oldValue = messageCounts.putIfAbsent(logRecord.getLevel(), count);
                if (oldValue != null) {
                    count = oldValue;
                }
            }
            count.incrementAndGet();
        }
    }

    /**
     * Returns the number of messages published at the given level.
     *
     * @return The number of messages.
     */
    public long getMessageCount(final Level level) {
        final AtomicLong count = messageCounts.get(level);
        // A level that has never been published reports zero instead of failing on a missing
        // entry.
        return count == null ? 0 : count.get();
    }

    @Override
    public void flush() {
        flushCount.incrementAndGet();
    }

    @Override
    public void close() throws SecurityException {
        // Only detaches from the logger, so multiple calls are safe.
        if (logger != null) {
            // Removing a handler that is no longer attached has no effect, so close() may be
            // called more than once.
            logger.removeHandler(this);
        }
    }
}
