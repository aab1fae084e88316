package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.Predicate;

/** A {@link Predicate} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializablePredicate<T> extends Predicate<T>, Serializable {}
