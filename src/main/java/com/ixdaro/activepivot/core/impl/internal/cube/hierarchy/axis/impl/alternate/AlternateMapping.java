package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.EqualsAndHashCode;

/**
 * Mapping of standard hierarchy members to the set of alternate members sharing their
 * discriminator. Both the mapping and the standard members are keyed by discriminator.
 */
@EqualsAndHashCode
public final class AlternateMapping {

  /**
   * Mapping of discriminators of standard members to the alternate members sharing that
   * discriminator.
   */
  private final ConcurrentMap<Object, Set<IAxisMember>> alternateMappingFromDiscriminator =
      new ConcurrentHashMap<>();

  /** Mapping of discriminators of standard members to the member they represent. */
  private final Map<Object, IAxisMember> discriminatorToStandardMembers = new HashMap<>();

  /**
   * Copies relevant contents from {@code previousMapping} for {@code previousMember} into this
   * mapping for {@code newMember}.
   *
   * <p>{@code newMember} is only added if {@code previousMember} itself was mapped in {@code
   * previousMapping}, not merely its discriminator.
   *
   * @param previousMapping the previous mapping to imitate members from
   * @param previousMember the member in the previous mapping to copy mapping members from
   * @param newMember the member to add in this mapping with the mapping members
   */
  void imitate(
      AlternateMapping previousMapping, IAxisMember previousMember, IAxisMember newMember) {
    // The discriminator must already be a key in the previous mapping; otherwise nothing is
    // created here, not even an empty set.
    if (previousMapping.alternateMappingFromDiscriminator.containsKey(
        previousMember.getDiscriminator())) {
      // The set is created before the membership check, so a known discriminator whose recorded
      // set lacks previousMember still leaves an empty set under it.
      final Set<IAxisMember> newSet =
          alternateMappingFromDiscriminator.computeIfAbsent(
              previousMember.getDiscriminator(), d -> new HashSet<>());
      if (previousMapping
          .alternateMappingFromDiscriminator
          .get(previousMember.getDiscriminator())
          .contains(previousMember)) {
        // newMember joins the alternate set directly, so this mapping can hold both the previous
        // members and their imitations under one discriminator.
        newSet.add(newMember);
      }
    }
  }

  /** Returns the total number of alternate members. */
  public int getAlternateMembersCount() {
    // Counts alternate members summed over all sets; a member present in two sets is counted
    // twice.
    return alternateMappingFromDiscriminator.values().stream().mapToInt(Set::size).sum();
  }

  /**
   * Returns the set of alternate members corresponding to the given standard {@code member}, or
   * {@code null} if there are none.
   *
   * <p>As members are looked up by discriminator, collisions between different members sharing a
   * discriminator are resolved using the equality with the recorded standard member. If the given
   * {@code member} is not the recorded standard member for its discriminator, {@code null} is
   * returned.
   *
   * @param member the standard member to get corresponding alternate members from
   * @return set of corresponding alternate members or {@code null}
   */
  public Set<IAxisMember> get(IAxisMember member) {
    final IAxisMember stdMember = discriminatorToStandardMembers.get(member.getDiscriminator());
    // Equality with the recorded standard member guards against a different member that merely
    // shares the discriminator.
    if (stdMember != null && stdMember.equals(member)) {
      return alternateMappingFromDiscriminator.get(member.getDiscriminator());
    } else {
      return null;
    }
  }

  /**
   * Returns the corresponding value to which the specified key is mapped, or {@code defaultValue}
   * if this map contains no mapping for the key.
   *
   * @param key the key whose associated value is to be returned
   * @param defaultValue the default mapping of the key
   * @return the value to which the specified key is mapped, or {@code defaultValue} if this map
   *     contains no mapping for the key
   * @see #get(IAxisMember)
   */
  public Set<IAxisMember> getOrDefault(IAxisMember key, Set<IAxisMember> defaultValue) {
    final Set<IAxisMember> members = get(key);
    return members != null ? members : defaultValue;
  }

  /**
   * Returns the standard member bound to a specified discriminator.
   *
   * @param discriminator discriminator of the member
   * @return the standard member bound to a specified discriminator, or {@code null}
   */
  public IAxisMember getStandardMember(Object discriminator) {
    return discriminatorToStandardMembers.get(discriminator);
  }

  /**
   * Add a standard member in standard members discriminator mappings.
   *
   * @param discriminator discriminator of the member
   * @param member a standard member
   */
  void putInDiscriminatorToStandardMembers(Object discriminator, IAxisMember member) {
    // Overwrites any member already bound to this discriminator, unlike putIfAbsent, which keeps
    // the first one.
    discriminatorToStandardMembers.put(discriminator, member);
  }

  private void putIfAbsent(IAxisMember key, Set<IAxisMember> value) {
    // Both maps are keyed by the same discriminator and are only filled together here, so a set
    // never exists without its standard member from this path.
    discriminatorToStandardMembers.putIfAbsent(key.getDiscriminator(), key);
    alternateMappingFromDiscriminator.putIfAbsent(key.getDiscriminator(), value);
  }

  /**
   * Applies {@code action} to each entry mapping a standard member to its set of alternate
   * members.
   *
   * @param action the action to be performed on each entry
   */
  public void forEach(Consumer<Map.Entry<IAxisMember, Set<IAxisMember>>> action) {
    // A discriminator whose set was created by imitate without a standard member yields an entry
    // with a null key.
    alternateMappingFromDiscriminator.entrySet().stream()
        .map(
            e ->
                new AbstractMap.SimpleImmutableEntry<>(
                    discriminatorToStandardMembers.get(e.getKey()), e.getValue()))
        .forEach(action);
  }

  /**
   * If the specified key is not already associated with a value, attempts to compute its value
   * using the given mapping function and enters it into this map unless {@code null}.
   *
   * <p>If function returns {@code null} no mapping is recorded. If the function itself throws an
   * (unchecked) exception, the exception is rethrown, and no mapping is recorded.
   *
   * @param key key with which the specified value is to be associated
   * @param action the function to compute a value
   * @return the current (existing or computed) value associated with the specified key, or null if
   *     the computed value is null
   * @throws NullPointerException if the specified key or action is null
   * @see ConcurrentMap#computeIfAbsent(Object, Function)
   */
  Set<IAxisMember> computeIfAbsent(
      IAxisMember key, Function<Object, Set<IAxisMember>> action) {
    Objects.requireNonNull(action);
    // The lookup goes through get, so a key that is not the recorded standard member is treated as
    // absent and the function still runs.
    final Set<IAxisMember> oldValue = get(key);
    if (oldValue != null) {
      return oldValue;
    }
    final Set<IAxisMember> newValue = action.apply(key);
    if (newValue != null) {
      // putIfAbsent keeps an existing set, so when the key lost the standard-member check the
      // stored set is returned rather than newValue.
      putIfAbsent(key, newValue);
      return alternateMappingFromDiscriminator.get(key.getDiscriminator());
    }
    return newValue;
  }

//  -- Statistics --

  public long getShallowHeapFootPrint() {
    // The extra 4 bytes are added on top of the map's shallow footprint as a fixed allowance.
    long heapFootprint = 0;
    // alternateMappingFromDiscriminator
    heapFootprint +=
        AMemoryStatistic.getShallowHeapFootprint(
                (ConcurrentHashMap<?, ?>) alternateMappingFromDiscriminator)
            + 4L;
    for (Set<IAxisMember> memberList : alternateMappingFromDiscriminator.values()) {
      // The cast assumes every set is a HashSet, which holds because all sets are created through
      // HashSet suppliers.
      heapFootprint += AMemoryStatistic.getShallowHeapFootprint((HashSet<?>) memberList);
    }
    // discriminatorToStandardMembers
    heapFootprint +=
        AMemoryStatistic.getShallowHeapFootprint((HashMap<?, ?>) discriminatorToStandardMembers);
    return heapFootprint;
  }
}
