/*
 * Edits a single level description. Each method wraps its mutation in a Runnable for
 * changeAcceptor. When the updater is obtained from HierarchyUpdater, that acceptor is the
 * hierarchy's own, so level changes run between the hierarchy's pre- and post-change actions.
 * Member properties are kept unique by name.
 */
package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.ILevelUpdater;
import com.ixdaro.tech.core.api.property.IPropertyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Implementation of {@link ILevelUpdater}. */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class LevelUpdater implements ILevelUpdater {

  @Getter private final LevelIdentifier identifier;
  private final IAxisLevelDescription description;
  /**
   * Receives every mutation as a Runnable; this updater applies nothing directly.
   */
  private final Consumer<Runnable> changeAcceptor;

  @Override
  public void type(ILevelInfo.LevelType type) {
    changeAcceptor.accept(() -> description.setLevelType(type));
  }

  @Override
  public void formatter(final String pluginKey) {
    changeAcceptor.accept(() -> description.setFormatter(pluginKey));
  }

  @Override
  public void comparator(final IComparatorDescription comparator) {
    changeAcceptor.accept(() -> description.setComparator(comparator));
  }

  @Override
  public void memberNameParser(final String pluginKey) {
    changeAcceptor.accept(() -> description.setMemberNameParserPluginKey(pluginKey));
  }

  @Override
  public void withProperty(String propertyKey, String propertyValue) {
    // Storage is left to the description's own putProperty.
    changeAcceptor.accept(() -> description.putProperty(propertyKey, propertyValue));
  }

  @Override
  public void withMemberProperty(final IPropertyInfo propertyInfo) {
    changeAcceptor.accept(
        () -> {
          List<IPropertyInfo> memberProperties = description.getMemberProperties();
          // With no list yet, a new one is attached first and filled afterwards. This works
          // because the description keeps the same list reference.
          if (memberProperties == null) {
            memberProperties = new ArrayList<>();
            this.description.setMemberProperties(memberProperties);
          } else {
            // Replaces by name. For the list [a, b], adding a new b removes the old b, giving [a,
            // b'] with the new entry at the end. The list returned by the description must be
            // mutable.
            memberProperties.removeIf(other -> other.getName().equals(propertyInfo.getName()));
          }
          memberProperties.add(propertyInfo);
        });
  }
}
