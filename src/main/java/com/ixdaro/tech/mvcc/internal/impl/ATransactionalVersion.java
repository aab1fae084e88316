package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.ITransactionalBase;
import com.ixdaro.tech.mvcc.internal.ITransition;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * Version that is part of a transactional based version history.
 *
 */
public abstract class ATransactionalVersion<V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction>
    extends ABasedVersion<V, B, T> {

  /** The transition object for this version. */
  private volatile Transition<V> transition;

  /**
   * The offset of the {@link #transition} field.
   *
   * @see #getTransition()
   */
  protected static final long TRANSITION_OFFSET =
      UnsafeUtil.getFieldOffset(ATransactionalVersion.class, "transition");


  /**
   * Creates the version.
   *
   * @param epoch The epoch of this version.
   */
  protected ATransactionalVersion(final IEpoch epoch, final B base) {
    super(epoch, base);
  }


  @Override
  public void markObsolete(final V newVersion, final T transaction) {
    // Versions on different bases are never linked, so the transition stays as it was and no
    // exception is raised.
    if (this.base != newVersion.getBase()) {
      // Do nothing if the transition is not on the same base!
      return;
    }
    // Update the transition object
    setTransition(createTransition(newVersion, transaction));
  }

  @Override
  public void markAsOldestVersion() {
    // Registers this version itself on its base; nothing here checks that the base has no older
    // version.
    this.base.setOldestVersion(this);
  }

  /**
   * Sets the transition from this version to another one. If the transition was changed
   * concurrently, an {@link IllegalStateException} is thrown.
   *
   * @param transition The transition. The transition target is the caller version.
   * @throws IllegalStateException If the transition was set concurrently.
   */
  protected final void setTransition(final Transition<V> transition)
      throws IllegalStateException {
    // Compares against the value read just now; if another thread changed the field between that
    // read and the swap, the swap fails and this throws instead of overwriting.
    if (!casTransition(this, this.transition, transition)) {
      throw new IllegalStateException(
          "The 'next' field should not be set concurrently.");
    }
  }

  protected Transition<V> getTransition() {
    return ATransactionalVersion.getTransition(this);
  }

  /**
   * Gets a the transition if {@link #markObsolete(ATransactionalVersion, ITransaction)} was already
   * invoked.
   *
   * @return the transition if {@link #markObsolete(ATransactionalVersion, ITransaction)} was already
   * invoked and <code>null</code>, else.
   */
  protected static <V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction> Transition<V> getTransition(
      final ATransactionalVersion<V, B, T> version) {
    // Reads through the field offset with volatile semantics so the result matches what
    // casTransition writes through the same offset.
    return (Transition<V>) UnsafeUtil.getObjectVolatile(version, ATransactionalVersion.TRANSITION_OFFSET);
  }

  /**
   * Sets the next version (i.e. a transition) atomically if no version was already set.
   *
   * @param version The version to update
   * @param expValue The expected value for the transition (can be <code>null</code>).
   * @param updValue The updated value for the transition (cannot be <code>null</code>).
   *
   * @return {@code true} if the versions were successfully updated, {@code false} if some other
   * thread already successfully updated the versions or if the transition was unexpected.
   */
  protected static <V extends ATransactionalVersion<V, B, T>, B extends ITransactionalBase, T extends ITransaction> boolean casTransition(
      final ATransactionalVersion<V, B, T> version, final Transition<V> expValue,
      final Transition<V> updValue) {
    // Returns false, without writing, when the current transition is not the same reference as
    // expValue.
    return UnsafeUtil.compareAndSwapObject(version, ATransactionalVersion.TRANSITION_OFFSET, expValue,
        updValue);
  }


  /**
   * Links the version before the squash to the given transition, or makes this version the oldest
   * one of the base if there is no version before.
   *
   * @param versionBefore The version before the squash version.
   * @param transition The transition to set on the version before.
   */
  protected void updateAfterSquash(@Nullable final V versionBefore,
      final Transition<V> transition) {
    if (versionBefore != null) {
      // Calls setTransition, so this throws IllegalStateException if the transition of
      // versionBefore is changed at the same time.
      versionBefore.setTransition(transition);
    } else {
      // With no earlier version, this version is registered on the base as the oldest instead.
      this.base.setOldestVersion(this);
    }
  }

  /**
   * Creates a transition from this version to the target version. It is called within
   * {@link #markObsolete(ATransactionalVersion, ITransaction)} and can be redefined by the
   * sub-classes to add some specific information to the transition object.
   *
   * @param newVersion The target of the transition.
   * @param transaction The transaction making the version obsolete.
   *
   * @return The transition object bounding this version to the target of the transition.
   */
  protected Transition<V> createTransition(final V newVersion, final T transaction) {
    // Only the target is stored; the transaction is ignored here, and subclasses that override
    // this can keep it.
    return new Transition<>(newVersion);
  }


  /**
   * Simple transition object containing only the target version of the transition.
   *
   */
  public static class Transition<V extends IVersion> implements ITransition<V> {

    /** The target of the transition from the source state. */
    @Getter
    protected final V version;

    /**
     * Creates the transition.
     *
     * @param version The target of the transition.
     */
    public Transition(final V version) {
      super();
      this.version = version;
    }

  }
}
