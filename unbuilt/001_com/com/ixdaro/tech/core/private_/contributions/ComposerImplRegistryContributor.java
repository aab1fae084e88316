/*
 * Declares the default implementations this module contributes to the registry: three extended
 * plugin contributions, one plugin contribution and one type contribution, each registered under
 * the name "Default". A contribution provider reads these sets through the getters; each call
 * builds new immutable sets, and the class keeps no state.
 */
package com.ixdaro.tech.core.private_.contributions;

import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.avinternal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;
import com.ixdaro.tech.core.internal.format.impl.FormatterExtendedPlugin;
import com.ixdaro.tech.core.internal.format.impl.ParserPlugin;
import com.ixdaro.tech.core.internal.property.impl.CustomPropertyExtendedPlugin;
import com.ixdaro.tech.core.private_.ordering.ComparatorExtendedPlugin;

import java.util.Set;

/**
 * Composer implementation registry contributor.
 */
public class ComposerImplRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IExtendedPluginContribution> getExtendedPluginContributions() {
    // Each entry maps an interface to the extended plugin class that implements it. Set.of gives
    // an immutable set whose iteration order is not fixed, and it throws if two elements are
    // equal, so a contribution equal to one already listed fails as soon as this method runs.
    return Set.of(
        new ExtendedPluginContribution(
            IComparator.class, ComparatorExtendedPlugin.class, "Default"),
        new ExtendedPluginContribution(
            IFormatter.class, FormatterExtendedPlugin.class, "Default"),
        new ExtendedPluginContribution(
            ICustomProperty.class, CustomPropertyExtendedPlugin.class, "Default"));
  }

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    // Only the parser is given as a plain plugin contribution; the comparator, formatter and
    // custom property above are extended plugins.
    return Set.of(new PluginContribution(IParser.class, ParserPlugin.class, "Default"));
  }
  
  @Override
  public Set<ITypeContribution> getTypeContributions() {
    // Binds the property interface to the concrete Property class as its default type.
    return Set.of(
        new TypeContribution(IProperty.class, Property.class, "Default"));
  }
}
