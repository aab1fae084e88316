package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.BiFunction;

/** A {@link BiFunction} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableBiFunction<T, U, R> extends BiFunction<T, U, R>, Serializable {}
