package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.ToIntFunction;

/** A {@link ToIntFunction} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableToIntFunction<T> extends ToIntFunction<T>, Serializable {}
