package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Result of a location expansion, containing : - The set of expanded locations - The set of removed
 * locations candidates for the given location
 */
public class ExpandLocationResult implements IExpandLocationsResult {

  /** Maximum size of {@link #expandedLocations}, negative for no limit */
  protected final int maxSize;

  /** All the locations that resulted from the expansion, null once overflowed */
  protected Set<ILocation> expandedLocations;

  /** Candidate locations for removal, null once overflowed */
  protected Set<ILocation> removedLocationsCandidates;

  /** Whether the set of expanded locations overflowed */
  protected boolean hasOverflowed = false;

  /**
   * @param expandedLocations Initial set of expanded locations
   * @param removedLocationsCandidates Initial set of removed locations candidates
   * @param maxSize Maximum number of expanded locations, negative for no limit
   */
  protected ExpandLocationResult(
      Set<ILocation> expandedLocations, Set<ILocation> removedLocationsCandidates, int maxSize) {
    // The given sets are stored as passed, not copied. A negative maxSize means no limit on the
    // expanded locations.
    this.expandedLocations = expandedLocations;
    this.removedLocationsCandidates = removedLocationsCandidates;
    this.maxSize = maxSize;
  }

  public ExpandLocationResult(
      Set<ILocation> expandedLocations, Set<ILocation> removedLocationsCandidates) {
    this(expandedLocations, removedLocationsCandidates, -1);
  }

  public ExpandLocationResult() {
    this(new HashSet<>(), new HashSet<>());
  }

  public ExpandLocationResult(int maxSize) {
    this(new HashSet<>(), new HashSet<>(), maxSize);
  }

  @Override
  public int getExpandedLocationsMaxSize() {
    return maxSize;
  }

  @Override
  public Set<ILocation> getExpandedLocations() {
    return expandedLocations;
  }

  @Override
  public Set<ILocation> getRemovedLocationsCandidates() {
    return removedLocationsCandidates;
  }

  /**
   * Prefer {@link #addExpandedLocations(java.util.Set)} if adding multiple locations. Checks whether
   * the added location makes the results grow too large, and flags the expansion as overflowed if
   * so.
   *
   * @return true if adding the location succeeds, false if adding the location caused the expansion
   *     results to overflow and be failed as a consequence
   */
  @Override
  public boolean addExpandedLocation(final ILocation expandedLocation) {
    if (expandedLocations != null) {
      // The location is added before the size check, so the limit is exceeded before overflow is
      // flagged. With maxSize 2, the third distinct location overflows. A duplicate leaves the
      // size unchanged and cannot overflow.
      expandedLocations.add(expandedLocation);

      // check that we do not grow too far
      if (maxSize >= 0 && expandedLocations.size() > maxSize) {
        markOverflow();
        return false;
      }
      return true;
    }
    // Once overflowed, the expanded set is null, so every later addition is ignored and reports
    // failure.
    return false;
  }

  /**
   * Cf. {@link #addExpandedLocation(ILocation)}, but for collections.
   *
   * @return true if adding the location succeeds, false if adding the location caused the expansion
   *     results to overflow and be failed as a consequence
   */
  @Override
  public boolean addExpandedLocations(final Set<ILocation> locationsToAdd) {
    if (expandedLocations != null) {
      // A null batch is treated as an overflow of the whole result.
      if (locationsToAdd == null) {
        markOverflow();
        return false;
      }

      // The whole batch is added before the check, so a batch that crosses the limit overflows
      // even if part of it would have fit.
      expandedLocations.addAll(locationsToAdd);

      // check that we do not grow too far
      if (maxSize >= 0 && expandedLocations.size() > maxSize) {
        markOverflow();
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public void markOverflow() {
    // After this, both getters return null, so callers must check hasOverflowed before using
    // either set.
    expandedLocations = null;
    // do not keep removal candidates once overflowed
    removedLocationsCandidates = null;
    // Nothing resets this flag, so an overflowed result stays overflowed.
    hasOverflowed = true;
  }

  @Override
  public boolean hasOverflowed() {
    return hasOverflowed;
  }

  @Override
  public void addRemovedLocationCandidates(final ILocation removedLocationsCandidate) {
    this.removedLocationsCandidates.add(removedLocationsCandidate);
  }

  @Override
  public void addRemovedLocationsCandidates(final Set<ILocation> removedLocationsCandidates) {
    this.removedLocationsCandidates.addAll(removedLocationsCandidates);
  }
}
