package com.ixdaro.activepivot.core.impl.api.realtime;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;

import java.util.Collections;
import java.util.Set;

/**
 * A basic implementation of {@link IImpact}.
 */
public final class Impact implements IImpact {

  /**
   * An instance of IImpact that is always empty and does not impact any point.
   */
  public static final IImpact EMPTY_IMPACT = new Impact(null, null, null);

  /**
   * Any of these may be null, as in EMPTY_IMPACT, so callers of the getters must handle null.
   */
  private final ILocation originalLocation;
  private final Set<ILocation> impact;
  private final Set<ILocation> removedPointCandidates;

  /**
   * Constructor.
   *
   * @param originalLocation the location that produces the impact.
   * @param impact the impact set of impacted location.
   * @param possiblyRemovedPoints the set of locations that may have been removed.
   */
  public Impact(final ILocation originalLocation, final Set<ILocation> impact, final Set<ILocation> possiblyRemovedPoints) {
    this.originalLocation = originalLocation;
    this.impact = impact;
    this.removedPointCandidates = possiblyRemovedPoints;
  }

  @Override
  public Set<ILocation> getImpact() {
    return this.impact;
  }

  @Override
  public ILocation getOriginalLocation() {
    return this.originalLocation;
  }

  @Override
  public Set<ILocation> getRemovedPointCandidates() {
    return this.removedPointCandidates;
  }

  @Override
  public String toString() {
    return "Impact [originatingLocation="
        + this.originalLocation
        + ", impact="
        + this.impact
        + ", removedPointCandidates="
        + this.removedPointCandidates
        + "]";
  }

  @Override
  public boolean isFullRefresh() {
    // A full refresh is signalled by the impact set containing the originating location; a null
    // impact set is never a full refresh.
    return this.impact == null ? false : this.impact.contains(this.originalLocation);
  }

  /**
   * @param maskingLocation the location to use for refresh
   * @return an {@link IImpact} that will create a full refresh using the given location
   */
  public static IImpact fullRefresh(final ILocation maskingLocation) {
    // The single-element set makes isFullRefresh true; removed-point candidates are left null.
    return new Impact(maskingLocation, Collections.singleton(maskingLocation), null);
  }
}
