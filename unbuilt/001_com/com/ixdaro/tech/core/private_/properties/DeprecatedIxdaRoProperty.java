/*
 * Wraps each property in a fixed deprecated set as a legacy entry whose key and replacement are
 * both that same property, so the checker fetches it by its current key, logs a warning, and keeps
 * its value under that property.
 */
package com.ixdaro.tech.core.private_.properties;

import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.Collection;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/** {@link IxdaRoProperty} that have been deprecated. */
@RequiredArgsConstructor(access = PRIVATE)
@FieldDefaults(makeFinal = true, level = PRIVATE)
public class DeprecatedIxdaRoProperty implements ILegacyIxdaRoProperty {

  public static final Set<IxdaRoProperty> DEPRECATED_PROPERTIES =
      Set.of(IxdaRoProperty.PARSING_REPORT_ENABLED);

  IxdaRoProperty property;

  /**
   * Retrieve all the deprecated {@link IxdaRoProperty}.
   *
   * @return the {@link Collection} of deprecated {@link IxdaRoProperty}.
   */
  public static Collection<DeprecatedIxdaRoProperty> values() {
    // Creates new wrappers on every call, in the set's unspecified iteration order; the private
    // constructor allows no other instances.
    return DEPRECATED_PROPERTIES.stream().map(DeprecatedIxdaRoProperty::new).toList();
  }

  @Override
  public String getKey() {
    return property.getKey();
  }

  @Override
  public String warningMessage() {
    return "IxdaRo Property '" + getKey()
        + "' has been deprecated. Check the changelog to see what to do instead.";
  }

  @Override
  public IxdaRoProperty asProperty() {
    return property;
  }
}
