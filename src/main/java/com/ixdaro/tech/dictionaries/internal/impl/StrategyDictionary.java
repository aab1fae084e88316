package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.internal.IHashingStrategy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 * Simple class extending a {@link Dictionary} with a {@link IHashingStrategy}.
 *
 * @param <T> The type of the hashed objects
 */
public class StrategyDictionary<T> extends Dictionary<T> {

  /** The hashing strategy to use */
  protected IHashingStrategy<T> hashingStrategy;

  /**
   * Constructs a Dictionary with order 4 and the default hashing strategy.
   */
  public StrategyDictionary() {
    this(new DefaultHashingStrategy<>());
  }

  /**
   * Constructs a Dictionary with order 4 and the given hashing strategy
   *
   * @param hashingStrategy the hashing strategy to use
   */
  public StrategyDictionary(IHashingStrategy<T> hashingStrategy) {
    this(16, hashingStrategy);
  }

  /**
   * Constructs a Dictionary with the specified capacity
   *
   * @param explicitCapacity the explicit table capacity
   * @param hashingStrategy  the hashing strategy to use
   */
  public StrategyDictionary(int explicitCapacity, IHashingStrategy<T> hashingStrategy) {
    super(explicitCapacity);
    this.hashingStrategy = hashingStrategy;
    // The check runs after super(), so the parent constructor still executes when the strategy is
    // null.
    if (null == hashingStrategy) {
      throw new IllegalArgumentException("Null hashing strategy");
    }
  }

  @Override
  protected int hashCode(T key) {
    // The hashing strategy replaces the key's own hashCode and equals for both hashing and lookup.
    return hashingStrategy.computeHashcode(key);
  }

  @Override
  protected boolean equals(T key, int address) {
    final T storedKey = keys[address];
    return hashingStrategy.equals(key, storedKey);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The strategy is written after the parent state, and readExternal reads it back in the same
    // order. It must therefore be serializable.
    out.writeObject(hashingStrategy);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    hashingStrategy = (IHashingStrategy<T>) in.readObject();
  }

  /**
   * Default {@link IHashingStrategy} relying on {@link Object#hashCode()} and {@link Objects#equals(Object, Object)}.
   *
   */
  protected static class DefaultHashingStrategy<K> implements IHashingStrategy<K> {

    private static final long serialVersionUID = 8816721318756376992L;

    @Override
    public int computeHashcode(K object) {
      // A null key throws NullPointerException here, even though equals accepts nulls.
      return object.hashCode();
    }

    @SuppressWarnings("javadoc")
    @Override
    public boolean equals(K object1, K object2) {
      return Objects.equals(object1, object2);
    }
  }
}
