package com.ixdaro.activepivot.core.impl.internal.description;

import com.ixdaro.activepivot.core.impl.api.description.impl.QueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A versatile predicate used to simplify distributing-related computations by add a level of
 * abstraction over how they are described.
 */
@Getter
public final class DistributingLevelPredicate
    implements Predicate<LevelIdentifier>, Serializable {

  /**
   * Ordered list of distributing level names.
   */
  private final List<String> distributingLevelNames;

  /**
   * Ordered list of distributing level identifiers.
   */
  private final List<LevelIdentifier> distributingLevels;

  /**
   * Constructor to be used when using distribution based on the names of the levels.
   *
   * @param distributedEntities names of distributing levels
   * @param byName              discriminator flag to avoid clash with the constructor for distribution based on level identifiers
   */
  private DistributingLevelPredicate(final List<String> distributedEntities, boolean byName) {
    // Null and empty inputs both become an empty list. The given list is stored as is, without a
    // copy. The unused byName flag only selects this overload over the identifier one.
    if (distributedEntities != null && !distributedEntities.isEmpty()) {
      this.distributingLevelNames = distributedEntities;
    } else {
      this.distributingLevelNames = Collections.emptyList();
    }
    this.distributingLevels = Collections.emptyList();
  }

  /**
   * Constructor to be used when using distribution based on the level identifiers.
   *
   * @param distributedEntities identifiers of distributing levels
   */
  private DistributingLevelPredicate(final List<LevelIdentifier> distributedEntities) {
    // Exactly one of the two lists is ever filled; the other is always empty, and the methods
    // below pick whichever is non-empty.
    if (distributedEntities != null && !distributedEntities.isEmpty()) {
      this.distributingLevels = distributedEntities;
    } else {
      this.distributingLevels = Collections.emptyList();
    }
    this.distributingLevelNames = Collections.emptyList();
  }

  /**
   * Builds a predicate based on an {@link
   * com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition.IDistributedApplicationDefinition
   * application definition} .
   *
   * @param applicationDefinition Distributed application definition to represent as a predicate
   */
  public static DistributingLevelPredicate createFromApplicationDefinition(
      final IQueryClusterDefinition.IDistributedApplicationDefinition applicationDefinition) {
    // Only V2 definitions carry full level identifiers. All other definitions are matched on level
    // name alone, so same-named levels in different hierarchies both match.
    if (applicationDefinition instanceof QueryClusterDefinition.DistributedApplicationDefinitionV2) {
      return new DistributingLevelPredicate(applicationDefinition.getDistributingLevels());
    } else {
      // other definitions only provide the names of the distributing levels
      return new DistributingLevelPredicate(applicationDefinition.getDistributingFields(), false);
    }
  }

  /**
   * Verifies that the provided list of levels match the condition handed by this predicate.
   *
   * @param levelIdentifiers  Existing level identifiers to be used when running the verification
   * @param distributedAppId Distributed application  Id to include in the error message if needs be
   * @throws IxdaRoRuntimeException if one or more levels used in the predicate are not found in the provided list
   */
  public void validatePredicate(final Set<LevelIdentifier> levelIdentifiers, final String distributedAppId) {
    // A predicate with no distributing levels accepts any level set.
    if (noDistributingElements()) {
      return;
    }

    if (!this.distributingLevels.isEmpty()) {
      // The distributing levels are copied before removeAll so the predicate's own list is left
      // untouched.
      final Set<LevelIdentifier> unfoundedDistributedLevels = new HashSet<>(distributingLevels);
      unfoundedDistributedLevels.removeAll(levelIdentifiers);
      if (!unfoundedDistributedLevels.isEmpty()) {
        throw new IxdaRoRuntimeException(
            "The following distributed levels '" + unfoundedDistributedLevels + "' "
                + "cannot be found among these levels " + levelIdentifiers + " "
                + "belonging to the application '" + distributedAppId + "'");
      }
    } else {
      final Set<String> unfoundedDistributedLevels = new HashSet<>(distributingLevelNames);
      // In name mode the comparison is against level names only, so the error message lists the
      // names rather than the identifiers.
      final Set<String> levelNames = levelIdentifiers.stream()
          .map(LevelIdentifier::getLevelName)
          .collect(Collectors.toSet());
      unfoundedDistributedLevels.removeAll(levelNames);
      if (!unfoundedDistributedLevels.isEmpty()) {
        throw new IxdaRoRuntimeException(
            "The following distributed levels '" + unfoundedDistributedLevels + "' "
                + "cannot be found among these levels " + levelNames + " "
                + "belonging to the application '" + distributedAppId + "'");
      }
    }
  }

  /**
   * Returns <code>true</code> if the provided level matches the condition handled by this predicate.
   *
   * @param levelIdentifier Level identifier to be evaluated
   */
  @Override
  public boolean test(final LevelIdentifier levelIdentifier) {
    if (!distributingLevels.isEmpty()) {
      return distributingLevels.contains(levelIdentifier);
    } else {
      // In name mode, and also when both lists are empty, where it then always returns false.
      return distributingLevelNames.contains(levelIdentifier.getLevelName());
    }
  }

  /**
   * Returns the index of the provided level among the distributing levels, or -1 if it is not a distributing level.
   *
   * @param levelIdentifier Distributing  level for which the index is being retrieved
   */
  public int getIndex(final LevelIdentifier levelIdentifier) {
    if (!distributingLevels.isEmpty()) {
      return distributingLevels.indexOf(levelIdentifier);
    } else {
      // The index follows the configured order of the distributing levels, e.g. names [a, b] give
      // 1 for a level named b.
      return distributingLevelNames.indexOf(levelIdentifier.getLevelName());
    }
  }

  /**
   * Returns <code>true</code> if the provided levels match all the distributing levels handled by this predicate.
   *
   * @param levelIdentifiers  Collection of level identifiers to be evaluated
   */
  public boolean containsAllDistributingLevels(final Set<LevelIdentifier> levelIdentifiers) {
    if (!distributingLevels.isEmpty()) {
      return levelIdentifiers.containsAll(distributingLevels);
    } else if (!distributingLevelNames.isEmpty()) {
      final Set<String> levelNames = levelIdentifiers.stream()
          .map(LevelIdentifier::getLevelName)
          .collect(Collectors.toSet());
      return levelNames.containsAll(distributingLevelNames);
    } else {
      // An empty predicate never reports a full match, although validatePredicate accepts it.
      return false;
    }
  }

  /**
   * Returns <code>true</code> when there are no elements against which a verification can be run.
   */
  public boolean noDistributingElements() {
    return distributingLevelNames.isEmpty() && distributingLevels.isEmpty();
  }

  public int getNbOfDistributingLevels() {
    // One of the two sizes is always zero, so the max is simply the size of the populated list.
    return Math.max(distributingLevelNames.size(), distributingLevels.size());
  }

  /**
   * Return the list of level names that are part of this distributing predicate.
   *
   * @return the list of distributing level names
   */
  public List<String> getDistributingLevelNames() {
    // In identifier mode the names are derived on each call, so the list returned is a new one
    // every time.
    if (distributingLevels.isEmpty()) {
      return this.distributingLevelNames;
    } else {
      return this.distributingLevels.
          stream()
          .map(LevelIdentifier::getLevelName)
          .toList();
    }
  }

  @Override
  public String toString() {
    if (distributingLevelNames.isEmpty()) {
      return "DistributingLevelPredicate{" +
          "distributingLevels=" + distributingLevels +
          '}';
    } else {
      return "DistributingLevelPredicate{" +
          "distributingLevelNames=" + distributingLevelNames +
          '}';
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final DistributingLevelPredicate that = (DistributingLevelPredicate) o;
    // Predicates in different modes never compare equal, even when they name the same levels.
    return Objects.equals(distributingLevelNames, that.distributingLevelNames) &&
        Objects.equals(distributingLevels, that.distributingLevels);
  }

  @Override
  public int hashCode() {
    return Objects.hash(distributingLevelNames, distributingLevels);
  }
}
