package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;
import com.ixdaro.tech.core.internal.monitoring.IAnnotatedMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IDynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Generic implementation for handling generic lifecycles specific to the management of dynamic
 * statistics handling.
 */
@SuppressWarnings("dereference.of.nullable")
/* NP exception where List<IDynamicMonitoring<?>> children cannot be null */
public abstract class ADynamicMonitoring<TypeT> extends AMonitoring
        implements IDynamicMonitoring<TypeT> {

    private static final Logger LOGGER = TechLoggerConstants.JMX_LOGGER;
    private static final Logger OLD_LOGGER = MessagesComposer.getLogger(ADynamicMonitoring.class);

    /** The attributes added to the MBean */
    protected Map<String, MBeanAttributeInfo> attributes = new LinkedHashMap<>();

    /** The operations added to the MBean */
    protected Map<String, MBeanOperationInfo> operations = new LinkedHashMap<>();

    /**
     * Operations that are defined on the underlying object and that we want to support on the MBean
     */
    protected Map<String, Method> underlyingOperations = new HashMap<>();

    /** The MBean info */
    protected MBeanInfo mbeanInfo = null;

    /** The properties accessors */
    protected Map<String, IProperty> accessors = null;

    /** The children MBeans */
    private List<IDynamicMonitoring<?>> children;

    /** The underlying object refereced by this MBean */
    private final WeakReference<TypeT> reference;

    /**
     * Supperclass constructor, setting MBean fields
     *
     * @param name
     * @param underlying
     */
    protected ADynamicMonitoring(String name, TypeT underlying) {
        this(name, underlying, null);
    }

    /**
     * Supperclass constructor, setting MBean fields
     *
     * @param name
     * @param underlying
     * @param typeFormatters
     */
    protected ADynamicMonitoring(
            String name, TypeT underlying, Map<Class<?>, IFormatter> typeFormatters) {
        this(name, "", null, underlying, typeFormatters);
    }

    /**
     * Supperclass constructor, setting MBean fields
     *
     * @param name
     * @param type
     * @param parent
     * @param underlying
     */
    protected ADynamicMonitoring(
            String name, String type, ADynamicMonitoring<?> parent, TypeT underlying) {
        this(name, type, parent, underlying, null);
    }

    /**
     * Supperclass constructor, setting MBean fields
     *
     * @param name
     * @param type
     * @param parent
     * @param underlying
     * @param typeFormatters
     */
    protected ADynamicMonitoring(
            String name,
            String type,
            ADynamicMonitoring<?> parent,
            TypeT underlying,
            Map<Class<?>, IFormatter> typeFormatters) {
        super(name, type, parent, typeFormatters);
        // Held weakly so that monitoring does not keep the monitored object from being collected.
        reference = new WeakReference<>(underlying);

        try {
            // based on the interfaces implemented by the underlying object, we create/populate
            // different
            // elements of the MBeans

            // if the underlying is a monitored object, we build the statistics, attributes,
            // operations
            if (underlying instanceof IMonitoredComponent monitoredComponent) {
                statistics = monitoredComponent.getStatistics();
                if (null != statistics) {
                    setFieldsBasedOnStatistics();
                }

                List<IProperty> availableAttributes = monitoredComponent.getAvailableAttributes();
                setFieldsBasedOnAttributes(availableAttributes);

                List<IOperationInfo> availableOperations =
                        monitoredComponent.getAvailableOperations();
                if (availableOperations != null) {
                    // This can throw NoSuchMethodException when the object declares an operation
                    // with no matching public method. The catch below turns it, and any other
                    // failure, into an unchecked exception, so construction fails.
                    setFieldsBasedOnOperations(availableOperations, underlying);
                }
            }

            // we had some operations to the MBean to refresh its child MBeans and to enable/disable
            // statistics of the entire hierarchy
            operations.put(
                    "Refresh underlying MBeans",
                    new MBeanOperationInfo(
                            "Refresh underlying MBeans",
                            "Refresh underlying MBeans",
                            null,
                            "void",
                            MBeanOperationInfo.INFO));
            operations.put(
                    "Statistics - ENABLE ALL RECURSIVELY",
                    new MBeanOperationInfo(
                            "Statistics - ENABLE ALL RECURSIVELY",
                            "Statistics - ENABLE ALL RECURSIVELY",
                            null,
                            "void",
                            MBeanOperationInfo.INFO));
            operations.put(
                    "Statistics - DISABLE ALL RECURSIVELY",
                    new MBeanOperationInfo(
                            "Statistics - DISABLE ALL RECURSIVELY",
                            "Statistics - DISABLE ALL RECURSIVELY",
                            null,
                            "void",
                            MBeanOperationInfo.INFO));
        } catch (Exception e) {
            throw new IxdaRoRuntimeException(e);
        }
    }

    /**
     * Sets the fields of the MBean (attributes, operations) based on its associated statistics.
     */
    private void setFieldsBasedOnStatistics() {
        // Monitor and statistic names share the "Statistics - " prefix. invoke and getAttribute
        // strip that prefix to find the name again.
        Set<String> availableMonitors = this.statistics.getAvailableMonitors();
        // for each monitor can trigger actions to enable/disable statistics
        if (availableMonitors != null) {
            operations.put(
                    "Statistics - ENABLE ALL",
                    new MBeanOperationInfo(
                            "Statistics - ENABLE ALL",
                            "Statistics - ENABLE ALL",
                            null,
                            "void",
                            MBeanOperationInfo.INFO));
            operations.put(
                    "Statistics - DISABLE ALL",
                    new MBeanOperationInfo(
                            "Statistics - DISABLE ALL",
                            "Statistics - DISABLE ALL",
                            null,
                            "void",
                            MBeanOperationInfo.INFO));

            for (String monitorName : availableMonitors) {
                operations.put(
                        "Statistics - " + monitorName,
                        new MBeanOperationInfo(
                                "Statistics - " + monitorName,
                                "Enable/Reset: " + monitorName,
                                null,
                                "void",
                                MBeanOperationInfo.INFO));
            }
        }

        // for each statistic, we add an attribute to the MBean
        // try to find a nicer way to render to JConsole ?
        Set<String> availableStatistics = this.statistics.getAvailableStatistics();
        if (availableStatistics != null) {
            for (String statisticName : availableStatistics) {
                // The declared attribute type is the class name of the statistic. This requires
                // getStatisticType to return a non-null class for every available statistic.
                Class<?> statisticType = this.statistics.getStatisticType(statisticName);
                attributes.put(
                        "Statistics - " + statisticName,
                        new MBeanAttributeInfo(
                                "Statistics - " + statisticName,
                                statisticType.getName(),
                                "Statistics: " + statisticName,
                                true,
                                false,
                                false));
            }
        }

        // we include an attribute that describe if the statistics are enabled or not
        attributes.put(
                "Statistics-isEnabled",
                new MBeanAttributeInfo(
                        "Statistics-isEnabled",
                        Boolean.class.getName(),
                        "Statistics enabled status",
                        true,
                        false,
                        false));
    }

    /**
     * Sets the MBean fields based on the attributes added to the MBean
     *
     * @param availableAttributes
     */
    private void setFieldsBasedOnAttributes(List<IProperty> availableAttributes) {
        // accessors stays null when there are no properties, and getAttribute checks for that.
        // Properties with a duplicate name replace earlier entries in both maps.
        if (availableAttributes != null && !availableAttributes.isEmpty()) {
            accessors = new HashMap<>();
            for (IProperty property : availableAttributes) {
                accessors.put(property.getName(), property);
                attributes.put(
                        property.getName(),
                        new MBeanAttributeInfo(
                                property.getName(),
                                "java.lang.Object",
                                property.getName(),
                                true,
                                false,
                                false));
            }
        }
    }

    /**
     * Sets the MBean fields based on the operations added to the MBean
     *
     * @param availableOperations
     * @param underlying
     * @throws NoSuchMethodException
     */
    private void setFieldsBasedOnOperations(List<IOperationInfo> availableOperations, TypeT underlying)
            throws NoSuchMethodException {
        for (IOperationInfo operation : availableOperations) {
            // getMethod resolves only public methods, including inherited ones, whose parameter
            // types match exactly. The parameter name and type arrays are expected to have the
            // same length, because types are read by name index.
            Method method =
                    underlying.getClass().getMethod(operation.getName(), operation.getParametersType());
            underlyingOperations.put(operation.getName(), method);

            MBeanParameterInfo[] parameters = new MBeanParameterInfo[operation.getParametersNames().length];
            for (int i = 0; i < parameters.length; i++) {
                parameters[i] =
                        new MBeanParameterInfo(
                                operation.getParametersNames()[i],
                                operation.getParametersType()[i].getName(),
                                operation.getParametersNames()[i]);
            }
            operations.put(
                    operation.getName(),
                    new MBeanOperationInfo(
                            operation.getName(),
                            operation.getDescription(),
                            parameters,
                            operation.getReturnType() == null ? "void" : operation.getReturnType().toString(),
                            MBeanOperationInfo.INFO));
        }
    }

    @Override
    public final TypeT getUnderlying() {
        // The underlying object is held only weakly, so this MBean does not keep it alive. Once
        // the object has been collected, every attribute read or operation that needs it fails
        // here.
        TypeT underlying = reference.get();

        // shouldn't happen as a snapshot of mbeans is always refreshed last
        if (underlying == null) {
            throw new IllegalStateException(
                    "The underlying object has been garbage collected."
                            + " Suggestion: refresh the parent mbean.");
        }

        return underlying;
    }

    @Override
    public ObjectName getObjectName() {
        return this.objectName;
    }

    @Override
    public synchronized List<IDynamicMonitoring<?>> getChildren() {
        if (children == null) {
            refreshChildren();
        }
        return Objects.requireNonNullElse(this.children, List.of());
    }

    /**
     * Constructs a MBeanInfo including both the attributes and operations of this MBean
     */
    protected void buildDynamicMBeanInfo() {
        // attributes, operations, constructors and notifications for this MBean
        List<MBeanAttributeInfo> attributeList = new ArrayList<>(this.attributes.values());

        List<MBeanOperationInfo> operationList = new ArrayList<>(this.operations.values());

        // Exactly one constructor is advertised, the first public constructor returned by
        // reflection. A subclass with no public constructor fails here.
        MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];

        Constructor<?>[] classConstructors = getClass().getConstructors();
        constructors[0] =
                new MBeanConstructorInfo(
                        "Constructs a " + getClass().getSimpleName() + " object",
                        classConstructors[0]);

        // the MBean info
        mbeanInfo =
                new MBeanInfo(
                        getClass().getName(),
                        getClass().getSimpleName() + " Monitor",
                        attributeList.toArray(new MBeanAttributeInfo[0]),
                        constructors,
                        operationList.toArray(new MBeanOperationInfo[0]),
                        null);
    }

    @Override
    public synchronized Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException, ReflectionException {
        TypeT underlying = getUnderlying();
        // depending on the type of the attribute, it obtains the value
        Object value;

        // if the attribute belongs to the attributes of the underlying IMonitoredObject
        if ((accessors != null) && (accessors.containsKey(attribute))) {
            try {
                value = accessors.get(attribute).getValue(underlying);
            } catch (IxdaRoRuntimeException e) {
                // an Exception is thrown if a getProperty(key) fails
                throw new AttributeNotFoundException(
                        "Attribute " + attribute + " no found on object " + underlying);
            }
        }
        // if the attribute belongs to the statistics of the underlying object
        else if ((statistics != null) && (attribute.equals("Statistics-isEnabled"))) {
            value = statistics.isEnabled();
        } else if ((statistics != null)
                && attribute.startsWith("Statistics - ")
                && (statistics
                        .getAvailableStatistics()
                        .contains(attribute.substring("Statistics - ".length())))) {
            // The prefix is removed to recover the statistic name: "Statistics - hits" reads
            // "hits".
            value = statistics.retrieveStatistic(attribute.substring("Statistics - ".length()));
        } else {
            value = doGetAttribute(attribute);
        }
        // Values returned through JMX go through the configured formatters.
        return formatValue(value);
    }

    /**
     * To implement depending on the type of MBean.
     *
     * <p>Should throw an {@link AttributeNotFoundException} if the attribute is not found, as
     * expected by {@link javax.management.DynamicMBean#getAttribute(String)}.
     *
     * @param attribute the name of the attribute to retrieve
     * @return the corresponding value
     * @throws AttributeNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     */
    protected abstract Object doGetAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException, ReflectionException;

    /**
     * Dispatch order matters because several names share the "Statistics - " prefix. Per-monitor
     * names are tested first, then operations of the underlying object, then the fixed
     * ENABLE/DISABLE ALL names, refresh, the recursive variants, and last the subclass hook. A
     * monitor whose name equals one of the fixed suffixes is routed to enable(monitorName), not to
     * enableAll.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        // based on the information about the operations, registered when the MBean is built
        Object value;
        // specific stats operations triggered from JMX
        if ((statistics != null)
                && (actionName.startsWith("Statistics - "))
                && (statistics.getAvailableMonitors() != null)
                && (statistics
                        .getAvailableMonitors()
                        .contains(actionName.substring("Statistics - ".length())))) {
            String monitorName = actionName.substring("Statistics - ".length());
            statistics.enable(monitorName);
            // Calls enable on that single monitor; the message describes it as a reset.
            value = "The statistic '" + monitorName + "' has been successfully resettled";
        }
        // an operation on the underlying object
        else if (underlyingOperations.containsKey(actionName)) {
            value = invokeOperation(actionName, params);
        }
        // enable/disable statistics
        else if ((statistics != null) && (actionName.equals("Statistics - ENABLE ALL"))) {
            statistics.enableAll();
            value = "All statistics are enabled";
        } else if ((statistics != null) && (actionName.equals("Statistics - DISABLE ALL"))) {
            statistics.disableAll();
            value = "All statistics are disabled";
        } else if (actionName.equals("Refresh underlying MBeans")) {
            refreshChildren();
            value = "The child MBean has been refreshed";
        }
        // enable/disable statistics recursively
        else if (actionName.equals("Statistics - ENABLE ALL RECURSIVELY")) {
            enableAllStatisticsRecursively();
            value = "All statistics (including children's statistics) are enabled";
        } else if (actionName.equals("Statistics - DISABLE ALL RECURSIVELY")) {
            disableAllStatisticsRecursively();
            value = "All statistics (including children's statistics) are disabled";
        } else {
            value = doInvoke(actionName, params, signature);
        }
        return formatValue(value);
    }

    @SuppressWarnings("JdkObsolete")
    private Object invokeOperation(String actionName, Object[] params) throws MBeanException {
        TypeT underlying = getUnderlying();
        Method method = underlyingOperations.get(actionName);
        try {
            return method.invoke(underlying, params);
        } catch (Exception e) {
            Exception cause = e;
            if ((e instanceof InvocationTargetException) && (e.getCause() instanceof Exception)) {
                cause = (Exception) e.getCause();
            }
            MBeanException mbe =
                    new MBeanException(
                            cause,
                            MessageUtil.formMessage(
                                    "An exception occurred when invoking {0} with parameters {1} on MBean {2}.",
                                    actionName, Arrays.toString(params), this.getName()));
            LoggerSwitcher.warning(OLD_LOGGER, LOGGER, mbe::getMessage, mbe);
            throw mbe;
        }
    }

    /**
     * To be implemented depending on the MBean type. Specific stats and refresh operations are
     * treated by {@link #invoke(String, Object[], String[])} and {@link #invokeOperation(String,
     * Object[])}.
     *
     * <p>Should throw an {@link MBeanException} if the operation is not found.
     *
     * @param actionName the name of the action to invoke
     * @param params the parameters used for the action
     * @param signature the signature of the action
     * @return the result value if exists
     * @throws MBeanException
     * @throws ReflectionException
     */
    protected abstract Object doInvoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException;

    /**
     * The info is rebuilt on every request, so attributes or operations added after construction
     * are included.
     */
    @Override
    public synchronized MBeanInfo getMBeanInfo() {
        // upon receiving this request, the MBeanServer provides to anyone the content of the
        // MBeanInfo of this MBean
        buildDynamicMBeanInfo();
        return this.mbeanInfo;
    }

    @Override
    protected IDynamicMonitoring<?> buildChild(
            String name, ADynamicMonitoring<?> parent, Object underlying) {
        // for each underlying object implementing one or more of the IMonitoring interface, we
        // build a dedicated
        // MBean which will translate from/to JMX
        // interfaces is used because a class can only extend one super class

        // this should be the first test case since we want to display the field describing the
        // underlying object
        if (underlying instanceof IAnnotatedMonitoredComponent) {
            return new AnnotationMBean(name, parent, underlying);
        }
        return new BasicMBean<>(name, parent, underlying);
    }

    protected List<IDynamicMonitoring<?>> createChildren() {
        // reference to the underlying monitored object ensured to be not garbage collected when we
        // will get its child
        TypeT underlying = getUnderlying();

        // the children if any
        List<IDynamicMonitoring<?>> tempChildren = new ArrayList<>();
        if (underlying instanceof IMonitoredComponent monitoredComponent) {
            // if it is a IMonitoredObject, we look for any child, can be retrieve on the fly,
            // no need to register the structure upon construction
            Map<String, ? extends IMonitoredComponent> monitoredChildren =
                    monitoredComponent.getMonitoredChildren();
            // if it is a IMonitoredObject and has some children
            if (monitoredChildren != null) {
                // Each child takes its map key as its name, and the child order follows the
                // iteration order of the map.
                for (Map.Entry<String, ? extends IMonitoredComponent> childEntry : monitoredChildren.entrySet()) {
                    // making a sub-organisation based on the child name
                    IDynamicMonitoring<?> child = buildChild(childEntry.getKey(), this, childEntry.getValue());
                    tempChildren.add(child);
                }
            }
        }
        return tempChildren;
    }

    @Override
    protected ObjectName getCurrentName(ObjectName parentName) throws IxdaRoException {
        try {
            // A root gets "com.ixdaro:" + suffix. A child appends to the parent's canonical
            // name, so parent "com.ixdaro:type=a" and suffix "name=b" give
            // "com.ixdaro:type=a,name=b".
            if (parentName == null) {
                return new ObjectName(
                        // Generated objectname : "com.ixdaro:type=name"
                        // Note: if name contains "\"" or "\\" or "*" or ":" or ",", "\n", "?", we
                        // must escape with the quote character \" ... \" are added. The name
                        // normally can be quoted for all chars, except "\n"
                        "com.ixdaro:" + getNameSuffix());
            } else {
                return new ObjectName(parentName.getCanonicalName() + "," + getNameSuffix());
            }
        } catch (Exception e) {
            // The cause is kept and wrapped as a checked IxdaRoException.
            throw new IxdaRoException("Malformed name.", e);
        }
    }

    /** Refreshes the children of this MBean */
    public synchronized void refreshChildren() {
        List<IDynamicMonitoring<?>> childrenSnapshot = children;

        // we need to unregister the children if they have been registered
        if ((server != null) && (childrenSnapshot != null)) {
            for (IDynamicMonitoring<?> child : childrenSnapshot) {
                child.unregister();
            }
        }

        // and recreate the structure using the API of IMonitored
        childrenSnapshot = createChildren();
        this.children = childrenSnapshot;

        // then register the children if needed
        if ((server != null) && (childrenSnapshot != null)) {
            for (IDynamicMonitoring<?> child : childrenSnapshot) {
                child.register(server);
            }
        }
    }

    @Override
    public synchronized void register(MBeanServer mbeanServer) {
        try {
            // registration of this MBean in the server
            tryRegisteringWithDifferentNames(mbeanServer);
            this.server = mbeanServer;

            // we register each child of this MBean too
            List<IDynamicMonitoring<?>> childrenSnapshot = children;
            if (childrenSnapshot != null) {
                for (IDynamicMonitoring<?> child : childrenSnapshot) {
                    child.register(mbeanServer);
                }
            }
        } catch (Exception e) {
            LoggerSwitcher.severe(
                    OLD_LOGGER,
                    LOGGER,
                    () ->
                            MessageUtil.formMessage(
                                    "Issue while registering MBean {0} in server {1}",
                                    this.objectName, mbeanServer),
                    e);
        }
    }

    /**
     * Registers this MBean under its name, and while the server reports the name as taken, retries
     * with a counter suffix. Each retry is built from the first canonical name, so the suffixes
     * never stack: "x" gives "x(1)", then "x(2)", not "x(1)(2)". The loop ends only on success or
     * on an exception other than InstanceAlreadyExistsException. Any name change is kept in
     * objectName so that unregister removes the MBean that was actually registered.
     */
    private void tryRegisteringWithDifferentNames(MBeanServer mbeanServer)
            throws NotCompliantMBeanException, MBeanRegistrationException, MalformedObjectNameException {
        // if a MBean with the same name already exist, we use this other naming pattern
        boolean alreadyExist;
        int count = 0;
        String originalName = this.objectName.getCanonicalName();
        do {
            try {
                mbeanServer.registerMBean(this, this.objectName);
                alreadyExist = false;
            } catch (InstanceAlreadyExistsException e) {
                alreadyExist = true;
                count++;
                this.objectName = new ObjectName(originalName + "(" + (count) + ")");
                LoggerSwitcher.fine(
                        OLD_LOGGER,
                        LOGGER,
                        () ->
                                MessageUtil.formMessage(
                                        "A MBean with the same name {0} already exist in server {1}",
                                        this.objectName, this.server));
            }
        } while (alreadyExist);
    }

    @Override
    public synchronized void unregister() {
        // check that this MBean is indeed registered in a server
        if (this.server == null) {
            throw new IllegalStateException(
                    "Trying to unregister an MBean that has never been registered.");
        }
        try {
            // we unregister each child too
            for (IDynamicMonitoring<?> child : Objects.requireNonNullElse(children, List.<IDynamicMonitoring<?>>of())) {
                child.unregister();
            }

            this.server.unregisterMBean(this.objectName);
            this.server = null;
        } catch (Exception e) {
            LoggerSwitcher.severe(
                    OLD_LOGGER,
                    LOGGER,
                    () ->
                            MessageUtil.formMessage(
                                    "Issue while unregistering MBean {0} from server {1}",
                                    this.objectName, this.server),
                    e);
        }
    }

    /**
     * Cleaning the name so that it can be used in the MBeanServer. Names are escaped by quotes if
     * they contains any of " \\ ? * , : = or newline chart (for the full list allowed see the
     * ObjectName Javadoc)
     *
     * @param name the name to clean
     * @return the name once cleaned
     */
    public static String cleanObjectName(String name) {
        // Names without any of the listed characters are returned unchanged. Otherwise the name is
        // quoted, and backslash, quote, star, question mark and newline are escaped inside the
        // quotes. For example a*b becomes "a\*b" with the quotes.
        if (name.indexOf('\\') < 0
                && name.indexOf('\"') < 0
                && name.indexOf('?') < 0
                && name.indexOf(',') < 0
                && name.indexOf(':') < 0
                && name.indexOf('*') < 0
                && name.indexOf('\n') < 0
                && name.indexOf('=') < 0) {
            return name;
        }
        return "\""
                + name.replace("\\", "\\\\") // replace \ by \\
                        .replace("\"", "\\\"") // replace " by \"
                        .replace("*", "\\*") // replace * by \*
                        .replace("\n", "\\\\n") // replace newline by an escaped \n
                        .replace("?", "\\?") // replace ? by \?
                + "\""; // surrounding
        // by
        // quote
    }

    /**
     * Enables this node's statistics when it has any, then recurses through the children. Reaching
     * the children may build them lazily. Children of other implementations are logged and
     * skipped.
     */
    public void enableAllStatisticsRecursively() {
        if ((getUnderlying() instanceof IMonitoredComponent monitoredComponent)
                && (null != monitoredComponent.getStatistics())) {
            monitoredComponent.getStatistics().enableAll();
        }
        List<IDynamicMonitoring<?>> childrenSnapshot = this.getChildren();
        for (IDynamicMonitoring<?> child : childrenSnapshot) {
            if (child instanceof ADynamicMonitoring) {
                ((ADynamicMonitoring<?>) child).enableAllStatisticsRecursively();
            } else {
                // this case will occur only if the content of a MBean children was not a
                // IMonitoredObjet
                // but still an Object
                LoggerSwitcher.info(
                        OLD_LOGGER,
                        LOGGER,
                        () ->
                                "Can not recursively enable statistics: "
                                        + child
                                        + " is not an instance of ADynamicMonitoring");
            }
        }
    }

    /**
     * This mirrors the enable walk. getChildren never returns null, so the null check never skips
     * the loop.
     */
    public void disableAllStatisticsRecursively() {
        if ((getUnderlying() instanceof IMonitoredComponent monitoredComponent) && (null != monitoredComponent.getStatistics())) {
            monitoredComponent.getStatistics().disableAll();
        }
        List<IDynamicMonitoring<?>> childrenSnapshot = this.getChildren();
        if (childrenSnapshot != null) {
            for (IDynamicMonitoring<?> child : childrenSnapshot) {
                if (child instanceof ADynamicMonitoring) {
                    ((ADynamicMonitoring<?>) child).disableAllStatisticsRecursively();
                } else {
                    // this case will occur only if the content of a MBean children was not a
                    // IMonitoredObjet
                    // but still an Object
                    LoggerSwitcher.info(
                            OLD_LOGGER,
                            LOGGER,
                            () ->
                                    "Can not recursively disable statistics: "
                                            + child
                                            + " is not an instance of ADynamicMonitoring");
                }
            }
        }
    }
}
