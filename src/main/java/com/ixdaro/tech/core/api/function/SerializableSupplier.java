package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.Supplier;

/** A {@link Supplier} that is also {@link Serializable}. */
@FunctionalInterface
public interface SerializableSupplier<T> extends Supplier<T>, Serializable {}
