package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.logging.Logger;

import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * Basic implementation of {@link ADynamicMonitoring}.
 *
 * @param <TypeT> type of the underlying object monitored by this MBean
 */
public class BasicMBean<TypeT> extends ADynamicMonitoring<TypeT> {

	private static final Logger JMX_LOGGER =
			TechLoggerConstants.JMX_LOGGER;

	/** Logger named after this class, used alongside JMX_LOGGER */
	private static final Logger OLD_LOGGER = Logger.getLogger(BasicMBean.class.getName());
	
	/**
	 * Constructor of {@link BasicMBean}.
	 *
	 * @param name
	 *          name of the bean
	 * @param parent
	 *          parent MBean of the bean
	 * @param underlying
	 *          underlying object monitored
	 */
	public BasicMBean(String name, ADynamicMonitoring<?> parent, TypeT underlying) {
		// Always uses an empty type in the ObjectName.
		super(name, "", parent, underlying);
	}

	@Override
	protected synchronized Object doGetAttribute(String attribute) {
		return null;
	}

	@Override
	protected Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		return "operation executed successfully";
	}

	@Override
	public synchronized void unregister() {
		try {
			// Read before unregistering the parent so the object can still be closed afterwards.
			final TypeT underlying = getUnderlying();
			super.unregister();
			// Closing happens only after a successful unregister; any failure in either step is
			// logged at finer level and swallowed.
			if (underlying instanceof AutoCloseable autoCloseable) {
				autoCloseable.close();
			}
		} catch (Exception e) {
			LoggerSwitcher.finer(OLD_LOGGER , JMX_LOGGER, () -> "Unexpected error happened while unregistering Bean: " + getName(), e);
		}
	}
}
