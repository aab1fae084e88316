package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.monitoring.IDynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default MBean implementation for a monitoring tree. All monitoring nodes are registered with
 * prefix {@link AMonitoring#PACKAGE_NAME}
 */
public abstract class AMonitoring implements DynamicMBean {

  private static final Logger LOGGER =
      LoggerSwitcher.select(TechLoggerConstants.REGISTRY_LOGGER, LoggerFactory.getLogger(AMonitoring.class));

  /**
   * Prefix of MBean object name.
   */
  public static final String PACKAGE_NAME = "com.ixdaro";

  /**
   * Map of the available formatters with their supported types.
   */
  protected static final Map<Class<?>, IFormatter> DEFAULT_TYPE_FORMATTERS = new HashMap<>();

  static {
    DEFAULT_TYPE_FORMATTERS.put(
        IAgent.State.class,
        new IFormatter() {

          private static final long serialVersionUID = 60200L;

          @Override
          public String getType() {
            return "STATE_FORMATTER";
          }

          @Override
          public String format(Object object) {
            // A null state formats as an empty string rather than null, so the exposed value stays
            // a string.
            if (object != null) {
              final IAgent.State state = (IAgent.State) object;
              switch (state) {
                case STARTED -> {
                  return "STARTED";
                }
                case STOPPED -> {
                  return "STOPPED";
                }
                case PAUSED -> {
                  return "PAUSED";
                }
                case INIT -> {
                  return "INIT";
                }
                case NONE -> {
                  return "NONE";
                }
              }
              // Reached only for a constant added to the enum after this switch; its own name is
              // used as-is.
              return object.toString();
            }
            return "";
          }
        });
  }

  /** The statistics exposed by this node, if any. */
  protected IStatistics statistics = null;

  /** The name. */
  @Getter
  private final String name;

  /** The depth. */
  @Getter
  private final int depth;

  /** The object name. */
  @Getter
  protected ObjectName objectName;

  /**
   * The server on which this {@link DynamicMBean} is registered if it is registered, null
   * otherwise.
   */
  protected MBeanServer server;

  @Getter
  @SuppressWarnings("external/cwe/cwe-498")
  private final Map<Class<?>, IFormatter> typeFormatters;

  /** The type. */
  protected final String type;

  /**
   * Instantiates a new monitoring.
   *
   * @param name Name of the mbean.
   * @param type The type of the MBean.
   * @param parent The parent MBean.
   * @param typeFormatters Type formatters, or null to inherit them.
   */
  @SuppressWarnings("hiding")
  protected AMonitoring(
      String name, String type, AMonitoring parent, Map<Class<?>, IFormatter> typeFormatters) {
    this.name = name;
    // Root nodes have depth 0 and each child is one deeper; the depth becomes the "nodeN" key of
    // the object name, so siblings share a key and nested nodes never collide on it.
    this.depth = parent == null ? 0 : parent.getDepth() + 1;
    this.type = type;

    // Formatters must be resolved before the object name is built, since subclasses may override
    // the name hooks and a whole subtree shares one formatter map by reference.
    if (typeFormatters == null) {
      // Use the Type formatters of the parent mBean, or the default ones without parent.
      this.typeFormatters = parent == null ? DEFAULT_TYPE_FORMATTERS : parent.getTypeFormatters();
    } else {
      // Use the given Type formatters.
      this.typeFormatters = typeFormatters;
    }

    try {
      // The object name is built from the parent's canonical name, so a parent must be fully
      // constructed before its children; getCurrentName is overridable and runs before subclass
      // fields are set.
      this.objectName = this.getCurrentName(parent == null ? null : parent.getObjectName());
    } catch (IxdaRoException e) {
      // Wrapped unchecked because a node with no valid object name cannot be registered on an
      // MBean server.
      throw new IxdaRoRuntimeException("Could not get object name.", e);
    }
  }

  /**
   * Format.
   *
   * @param value the object to be formatted
   * @return the formatted object
   */
  protected Object formatValue(Object value) {
    Object formattedValue;

    if (value != null) {
      // Collections and object arrays are formatted element by element and returned as Object[],
      // so the exposed value is an array even when the input was a List or Set.
      if (value instanceof Collection) {
        final Collection<?> valueAsCollec = (Collection<?>) value;
        formattedValue = formatCollection(valueAsCollec);
      } else if (value instanceof Object[]) {
        final Object[] valueAsArray = (Object[]) value;
        formattedValue = formatArray(valueAsArray);
      } else {
        // Lookup is by exact runtime class; a subclass of a registered type is not matched and
        // passes through unformatted.
        final IFormatter formatter = this.getTypeFormatters().get(value.getClass());
        if (formatter != null) {
          formattedValue = formatter.format(value);
        } else {
          formattedValue = value;
        }
      }
    } else {
      formattedValue = null;
    }
    return formattedValue;
  }

  private Object formatCollection(Collection<?> collection) {
    final Map<Class<?>, IFormatter> actualTypeFormatters = this.getTypeFormatters();
    int i = 0;
    final Object[] values = new Object[collection.size()];
    for (final Object o : collection) {
      final IFormatter formatter;
      // Null elements stay null in the result slot, and the index still advances so positions
      // match iteration order.
      if (o != null) {
        formatter = actualTypeFormatters.get(o.getClass());
        if (formatter != null) {
          values[i] = formatter.format(o);
        } else {
          values[i] = o;
        }
      }
      i++;
    }
    return values;
  }

  private Object formatArray(Object[] array) {
    final Map<Class<?>, IFormatter> actualTypeFormatters = this.getTypeFormatters();
    final Object[] values = new Object[array.length];
    for (int i = 0; i < array.length; i++) {
      final Object o = array[i];
      // Unlike formatCollection, elements are not looked up recursively, so a nested array or
      // collection is passed through unchanged.
      final IFormatter formatter = o == null ? null : actualTypeFormatters.get(o.getClass());
      if (formatter == null) {
        values[i] = o;
      } else {
        values[i] = formatter.format(o);
      }
    }
    return values;
  }

  /**
   * No attributes can be set.
   *
   * @param attribute an Attribute object identifying the name of the attribute to be set and the value it is to be set to
   */
  @Override
  public synchronized void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    // unused
  }

  /**
   * No attributes can be modified.
   *
   * @param attributes a list of attributes: The identification of the attributes to be set and the values they are to be set to
   * @return always null
   */
  @Override
  public synchronized AttributeList setAttributes(AttributeList attributes) {
    // Returning null instead of an empty list signals that nothing was set.
    return null;
  }

  /**
   * Returns the value of the specified attributes.
   *
   * @param attributes a list of the attributes to be retrieved
   * @return the list of attributes retrieved
   * @see AMonitoring#getAttribute(String)
   */
  @Override
  public synchronized AttributeList getAttributes(String[] attributes) {
    if (attributes != null) {
      final AttributeList list = new AttributeList(attributes.length);
      Object value;
      for (final String attribute : attributes) {
        try {
          // A failing attribute is logged and left out, so the returned list may be shorter than
          // the request and positions do not line up with the input names.
          value = this.getAttribute(attribute);
          list.add(new Attribute(attribute, value));
        } catch (final Exception e) {
          LOGGER.atWarn().setCause(e).log(() -> "An exception has been thrown when retrieving attribute.");
        }
      }
      return list;
    } else {
      throw new IxdaRoRuntimeException("attributes[] can not be null");
    }
  }

  /**
   * Gives the ending for name.
   *
   * @return Ending name.
   */
  protected String getNameSuffix() {
    // The name is quoted when needed so that a node called "a,b" cannot inject an extra key into
    // the object name, e.g. depth 2 and name "a,b" give node2="a,b".
    return "node" + this.depth + '=' + AMonitoring.cleanObjectName(this.name);
  }

  /**
   * Gives the type part of the name.
   *
   * @return the type part, or an empty string when there is no type.
   */
  protected String getTypedSuffix() {
    final String suffix;
    if (this.type != null && !this.type.isEmpty()) {
      suffix = "type=" + this.type;
    } else {
      suffix = AMonitoring.EMPTY_STRING;
    }
    return suffix;
  }

  /**
   * Builds a child.
   *
   * @param name of the child.
   * @param parent AMonitoring node for children.
   * @param underlying underlying.
   * @return the child monitoring node.
   */
  protected IDynamicMonitoring<?> buildChild(
      String name, ADynamicMonitoring<?> parent, Object underlying) {
    return new BasicMBean<>(name, parent, underlying);
  }

  /**
   * Gets the current name.
   *
   * @param parent the parent
   * @return the current name
   * @throws IxdaRoException the core exception
   */
  protected ObjectName getCurrentName(ObjectName parent) throws IxdaRoException {
    ObjectName name;

    try {
      final String suffix = this.getTypedSuffix();

      // The comma is added only when a type part exists, so an untyped root reads
      // "com.ixdaro:node0=x" with no trailing comma.
      final String sep = suffix.equals(AMonitoring.EMPTY_STRING) ? AMonitoring.EMPTY_STRING : ",";
      if (parent == null) {
        name = new ObjectName(AMonitoring.PACKAGE_NAME + ":" + this.getNameSuffix() + sep + suffix);

      } else {
        final StringBuilder stringBuilder = new StringBuilder(256);
        // The child inherits every key of its parent's canonical name and appends its own, so the
        // full ancestry is encoded in each name.
        stringBuilder
            .append(parent.getCanonicalName())
            .append(',')
            .append(this.getNameSuffix())
            .append(sep)
            .append(suffix);
        name = new ObjectName(stringBuilder.toString());
      }

    } catch (final Exception e) {
      // Any failure, including a MalformedObjectNameException from a name that cleaning did not
      // cover, surfaces as the checked IxdaRoException.
      throw new IxdaRoException("Malformed name.", e);
    }

    return name;
  }

  /**
   * Convert the name of a node to a name allowed by {@link ObjectName}.
   *
   * @param name name of the element to clean.
   * @return cleaned name
   */
  public static String cleanObjectName(String name) {
    // Quoting is triggered by any character that is special in an unquoted ObjectName value; ',',
    // ':' and '=' need no escape once inside quotes, so they are only the trigger.
    if ((name.indexOf('\\') >= 0)
        || (name.indexOf('\"') >= 0)
        || (name.indexOf('?') >= 0)
        || (name.indexOf(',') >= 0)
        || (name.indexOf(':') >= 0)
        || (name.indexOf('*') >= 0)
        || (name.indexOf('\n') >= 0)
        || (name.indexOf('=') >= 0)) {
      name =
          '\"'
              + name.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("*", "\\*")
                  .replace("\n", "\\\\n")
                  .replace("?", "\\?")
              + '\"';
    }
    return name;
  }

  /** Statistics - prefix for operations. */
  public static final String MONITOR_OPERATION_PREFIX = "Statistics - ";

  /** Statistics - ENABLE ALL. */
  public static final String ENABLE_ALL_MONITORS_OPERATION =
      AMonitoring.MONITOR_OPERATION_PREFIX + "ENABLE ALL";

  /** Statistics - DISABLE ALL. */
  public static final String DISABLE_ALL_MONITORS_OPERATION =
      AMonitoring.MONITOR_OPERATION_PREFIX + "DISABLE ALL";

  /** Refresh all children (only on non recursive mBeans). */
  public static final String REFRESH_CHILDREN = "Refresh underlying MBeans";

  /** Refresh all children recursively. */
  public static final String REFRESH_CHILDREN_RECURSIVELY = "Refresh underlying MBeans (recursively)";

  /** Statistics - ENABLE ALL - RECURSIVELY. */
  public static final String ENABLE_ALL_RECURSIVELY_MONITORS_OPERATION =
      AMonitoring.MONITOR_OPERATION_PREFIX + "ENABLE ALL RECURSIVELY";

  /** Statistics - DISABLE ALL - RECURSIVELY. */
  public static final String DISABLE_ALL_RECURSIVELY_MONITORS_OPERATION =
      AMonitoring.MONITOR_OPERATION_PREFIX + "DISABLE ALL RECURSIVELY";

  /** Statistics - IS ENABLED. */
  public static final String STATISTICS_IS_ENABLED = "Statistics-isEnabled";

  /** Empty String. */
  public static final String EMPTY_STRING = "";
}
