/*
 * Edits an axis dimension description. Each public method wraps its mutation in a Runnable and
 * hands it to changeAcceptor, so the acceptor decides when, and with what surrounding work, the
 * description actually changes. Free-form text goes into the description's Properties rather than
 * a dedicated field.
 */
package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IDimensionUpdater;

import java.util.Collection;
import java.util.Properties;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Implementation of {@link IDimensionUpdater}. */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class DimensionUpdater implements IDimensionUpdater {

  @Getter private final DimensionIdentifier identifier;
  private final IAxisDimensionDescription description;
  /**
   * Receives every mutation as a Runnable. The updater never writes to description outside these
   * runnables.
   */
  private final Consumer<Runnable> changeAcceptor;

  @Override
  public void visible(boolean visible) {
    changeAcceptor.accept(() -> description.setVisible(visible));
  }

  @Override
  public void measureGroups(final Collection<String> groupNames) {
    // The names are joined with commas into one string; for example ["Sales", "Risk"] is stored as
    // "Sales,Risk".
    changeAcceptor.accept(() -> description.setMeasureGroups(String.join(",", groupNames)));
  }

  @Override
  public void type(final IDimension.DimensionType type) {
    changeAcceptor.accept(() -> description.setDimensionType(type));
  }

  @Override
  public void description(final String description) {
    // Stored as the "description" entry of the dimension's properties.
    withProperty("description", description);
  }

  private void withProperty(final String propertyKey, final String propertyValue) {
    changeAcceptor.accept(
        () -> {
          // The Properties object is created and attached lazily, so the first property written to
          // a description that had none still lands on it.
          Properties props = description.getProperties();
          if (props == null) {
            props = new Properties();
            description.setProperties(props);
          }
          // An earlier value under the same key is overwritten.
          props.setProperty(propertyKey, propertyValue);
        });
  }

  @Override
  public void defaultHierarchy(final String hierarchyName) {
    changeAcceptor.accept(
        () -> {
          // Every hierarchy is rewritten. For hierarchies A and B with hierarchyName "B", A gets
          // false and B gets true. A name that matches none leaves no hierarchy marked as default.
          for (IHierarchyDescription desc : description.getHierarchies()) {
            desc.setDefaultHierarchy(desc.getName().equals(hierarchyName));
          }
          // Hands the list, just edited in place, back to the description's setter, so whatever
          // that setter does on assignment also runs.
          description.setHierarchies(description.getHierarchies());
        });
  }
}
