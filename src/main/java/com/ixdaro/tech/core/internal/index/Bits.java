package com.ixdaro.tech.core.internal.index;

/**
 * Bit-wise utility methods.
 *
 */
public class Bits {
	private Bits(){
		// Hidden
	}

	/**
	 * @param i1 first int
	 * @param i2 seconde int
	 * @return a long containing the two integers in its lower and higher part.
	 */
	public static long pack(final int i1, final int i2) {
		final long l1 = (long) i1 << 32;
		// The mask stops sign extension; without it a negative i2 would fill the upper 32 bits
		// with ones and corrupt i1.
		final long l2 = i2 & 0xFFFFFFFFL;
		return l1 | l2;
	}

	/**
	 * @param in the long to unpack
	 * @return the first int contained in the long
	 */
	public static int unpack1(final long in) {
		// An unsigned shift followed by a cast gives back i1 exactly, including when it is
		// negative.
		return (int) (in >>> 32);
	}

	/**
	 * @param in the long to unpack
	 * @return the second int contained in the long
	 */
	public static int unpack2(final long in) {
		return (int) (in & 0xFFFFFFFFL);
	}

	/**
	 * @param long1 the long
	 * @param flag A pattern with bits set
	 * @return True if all the bits that are set in the flag are also set in the long.
	 */
	public static boolean isSet(final long long1, final long flag) {
		// Every bit of the flag must be present; a flag of 0 always gives true.
		return (long1 & flag) == flag;
	}

	/**
	 * @param long1 the long.
	 * @param flag the pattern with bit set.
	 * @return the long with all the bits set contained in the given flag.
	 */
	public static long setFlags(final long long1, final long flag) {
		return long1 | flag;
	}


	/**
	 * @param count number of bits.
	 * @return the number of words of type long that are necessary to contain the count number of bits. Correspond to <code>ceil(n/64.0)</code>.
	 */
	public static int longWordCount(final int count) {
		// True when any of the low six bits is set, meaning a partial word is needed: 65 bits
		// gives 1 + 1 = 2 words, 64 bits gives exactly 1.
		if (count!=(count & ~0x3F)) {
			return (count >>> 6) + 1;
		}
		return count >>> 6;
	}
}
