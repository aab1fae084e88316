package com.ixdaro.tech.core.api.function;

import com.ixdaro.tech.core.internal.function.ToFloatFunction;
import java.io.Serializable;

/** A {@link ToFloatFunction} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableToFloatFunction<T> extends ToFloatFunction<T>, Serializable {}
