package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.CounterMonitor;
import com.ixdaro.tech.core.internal.monitoring.impl.QuantityMonitor;
import com.ixdaro.tech.core.internal.monitoring.impl.ThroughputMonitor;

/**
 * Compound statistic that records the volume of data loaded / unloaded the different stores of an
 * ActivePivot schema.
 */
public class ActivePivotSchemaStatistics extends AbstractStatistics implements ITransactionListener<IActivePivotSchemaTransactionInfo> {

  /** The monitored schema. */
  final IInternalActivePivotSchema schema;

  /** Projection monitor. */
  final QuantityMonitor projectionMonitor = new QuantityMonitor("Projection Monitor");

  /** Quantity of processed projections monitor. */
  final QuantityMonitor transactionMonitor = new QuantityMonitor("Transaction Monitor");

  /** Transaction events monitor. */
  final CounterMonitor transactionEventMonitor =
      new CounterMonitor("Transaction Events", "STARTED", "COMMITTED", "ROLLEDBACK");

  /** Transaction throughput monitor. */
  final ThroughputMonitor throughputMonitor = new ThroughputMonitor("Throughput Monitor");

  /**
   * Constructor.
   *
   * @param schema The monitored schema.
   */
  public ActivePivotSchemaStatistics(final IInternalActivePivotSchema schema) {
    super("ActivePivot Schema Statistics");
    this.schema = schema;

    // Register monitors
    registerMonitoredStatistic(this.projectionMonitor, "TOTAL", "Projections - total");
    registerMonitoredStatistic(this.transactionMonitor, "COUNT", "Transaction count");
    registerMonitoredStatistic(
        this.transactionMonitor, "TOTAL", "Processed projections - total");
    registerMonitoredStatistic(
        this.transactionMonitor, "AVG", "Processed projections - average per transaction");
    registerMonitoredStatistic(this.transactionEventMonitor, "MAP", "Transaction events");
    registerMonitoredStatistic(
        throughputMonitor, "THROUGHPUT", "Processed projections - throughput per second");
  }

  @Override
  public void enable(final String monitorName) {
    super.enable(monitorName);

    // The transaction listener can be added as soon as one of the internal monitors is enabled
    manageTransactionListener();
  }

  @Override
  public void disable(final String monitorName) {
    super.disable(monitorName);

    // The transaction listener can be removed as soon as all the monitors are disabled
    manageTransactionListener();
  }

  /**
   * The listener is attached only while at least one of the internal monitors is enabled. The
   * contains checks prevent registering it twice.
   */
  protected void manageTransactionListener() {
    final boolean anyMonitorEnabled =
        isEnabled(this.transactionEventMonitor.getName())
            || isEnabled(this.transactionMonitor.getName())
            || isEnabled(this.projectionMonitor.getName())
            || isEnabled(this.throughputMonitor.getName());
    if (anyMonitorEnabled && !this.schema.getTransactionManager().getListeners().contains(this)) {
      this.schema.getTransactionManager().getListeners().add(this);
    } else if (!anyMonitorEnabled
        && this.schema.getTransactionManager().getListeners().contains(this)) {
      this.schema.getTransactionManager().getListeners().remove(this);
    }
  }

  @Override
  public void transactionCommitted(
      final String _txManagerId,
      final long _transactionId,
      final IActivePivotSchemaTransactionInfo _committedTransactionInfo) {
    // Compute the net added and the total processed quantities
    final long added =
        (long) _committedTransactionInfo.getContributionCount()
            - _committedTransactionInfo.getRemovalCount();
    // The net figure can be negative. For example, 10 contributions and 15 removals give added =
    // -5 and processed = 25.
    final long processed =
        (long) _committedTransactionInfo.getContributionCount()
            + _committedTransactionInfo.getRemovalCount();

    // From the projection monitor, the net added quantity is recorded
    this.projectionMonitor.recordQuantity(added);

    // Register transaction event
    this.transactionEventMonitor.increment("COMMITTED", 1L);

    // From the transaction monitor, the processed quantity and transaction count are recorded
    this.transactionMonitor.recordQuantity(processed);

    // From the throughput monitor, the processed quantity is recorded
    this.throughputMonitor.recordDelta(processed);
  }

  @Override
  public void transactionRolledBack(final String _commitManagerId, final long _transactionId) {
    // Register transaction event
    this.transactionEventMonitor.increment("ROLLEDBACK", 1L);
  }

  @Override
  public void transactionStarted(final String _commitManagerId, final long _transactionId) {
    // Register transaction event
    this.transactionEventMonitor.increment("STARTED", 1L);
  }

}
