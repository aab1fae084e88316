package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.ToLongFunction;

/** A {@link ToLongFunction} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableToLongFunction<T> extends ToLongFunction<T>, Serializable {}
