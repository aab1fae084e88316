/*
 * Edits a hierarchy description and hands out updaters for its levels. Every mutation goes through
 * a ChangeAcceptor that runs the pre-change action, then the change, then the post-change action.
 * The post-change action receives the value safeToUpdate has at that moment. Level updaters get
 * the same acceptor, so level edits trigger the same surrounding actions as hierarchy edits.
 */
package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IHierarchyUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.ILevelUpdater;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

/** Implementation of {@link IHierarchyUpdater}. */
final class HierarchyUpdater implements IHierarchyUpdater {

  @Getter private final HierarchyIdentifier identifier;
  private final IHierarchyDescription description;
  private final ChangeAcceptor changeAcceptor;
  /**
   * Read when each change completes, not when the updater is built. Set it before a change to
   * control the flag passed to postChangeAction.
   */
  @Setter private boolean safeToUpdate = false;

  HierarchyUpdater(
      HierarchyIdentifier identifier,
      IHierarchyDescription description,
      Runnable preChangeAction,
      Consumer<Boolean> postChangeAction) {
    this.identifier = identifier;
    this.description = description;
    // The lambda reads the safeToUpdate field on each run, so later calls to the setter take
    // effect.
    this.changeAcceptor =
        new ChangeAcceptor(preChangeAction, () -> postChangeAction.accept(safeToUpdate));
  }

  @Override
  public List<LevelIdentifier> getLevels() {
    // Builds one identifier under this hierarchy per level, in the description's order.
    // Stream.toList returns an unmodifiable list.
    return description.getLevels().stream()
        .map(IAxisLevelDescription::getLevelName)
        .map(identifier::level)
        .toList();
  }

  @Override
  public boolean isSlicing() {
    // Slicing is the inverse of the All member being enabled: a hierarchy that has an All member
    // is not slicing.
    return !this.description.isAllMembersEnabled();
  }

  @Override
  public void slicing(boolean slicing) {
    // Stored negated: slicing(true) disables the All member.
    changeAcceptor.accept(() -> this.description.setAllMembersEnabled(!slicing));
  }

  @Override
  public ILevelUpdater getLevelUpdater(final String levelName) {
    // The first level with a matching name wins. Its updater shares this hierarchy's acceptor, so
    // level edits also run the pre- and post-change actions.
    for (IAxisLevelDescription levelDescription : description.getLevels()) {
      if (levelDescription.getLevelName().equals(levelName)) {
        return new LevelUpdater(getIdentifier().level(levelName), levelDescription, changeAcceptor);
      }
    }
    // No level matched; the exception text is the would-be level identifier.
    throw new NotFoundException(identifier.level(levelName).toString());
  }

  @Override
  public void folder(String folder) {
    changeAcceptor.accept(() -> description.setFolder(folder));
  }

  @Override
  public void visible(boolean visible) {
    changeAcceptor.accept(() -> description.setVisible(visible));
  }

  @Override
  public void virtual(boolean virtual) {
    // Only axis hierarchy descriptions have this flag. For any other type the call does nothing,
    // and neither the pre- nor the post-change action runs.
    if (description instanceof IAxisHierarchyDescription) {
      IAxisHierarchyDescription desc = (IAxisHierarchyDescription) description;
      changeAcceptor.accept(() -> desc.setVirtual(virtual));
    }
  }

  @Override
  public void factless(boolean isFactless) {
    // Same rule as virtual: a silent no-op unless the description is an axis hierarchy
    // description.
    if (description instanceof IAxisHierarchyDescription) {
      IAxisHierarchyDescription desc = (IAxisHierarchyDescription) description;
      changeAcceptor.accept(() -> desc.setFactless(isFactless));
    }
  }

  @Override
  public void withProperty(final String propertyKey, final String propertyValue) {
    changeAcceptor.accept(
        () -> {
          Properties props = description.getProperties();
          if (props == null) {
            props = new Properties();
            description.setProperties(props);
          }
          // A null value removes the key. For example, withProperty("k", null) deletes "k" instead
          // of storing null.
          if (propertyValue == null) {
            props.remove(propertyKey);
          } else {
            props.put(propertyKey, propertyValue);
          }
        });
  }

  /**
   * A {@link Consumer}-like class that can run some code just before and just after some
   * editing applied on a {@link IHierarchyDescription}.
   */
  private record ChangeAcceptor(Runnable preChangeAction, Runnable postChangeAction)
      implements Consumer<Runnable> {
    /**
     * If change throws, the pre-change action has already run and the post-change action is
     * skipped.
     */
    @Override
    public void accept(Runnable change) {
      preChangeAction.run();
      change.run();
      postChangeAction.run();
    }
  }
}
