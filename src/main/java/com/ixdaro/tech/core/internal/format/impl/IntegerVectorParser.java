package com.ixdaro.tech.core.internal.format.impl;

/** The parser of the vectors of integers: the {@link IntVectorParser} under another name. */
public class IntegerVectorParser extends IntVectorParser {}
