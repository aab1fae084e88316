package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 *
 * Holds information about a SQL transaction.<br>
 * Contains an ID and a creation time.
 *
 * This implementation is tailored for SQL transactions.
 */
@Value
@NonFinal
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlTransactionInfo implements ITransactionInformation {
    /**
     * The counter is shared by every instance in the JVM, so ids are unique within one process
     * only and restart at 1 after each restart.
     */
    private static final LongSupplier transactionId;
    private static final ITimeSupplier timeSupplier;

    static {
        var al = new AtomicLong(0L);
        // Increment happens before reading, so the first id issued is 1, never 0; safe to call
        // from several threads at once.
        transactionId = () -> al.incrementAndGet();
        timeSupplier = SystemTimeSupplier.INSTANCE;
    }

    long id;
    long creationTime;
    String branch;

    /** {@inheritDoc} */
    @Override
    public boolean isShadow() {
        return false;
    }

    /**
     * Creates a new SQL transaction information.
     * This info contains an auto-incremental ID and a creation time.
     * 
     * @param branch The branch of the information.
     */
    public static ITransactionInformation createNewTransactionInfo(final String branch) {
        // The id and the time are read separately, so a larger id does not guarantee a later
        // creation time under concurrency.
        return new SqlTransactionInfo(transactionId.getAsLong(), timeSupplier.currentTimeMillis(), branch);
    }
}
