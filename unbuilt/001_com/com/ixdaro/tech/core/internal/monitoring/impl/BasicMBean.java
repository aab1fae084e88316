package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.List;

import javax.management.MBeanException;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically generated MBean from an object. This class extends {@link ADynamicMonitoring} and
 * is the simplest MBean to implement.
 *
 * @param <TypeT> The type of the underlying object.
 */
public class BasicMBean<TypeT> extends ADynamicMonitoring<TypeT> {
	/**
	 * Class Logger
	 */
	private static final Logger JMX_LOGGER = TechLoggerConstants.JMX_LOGGER;
	/**
	 * Logger used when the JMX logger is not selected by LoggerSwitcher.
	 */
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(BasicMBean.class);



	/**
	 * Constructor.
	 *
	 * @param name The MBean's name.
	 * @param parent The MBean's hierarchy parent.
	 * @param underlying The underlying object of the MBean.
	 */
	public BasicMBean(final String name, final ADynamicMonitoring<?> parent, final TypeT underlying) {
		super(name, "", parent, underlying);
	}

	/**
	 * Override of {@link ADynamicMonitoring#doGetAttribute(String)}. This method is not
	 * implemented.
	 *
	 * @param attribute The attribute targeted.
	 * @return null
	 */
	@Override
	protected synchronized Object doGetAttribute(final String attribute) {
		return null;
	}

	/** Override of {@link ADynamicMonitoring#doInvoke(String, Object[], String[])}. */
	@Override
	protected Object doInvoke(final String actionName, final Object[] params, final String[] signature)
			throws MBeanException, ReflectionException {
		return "operation executed successfully";
	}

	/** Override of {@link ADynamicMonitoring#unregister()} adding the close call. */
	@Override
	public synchronized void unregister() {
		try {
			// The underlying object is read before unregistering, then closed if AutoCloseable;
			// failures of either step are only traced.
			final TypeT underlying = this.getUnderlying();
			super.unregister();
			if (underlying instanceof AutoCloseable) {
				((AutoCloseable) underlying).close();
			}
		} catch (Exception e) {
			LoggerSwitcher.select(JMX_LOGGER, List.of(OLD_LOGGER))
					.atTrace()
					.setCause(e)
					.log(() -> "Unexpected error happened while unregistering Bean: " + getName());
		}
	}
}
