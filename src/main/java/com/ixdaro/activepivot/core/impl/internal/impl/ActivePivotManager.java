package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotManagerDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.CatalogDescription;
import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.action.listener.IStructuralTransactionListener;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.agent.AAtomicAgent;
import com.ixdaro.tech.core.internal.collections.IdentityHashSet;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Implementation of the {@link IActivePivotManager} interface.
 *
 */
public class ActivePivotManager extends AAtomicAgent implements IInternalActivePivotManager {

    /** Class logger */
    private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotManager.class);
    /** Name of this manager */
    @Getter
    protected final String name;
    /** Managed schemas. Map structure is used to keep the inserted order. Map keys are unique. */
    @Getter
    protected final Map<String, ? extends IInternalActivePivotSchema> schemas;
    /** Managed catalogs. Map structure is used to keep the inserted order. Map keys are unique. */
    @Getter
    protected final Map<String, ICatalog> catalogs;
    /** Map linking activepivot ids to {@link IActivePivot} instances */
    @Getter
    protected final Map<String, IMultiVersionActivePivot> activePivots;
    /** Context of the creation of this manager. */
    private final CreationContext creationContext;
    /** Refresh and contribution policy to use to create contextValues and evaluate measures */
    private final IActivePivotFeedingPolicy feedingPolicy;
    /** Thread to check if some queries have timed out */
    protected CheckExpiredQueriesTask expiredQueriesTask;
    /** Structure of this manager */
    @Getter(AccessLevel.PACKAGE)
    private IActivePivotManagerStructure structure;

    /** Listeners of structural transactions*/
    private final Set<IStructuralTransactionListener> listeners = Collections.synchronizedSet(IdentityHashSet.create());

    /**
     * Constructor.
     *
     * @param name              name of the manager
     * @param structure         Description of this manager
     * @param schemas           {@link ActivePivotSchema} to manage, in the order they should be managed.
     * @param catalogs          {@link ICatalog} to manage
     * @param creationContext   Context of the creation of this manager.
     * @param feedingPolicy     Refresh and contribution policy of the manager
     */
    protected ActivePivotManager(
            final String name,
            final IActivePivotManagerStructure structure,
            final Map<String, ? extends IInternalActivePivotSchema> schemas,
            final Map<String, ICatalog> catalogs,
            final CreationContext creationContext,
            final IActivePivotFeedingPolicy feedingPolicy) {
        this.name = name;
        this.structure = structure;
        // Map.copyOf takes a snapshot, so later changes to the caller's maps do not reach this
        // manager; it also rejects null keys or values and drops the insertion order.
        this.catalogs = Map.copyOf(catalogs);
        // The pivot index below is built from the caller's original map, not this copy, so pivot
        // order follows the caller's schema order.
        this.schemas = Collections.unmodifiableMap(new LinkedHashMap<>(schemas));
        // Pivot ids are indexed once at construction; schemas are never added or removed
        // afterwards.
        this.activePivots = indexPivots(schemas);
        this.creationContext = creationContext;
        this.feedingPolicy = feedingPolicy;
    }

    /** Creates a manager with no schema and no catalog. */
    protected ActivePivotManager(
            final String name,
            final CreationContext creationContext,
            final IActivePivotFeedingPolicy feedingPolicy) {
        // This constructor leaves structure null, so the package getter returns null until
        // replacePreviousStructure is called.
        this.name = name;
        this.catalogs = Map.of();
        this.schemas = Map.of();
        this.activePivots = Map.of();
        this.creationContext = creationContext;
        this.feedingPolicy = feedingPolicy;
    }

    /**
     * Flattens every schema's pivots into one id-keyed map, keeping schema order then each
     * schema's pivot order.
     */
    private static Map<String, IMultiVersionActivePivot> indexPivots(final Map<String, ? extends IActivePivotSchema> schemas) {
        final Map<String, IInternalMultiVersionActivePivot> pivots = new LinkedHashMap<>();
        for (final IActivePivotSchema schema : schemas.values()) {
            for (final String pivotId : schema.getPivotIds()) {
                // A duplicate id is only logged: the pivot from the later schema replaces the
                // earlier one, so the earlier pivot cannot be reached through this map.
                if (null != pivots.put(pivotId, (IInternalMultiVersionActivePivot) schema.retrieveActivePivot(pivotId))) {
                    ActivePivotManager.LOGGER.log(
                            Level.WARNING,
                            "There are more than one activepivot instance with the same id {0}. Undesired configuration.",
                            pivotId);
                }
            }
        }
        // Read-only view, so callers of getActivePivots cannot change which pivots the expiry task
        // polls.
        return Collections.unmodifiableMap(pivots);
    }

    /**
     * Replace current description of the manager by the given one. Use to record a structural transaction.
     * @param nextStructure Next description of the manager.
     */
    public synchronized void replacePreviousStructure(final IActivePivotManagerStructure nextStructure) {
        // Synchronized on the manager so a structural transaction replaces the structure as one
        // step with respect to other synchronized manager methods.
        this.structure = nextStructure;
    }

    @Override
    public String getActivePivotVersion() {
        return "6.1.16";
    }

    @Override
    public String getType() {
        return "ActivePivotManager";
    }

    /**
     * Initialize the schemas.
     * Called before a manager is started. Calls init on the
     * managed schemas.
     */
    @Override
    public void doInit(final Properties props) throws AgentException {
        // A null argument becomes an empty Properties, so schemas always receive a non-null
        // object.
        this.properties = props == null ? new Properties() : props;
        for (final IInternalActivePivotSchema schema : this.schemas.values()) {
            schema.init(this.properties);
        }

        ActivePivotManager.LOGGER.log(Level.INFO, "[{0}]: Initialized", this.name);

    }

    @Override
    protected void doStart(final IAgent.State previousState) throws AgentException {
        final List<String> failedSchemas = new ArrayList<>();
        final List<AgentException> schemaExceptions = new ArrayList<>();

        // Every schema gets a start attempt even after an earlier one fails, so one broken schema
        // does not keep the rest from starting.
        for (final IInternalActivePivotSchema schema : this.schemas.values()) {
            try {
                schema.start();
            } catch (final AgentException e) {
                /*
                 * We allow the start() method to fail for a schema, and we start
                 * the other ones.
                 */
                failedSchemas.add(schema.getId());
                schemaExceptions.add(e);
            }
        }

        // The two lists are filled in step, so index i pairs each failed schema id with its
        // exception.
        if (!failedSchemas.isEmpty()) {
            for (int i = 0; i < failedSchemas.size(); i++) {
                final String schemaId = failedSchemas.get(i);
                final AgentException ae = schemaExceptions.get(i);
                final String msg = MessageUtil.formMessage(
                        "Agent exception raised by schema {0} when manager changed its state.",
                        schemaId);
                ActivePivotManager.LOGGER.log(Level.SEVERE, msg, ae);
            }
            // Only the first failure is thrown; the others appear only in the log, and the expiry
            // task is not started.
            throw schemaExceptions.get(0);
        }

        // Created only after all schemas start, so it never polls a manager that failed to start.
        this.expiredQueriesTask = new CheckExpiredQueriesTask(this);
        this.expiredQueriesTask.start();

        ActivePivotManager.LOGGER.log(Level.INFO, "[{0}]: Started", getDescription().getName());
    }

    @Override
    protected void doPause(final IAgent.State previousState) throws AgentException {
        throw new UnsupportedOperationException("ActivePivot manager does not support pause/resume operations.");
    }

    @Override
    public void doResume(final IAgent.State previousState) throws AgentException {
        throw new UnsupportedOperationException("ActivePivot manager does not support pause/resume operations.");
    }

    @Override
    protected void doStop(final IAgent.State previousState) throws AgentException {
        // Null if start never got this far; stopping first keeps the checker from polling pivots
        // that are shutting down.
        if (this.expiredQueriesTask != null) {
            this.expiredQueriesTask.stop();
        }

        final List<String> failedSchemas = new ArrayList<>();
        final List<AgentException> schemaExceptions = new ArrayList<>();

        // As in doStart, every schema gets a stop attempt, and the first failure is rethrown only
        // after all are tried.
        for (final IInternalActivePivotSchema schema : this.schemas.values()) {
            try {
                schema.stop();
            } catch (final AgentException e) {
                /*
                 * We allow the stop() method to fail for a schema, and we stop
                 * the other ones.
                 */
                failedSchemas.add(schema.getId());
                schemaExceptions.add(e);
            }
        }

        if (!failedSchemas.isEmpty()) {
            for (int i = 0; i < failedSchemas.size(); i++) {
                final String schemaId = failedSchemas.get(i);
                final AgentException ae = schemaExceptions.get(i);
                final String msg =
                        MessageUtil.formMessage(
                                "Agent exception raised when schema {0} was closed by the manager.",
                                schemaId);
                ActivePivotManager.LOGGER.log(Level.SEVERE, msg, ae);
            }
            throw schemaExceptions.get(0);
        }

        ActivePivotManager.LOGGER.log(Level.INFO, "[{0}]: Stopped", getDescription().getName());
    }

    @Override
    public IActivePivotManagerDescription getDescription() {
        // Builds a fresh description on every call, so it reflects the schemas and catalogs at
        // call time.
        final ActivePivotManagerDescription desc = new ActivePivotManagerDescription();
        desc.setName(this.name);
        final List<IActivePivotSchemaInstanceDescription> schemaDescriptions = new ArrayList<>();
        for (final IActivePivotSchema schema : this.schemas.values()) {
            final IActivePivotSchemaDescription asd = schema.getDescription();
            final IActivePivotSchemaInstanceDescription sid =
                    new ActivePivotSchemaInstanceDescription(schema.getId(), asd);
            schemaDescriptions.add(sid);
        }
        // Output is sorted by ID
        schemaDescriptions.sort(Comparator.comparing(IActivePivotSchemaInstanceDescription::getId));
        desc.setSchemas(schemaDescriptions);
        final List<ICatalogDescription> catalogDescriptions = new ArrayList<>();
        for (final ICatalog catalog : this.catalogs.values()) {
            // Copied into a new list so the description does not share the catalog's own
            // collection.
            final List<String> activePivotIds = new ArrayList<>(catalog.getActivePivots());
            final ICatalogDescription cd = new CatalogDescription(catalog.getId(), activePivotIds);
            catalogDescriptions.add(cd);
        }
        // Output is sorted by ID
        catalogDescriptions.sort(Comparator.comparing(ICatalogDescription::getId));
        desc.setCatalogs(catalogDescriptions);
        return desc;
    }

    /**
     * Notifies all the listeners that a structural transaction is done.
     *
     * @param info information about the structural transaction
     */
    public void notifyStructuralTransactionListeners(final IStructuralTransactionListener.StructuralTransactionInfo info) {
        // Iterating a synchronizedSet requires holding its lock; without it a concurrent register
        // could throw ConcurrentModificationException.
        synchronized (this.listeners) {
            for (final IStructuralTransactionListener listener : this.listeners) {
                listener.onStructuralTransaction(info);
            }
        }
    }

    @Override
    public void registerStructuralTransactionListener(final IStructuralTransactionListener listener) {
        // Listeners are compared by identity, so only the very same instance registered twice is
        // rejected.
        if (!this.listeners.add(listener)) {
            throw new IllegalStateException("Listener " + listener + " is already registered in the manager");
        }
    }

    @Override
    public void unregisterStructuralTransactionListener(final IStructuralTransactionListener listener) {
        // Removing a listener that was never registered does nothing.
        this.listeners.remove(listener);
    }

    @Override
    public ActivePivotManagerRebuilder createRebuilder() {
        // The rebuilder reuses this manager's creation context and feeding policy; description and
        // database must still be set on it.
        return new ActivePivotManagerRebuilder(this.creationContext, this.feedingPolicy);
    }

    @Override
    public IInternalMultiVersionActivePivot getActivePivot(final String id) {
        // Throws NullPointerException with a message for an unknown id, never returns null.
        return (IInternalMultiVersionActivePivot) Objects.requireNonNull(
                this.getActivePivots().get(id),
                () -> "No ActivePivot named " + id + " in manager " + this.getName());
    }

    @Override
    public IStructuralTransaction startStructureUpdate() {
        return new StructuralManagerTransaction(this);
    }

    /**
     * Utility class for managing activepivot querying execution termination time out.
     */
    protected static class CheckExpiredQueriesTask implements Runnable {
        /** Default polling period (in seconds). */
        public static final long DEFAULT_EXPIRED_QUERIES_POLLING_PERIOD = 300L;
        /** Polling period property (in seconds) */
        protected static long EXPIRED_QUERIES_POLLING_PERIOD = PropertyRegistry.getLong(
                IxdaRoProperty.EXPIRED_QUERIES_POLLING_PROPERTY,
                CheckExpiredQueriesTask.DEFAULT_EXPIRED_QUERIES_POLLING_PERIOD);
        /** Associated manager Ref */
        protected final WeakReference<ActivePivotManager> managerRef;
        /** Execution thread */
        protected final Thread thread;
        /** Status of the execution thread */
        protected volatile boolean stopped = false;

        /**
         * CTOR.
         *
         * @param manager The associated manager
         */
        public CheckExpiredQueriesTask(final ActivePivotManager manager) {
            // Weak reference so the running thread does not keep an unused manager from being
            // garbage collected; the loop ends once it is cleared.
            this.managerRef = new WeakReference<>(manager);
            this.thread = new Thread(this);
            // Daemon, so a manager that is never stopped does not keep the JVM alive.
            this.thread.setDaemon(true);
            this.thread.setName("ixdaro-" + manager.name + "-expired-queries-checker");
        }

        /**
         * Start the execution thread.
         */
        public synchronized void start() {
            this.thread.start();
        }

        /**
         * Stop the execution thread.
         */
        public synchronized void stop() {
            // The flag is set before interrupting, so run() can tell a requested stop from any
            // other interrupt and skip the warning.
            this.stopped = true;
            this.thread.interrupt();
            this.notifyAll();
        }

        @Override
        public void run() {
            // Read once per thread; with the default 300 s this is 300000 ms.
            final long pollingPeriodMs = TimeUnit.SECONDS.toMillis(CheckExpiredQueriesTask.EXPIRED_QUERIES_POLLING_PERIOD);
            ActivePivotManager manager;
            while (
                    !this.stopped
                            // Weak Reference checking
                            && (manager = managerRef.get()) != null
                            && (manager.getStatus() == IAgent.State.STARTED || (manager.getStatus() == IAgent.State.TRANSIENT))) {
                // Next run after the smallest delay reported by the started pivots, or after the polling period if none
                final long durationBeforeNextRun = manager.activePivots.values()
                        .stream()
                        .mapMultiToLong((pivot, consumer) -> {
                            // Only started MultiVersionActivePivot instances report a delay; other
                            // pivots are skipped.
                            if (pivot instanceof final MultiVersionActivePivot mvap
                                    && mvap.getStatus() == IAgent.State.STARTED) {
                                mvap.checkExpiredQueryExecutionTasks().ifPresent(consumer);
                            }
                        })
                        .min()
                        .orElse(pollingPeriodMs);
                // Clears the local strong reference before waiting so the manager can be collected
                // while the thread sleeps.
                manager = null; // drop strong ref, if any
                // A zero or negative delay skips the wait and loops again at once.
                if (durationBeforeNextRun > 0L) {
                    try {
                        synchronized (this) {
                            // Waits on the task's monitor, the same one stop() notifies, so a stop
                            // wakes the thread early.
                            wait(durationBeforeNextRun);
                        }
                    } catch (final InterruptedException ex) {
                        // Any interrupt ends the thread; only one not caused by stop() is logged.
                        if (!this.stopped) {
                            LOGGER.log(Level.WARNING, "Interrupted CheckExpiredQueriesTask thread", ex);
                        }
                        return;
                    }
                }
            }
        }
    }

}
