package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.AtotiExtendedPlugin;
import com.ixdaro.tech.core.api.registry.AtotiExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.AtotiPlugin;
import com.ixdaro.tech.core.api.registry.AtotiPluginValue;
import com.ixdaro.tech.core.api.registry.AtotiType;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provider of contributions initialized from classes and their significant annotations. */
public class AnnotationContributionProvider extends ContributionProvider {

	/** Class Logger */
	protected static final Logger LOGGER = LoggerSwitcher
			.select(TechLoggerConstants.REGISTRY_LOGGER, LoggerFactory.getLogger(AnnotationContributionProvider.class));

	/** Default Constructor. */
	public AnnotationContributionProvider() {
		// Starts with empty contribution maps; nothing is scanned until parseAnnotations is
		// called.
		super();
	}

	/**
	 * Constructor. Scans through a set of implementation classes to retrieve all
	 * contributions contained in their annotations
	 *
	 * @param classes list of implementation classes
	 */
	public AnnotationContributionProvider(final Class<?>... classes) {
		// The inherited no-argument constructor runs first, so the contribution maps exist before
		// any annotation is contributed.
		this.parseAnnotations(classes);
	}

	/**
	 * Scans through a set of implementation classes to retrieve all
	 * contributions contained in their annotations.
	 *
	 * <p>The scanning is done recursively on both the given classes and their inner classes.
	 *
	 * @param implementations list of implementation classes
	 */
	public void parseAnnotations(final Class<?>... implementations) {
		// A null array is accepted and contributes nothing; a null element is skipped by the
		// two-argument overload but still logged as bringing no contribution.
		if (implementations != null) {
			// One set is shared across the whole array, so a class given both directly and as an
			// inner class of another given class is parsed once.
			final Set<Class<?>> handledClasses = HashSet.newHashSet(implementations.length);
			for (final Class<?> impl : implementations) {
				// A class already parsed in this call returns false, so a class listed twice is
				// reported as contributing nothing the second time.
				if (!parseAnnotations(handledClasses, impl)) {
					LOGGER.atWarn()
							.log(() -> MessageUtil.formMessage(
									"The following class did not bring any contribution to the Registry: {0}",
									impl.getName()));
				}
			}
		}
	}

	/**
	 * Scans through an implementation class to retrieve all
	 * contributions contained in its annotations.
	 *
	 * <p>The scanning is done recursively on both the given class and its inner classes.
	 *
	 * @param handledClasses list of handled classes
	 * @param impl contributing class
	 * @return true if any contribution was found
	 */
	protected boolean parseAnnotations(final Set<Class<?>> handledClasses, final Class<?> impl) {
		boolean contribution = false;
		// The class is marked before its inner classes are visited, so a cycle or repeat through
		// getClasses cannot recurse forever or contribute twice.
		if ((impl != null) && !handledClasses.contains(impl)) {

			// Avoids handling the same class likely already handled as an inner class
			handledClasses.add(impl);

			// Annotation for type contributions
			contribution |= contributeAtotiType(impl);

			// Annotation for plugin contributions
			contribution |= contributeAtotiPlugin(impl);

			// Annotation for extended plugin contributions
			contribution |= contributeExtendedAtotiPlugin(impl);

			// Annotation for plugin value contributions
			contribution |= contributeAtotiPluginValue(impl);

			// Annotation for extended plugin value contributions
			contribution |= contributeAtotiExtendedPluginValue(impl);

			// Handles inner class recursively
			try {
				for (final Class<?> innerClass : impl.getClasses()) {
					// The recursive call comes first so the || cannot short-circuit it; every
					// inner class is parsed even after a contribution was found.
					contribution = parseAnnotations(handledClasses, innerClass) || contribution;
				}
			} catch (final Exception e) {
				// Exceptions thrown when accessing inner classes must not prevent
				// other implementation classes to contribute
				LOGGER.atWarn().setCause(e).log(e::getMessage);
			}

		}
		// One class may carry several annotations; all are contributed, and true means at least
		// one was present in this class or its public inner classes.
		return contribution;
	}

	/**
	 * Scans through an implementation class to retrieve {@link AtotiType} annotations as {@link ITypeContribution}.
	 * 
	 * @param impl contributing class
	 * @return true if successful
	 */
	private boolean contributeAtotiType(final Class<?> impl) {
		// Only annotations present on this class (including inherited ones) are read; methods and
		// fields are not looked at.
		final AtotiType typeAnnotation = impl.getAnnotation(AtotiType.class);
		if (typeAnnotation != null) {
			final Class<?> intf = typeAnnotation.intf();
			final String desc = typeAnnotation.description();
			final ITypeContribution c = new TypeContribution(intf, impl, desc);
			contributeTypeContribution(c);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans through an implementation class to retrieve {@link AtotiPlugin} annotations as {@link IPluginContribution}.
	 * 
	 * @param impl contributing class
	 * @return true if successful
	 */
	private boolean contributeAtotiPlugin(final Class<?> impl) {
		final AtotiPlugin pluginAnnotation = impl.getAnnotation(AtotiPlugin.class);
		if (pluginAnnotation != null) {
			final Class<?> intf = pluginAnnotation.intf();
			final String desc = pluginAnnotation.description();
			final IPluginContribution c = new PluginContribution(intf, impl, desc);
			contributePluginContribution(c);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans through an implementation class to retrieve {@link AtotiExtendedPlugin} annotations as
	 * {@link IExtendedPluginContribution}.
	 * 
	 * @param impl contributing class
	 * @return true if successful
	 */
	private boolean contributeExtendedAtotiPlugin(final Class<?> impl) {
		final AtotiExtendedPlugin extendedPluginAnnotation = impl.getAnnotation(AtotiExtendedPlugin.class);
		if (extendedPluginAnnotation != null) {
			final Class<?> intf = extendedPluginAnnotation.intf();
			final String desc = extendedPluginAnnotation.description();
			final IExtendedPluginContribution c = new ExtendedPluginContribution(intf, impl, desc);
			contributeExtendedPluginContribution(c);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans through an implementation class to retrieve {@link AtotiPluginValue} annotations as
	 * {@link IPluginValueContribution}.
	 * 
	 * @param impl contributing class
	 * @return true if successful
	 */
	private boolean contributeAtotiPluginValue(final Class<?> impl) {
		// Plugin value annotations carry no description, so the contribution is built with only
		// interface and implementation.
		final AtotiPluginValue pluginValueAnnotation = impl.getAnnotation(AtotiPluginValue.class);
		if (pluginValueAnnotation != null) {
			final Class<?> intf = pluginValueAnnotation.intf();
			final IPluginValueContribution c = new PluginValueContribution(intf, impl);
			contributePluginValueContribution(c);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans through an implementation class to retrieve {@link AtotiExtendedPluginValue} annotations as
	 * {@link IExtendedPluginValueContribution}.
	 * 
	 * @param impl contributing class
	 * @return true if successful
	 */
	private boolean contributeAtotiExtendedPluginValue(final Class<?> impl) {
		final AtotiExtendedPluginValue extendedPluginValueAnnotation = impl.getAnnotation(AtotiExtendedPluginValue.class);
		if (extendedPluginValueAnnotation != null) {
			final Class<?> intf = extendedPluginValueAnnotation.intf();
			// The description is derived from the interface, for example "Extended Plugin value
			// for interface a.B".
			final String desc = "Extended Plugin value for " + intf;
			final String key = extendedPluginValueAnnotation.key();
			final IExtendedPluginValueContribution c = new ExtendedPluginValueContribution(intf, impl, desc, key);
			contributeExtendedPluginValueContribution(c);
			return true;
		} else {
			return false;
		}
	}

}
