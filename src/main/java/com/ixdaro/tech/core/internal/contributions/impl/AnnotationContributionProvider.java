/*
 * Reads five kinds of registry annotations (type, plugin, extended plugin, plugin value, extended
 * plugin value) from classes and turns each one found into the matching contribution object, which
 * it hands to the inherited contribute methods that fill the base provider's maps. The public
 * entry point walks an array of classes with one shared set of visited classes. The protected
 * overload checks one class and then recurses into the public member classes returned by
 * getClasses, so each class is parsed at most once per call. A top-level class whose whole nested
 * tree yields nothing is reported with a warning.
 */
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.AtotiExtendedPlugin;
import com.ixdaro.tech.core.api.registry.AtotiExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.AtotiPlugin;
import com.ixdaro.tech.core.api.registry.AtotiPluginValue;
import com.ixdaro.tech.core.api.registry.AtotiType;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Provider giving access to contributions specified as annotations on implementation classes.
 *
 */
public class AnnotationContributionProvider extends ContributionProvider {
  /** Logger. */
  protected static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

  /** Logger. */
  protected static final Logger OLD_LOGGER = MessagesComposer.getLogger(AnnotationContributionProvider.class);

  /**
   * Constructor.
   */
  public AnnotationContributionProvider() {
    // Only the empty maps are created; nothing is scanned until parseAnnotations is called.
    super();
  }

  /**
   * Constructor.
   *
   * @param classes List of classes to parse for extracting contributions.
   */
  public AnnotationContributionProvider(final Class<?>... classes) {
    // The implicit super() has already built the maps that this scan fills; a null array is
    // accepted and adds nothing.
    parseAnnotations(classes);
  }

  /**
   * Parses {@code implementations} and add contributions to the Registry.
   *
   * @param implementations Classes to scan.
   */
  public void parseAnnotations(final Class<?>... implementations) {
    if (implementations != null) {
      // Sharing the visited set across all entries means a class already reached through an
      // earlier entry's nesting returns false when it is met again.
      final Set<Class<?>> handledClasses = new HashSet<>(implementations.length);
      for (final Class<?> impl : implementations) {

        // Fires when neither the class nor any public nested class carried one of the recognized
        // annotations.
        if (!parseAnnotations(handledClasses, impl)) {
          LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage(
              "The following class did not bring any contribution to the Registry: {0}",
              impl.getName()));
        }
      }
    }
  }

  /**
   * Parses {@code implementation} and add contributions to the Registry.
   *
   * @param handledClasses All classes already handled (to avoid infinite recursive calls).
   * @param clazz Class to scan.
   * @return True if the parsing added contributions.
   */
  protected boolean parseAnnotations(final Set<Class<?>> handledClasses, final Class<?> clazz) {

    boolean contribution = false;

    // Null classes and classes already visited return false at once; marking before recursion
    // stops a class that getClasses reaches again from being rescanned.
    if (clazz != null && !handledClasses.contains(clazz)) {
      handledClasses.add(clazz);

      // The non-short-circuit |= runs all five checks, so one class may register several kinds of
      // contribution at once.
      contribution |= contributeAtotiType(clazz);
      contribution |= contributeAtotiPlugin(clazz);
      contribution |= contributeExtendedAtotiPlugin(clazz);
      contribution |= contributeAtotiPluginValue(clazz);
      contribution |= contributeAtotiExtendedPluginValue(clazz);

      /*
       * Iterate over all classes declared by the parent class and recursively
       * inspect them
       */
      try {
        // Class.getClasses returns only public member classes, including inherited ones, so
        // non-public nested classes are never scanned.
        for (final Class<?> innerClass : clazz.getClasses()) {
          // The recursive call is placed before the || so it still runs once contribution is
          // already true; reversing the operands would skip the nested classes.
          contribution = parseAnnotations(handledClasses, innerClass) || contribution;
        }
      } catch (Exception e) {
        // An exception from getClasses is logged, and the contributions already registered for
        // this class are kept.
        LoggerSwitcher.warning(OLD_LOGGER, LOGGER, e::getMessage, e);
      }
    }
    return contribution;
  }

  private boolean contributeAtotiType(final Class<?> clazz) {
    final AtotiType typeAnnotation = clazz.getAnnotation(AtotiType.class);
    if (typeAnnotation != null) {
      final Class<?> intf = typeAnnotation.intf();
      final String desc = typeAnnotation.description();

      // The annotated class becomes the implementation registered for the interface named in the
      // annotation.
      final ITypeContribution c = new TypeContribution(intf, clazz, desc);
      this.contributeTypeContribution(c);

      return true;
    }
    return false;
  }

  private boolean contributeAtotiPlugin(final Class<?> clazz) {
    final AtotiPlugin pluginAnnotation = clazz.getAnnotation(AtotiPlugin.class);
    if (pluginAnnotation != null) {
      final Class<?> intf = pluginAnnotation.intf();
      final String desc = pluginAnnotation.description();

      final IPluginContribution c = new PluginContribution(intf, clazz, desc);
      contributePluginContribution(c);

      return true;
    }
    return false;
  }

  private boolean contributeExtendedAtotiPlugin(final Class<?> clazz) {
    final AtotiExtendedPlugin extendedPluginAnnotation = clazz.getAnnotation(AtotiExtendedPlugin.class);
    if (extendedPluginAnnotation != null) {
      final Class<?> intf = extendedPluginAnnotation.intf();
      final String desc = extendedPluginAnnotation.description();

      final IExtendedPluginContribution c = new ExtendedPluginContribution(intf, clazz, desc);
      contributeExtendedPluginContribution(c);

      return true;
    }
    return false;
  }

  private boolean contributeAtotiPluginValue(final Class<?> clazz) {
    final AtotiPluginValue pluginValueAnnotation = clazz.getAnnotation(AtotiPluginValue.class);
    if (pluginValueAnnotation != null) {
      final Class<?> intf = pluginValueAnnotation.intf();

      // This annotation supplies no description, so the two-argument constructor is used.
      final IPluginValueContribution c = new PluginValueContribution(intf, clazz);
      contributePluginValueContribution(c);

      return true;
    }
    return false;
  }

  private boolean contributeAtotiExtendedPluginValue(final Class<?> clazz) {
    final AtotiExtendedPluginValue extendedPluginValueAnnotation = clazz.getAnnotation(AtotiExtendedPluginValue.class);
    if (extendedPluginValueAnnotation != null) {
      final Class<?> intf = extendedPluginValueAnnotation.intf();
      // The text uses the interface's toString, for example "Extended Plugin value for interface
      // a.b.Foo".
      final String desc = "Extended Plugin value for " + intf;
      // The key is stored with the contribution so that the extended plugin can be extended under
      // it.
      final String key = extendedPluginValueAnnotation.key();

      final IExtendedPluginValueContribution c = new ExtendedPluginValueContribution(intf, clazz, desc, key);
      contributeExtendedPluginValueContribution(c);

      return true;
    }
    return false;
  }

}
