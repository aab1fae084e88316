/*
 * Declares the default implementations this module feeds into the contribution registry: five
 * extended plugins (comparators, logical conditions, formatters, custom properties, matching
 * conditions), two plugins (a parser and a string serializer) and one type (the property
 * implementation). Each kind comes from its own getter, which ServiceProviderContributionProvider
 * calls across all contributors in its fixed kind order.
 */
package com.ixdaro.tech.core.private_.contributions;

import com.ixdaro.tech.core.api.filtering.ILogicalCondition;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;
import com.ixdaro.tech.core.internal.format.impl.FormatterExtendedPlugin;
import com.ixdaro.tech.core.internal.format.impl.ParserPlugin;
import com.ixdaro.tech.core.internal.property.impl.CustomPropertyExtendedPlugin;
import com.ixdaro.tech.core.internal.serialization.IStringSerializer;
import com.ixdaro.tech.core.private_.filtering.LogicalConditionExtendedPlugin;
import com.ixdaro.tech.core.private_.filtering.MatchingConditionExtendedPlugin;
import com.ixdaro.tech.core.private_.ordering.ComparatorExtendedPlugin;

import java.util.Set;

/** Implementation of {@link IRegistryContributor} for the plugins/extended plugins of Composer. */
public class ComposerImplRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IExtendedPluginContribution> getExtendedPluginContributions() {
    // Each entry pairs an API interface with the class that registers its named variants, under
    // the name "Default". Set.of throws IllegalArgumentException on duplicate elements and has no
    // defined iteration order, so the order these entries are listed in carries no meaning.
    return Set.of(
        new ExtendedPluginContribution(
            IComparator.class, ComparatorExtendedPlugin.class, "Default"),
        new ExtendedPluginContribution(
            ILogicalCondition.class, LogicalConditionExtendedPlugin.class, "Default"),
        new ExtendedPluginContribution(
            IFormatter.class, FormatterExtendedPlugin.class, "Default"),
        new ExtendedPluginContribution(
            ICustomProperty.class, CustomPropertyExtendedPlugin.class, "Default"),
        new ExtendedPluginContribution(
            IMatchingCondition.class, MatchingConditionExtendedPlugin.class, "Default"));
  }

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    // The serializer entry is built by basePluginContribution, which is given only the interface,
    // while the parser entry names its implementation class explicitly.
    return Set.of(
        new PluginContribution(IParser.class, ParserPlugin.class, "Default"),
        basePluginContribution(IStringSerializer.class));
  }

  @Override
  public Set<ITypeContribution> getTypeContributions() {
    // Binds IProperty to Property as the single type contribution.
    return Set.of(new TypeContribution(IProperty.class, Property.class, "Default"));
  }
}
