package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * A compressed bitmap tuned to store an arbitrary large number of bits, optimized to perform logical operations.
 * <p>
 * The bitmap is encoded as a sequence of fill words (runs of words made only of zeroes or only of ones, possibly
 * followed by a sparse word holding up to three exceptional bits), each one followed by a number of literal words.
 * <p>
 * Basic operations are logical AND, OR, XOR and AND-NOT applied on whole bitmaps, or single bits.
 * <p>
 * The bitmap can grow to any arbitrary length, but bits can only be set at or after the last word of the bitmap.
 */
public class QfsBitmap implements IBitmap {
	/** Separator used in the error logs. */
	private static final String AND = " and\n";
	
	/** Logger */
	private static final Logger LOGGER = TechLoggerConstants.BITMAP_LOGGER;
	private static final Logger OLD_LOGGER = Logger.getLogger(QfsBitmap.class.getSimpleName());
	/** For serialization. */
	private static final long serialVersionUID = 486474166406738852L;
	/** Minimum size the buffer array can have and still be valid. */
	public static final int MIN_BUFFER_SIZE = 3;
	/** Default size for the buffer array. */
	private static final int DEFAULT_BUFFER_SIZE = 4;

	/** Size of a long in bits. Java dependant. */
	static final int WORD_BIT_SIZE = Long.SIZE;
	/** Log size of a long in bits. Java dependant. */
	private static final int LG_WORD_BIT_SIZE = 6;
	/** Size of a long in bits minus one. Java dependant. */
	static final int WORD_BIT_SIZE_MINUS_ONE = WORD_BIT_SIZE - 1;

	/** Fill of zeros mask (remaining zeroes of the long). */
	public static final long ZEROES = 0L;
	/** Fill of ones mask. */
	public static final long ONES = -1;

	/** The 63th bit hold the property of the fill word. 1 means true bits and 0 means false bits. */
	static final long FILL_BIT = 0x8000000000000000L;// 1000...000... (63th zeroes)
	/** Indicates whether the fill word is sparse or not (in case it is full of zeroes or full of ones). */
	static final long SPARSE_BIT = 0x4000000000000000L;// 0100...000... (62th zeroes)

	/** The number of bits used to hold the length of the fill. */
	private static final int BITS_FOR_FILL_LENGTH = 22;
	/** The number of bits used to hold the count of the literal words that follow the fill word. */
	private static final int BITS_FOR_LITERAL_COUNT = 22;
	/** Log of number of bits in a long. */
	static final int SHIFT_POSITION = Long.numberOfTrailingZeros(WORD_BIT_SIZE);
	/** The number of exception positions that can be stored in a fill word. */
	static final int NB_POSITIONS = 3;
	/** Remaining bits for exceptions positions. */
	private static final int BITS_FOR_POSITION_LIST = 18;
	/** Shift of the literal count in a fill word. */
	static final int SHIFT_LITERAL_COUNT = BITS_FOR_FILL_LENGTH;//22
	/** Shift of the position list in a fill word. */
	static final int SHIFT_POSITION_LIST = SHIFT_LITERAL_COUNT + BITS_FOR_LITERAL_COUNT;//44

	/** Masking the 22 least significant bits to hold the length. */
	static final long MASK_FILL_LENGTH = 0L
											| (1L << BITS_FOR_FILL_LENGTH) - 1;// 0000...000...111 (22 ones)
	/** The biggest value possible for the length of the fill (4 194 303). */
	static final long LARGEST_FILL_LENGTH = MASK_FILL_LENGTH;
	/** The value to add to a fill word length. */
	static final long INCR_FILL_LENGTH = 1L;
	/** The biggest value possible for field literalCount (4 194 303). */
	static final int LARGEST_LITERAL_COUNT = (1 << BITS_FOR_LITERAL_COUNT) - 1;
	/** Masking the 22 bits before the position list to hold the literal count. */
	static final long MASK_LITERAL_COUNT = 0L
											| (((1L << BITS_FOR_LITERAL_COUNT) - 1) << SHIFT_LITERAL_COUNT);// 0000...111...000 (22 ones, 22 zeroes)
	/** Masking the 18 remaining bits to hold the positions of each trailing exceptional bit for fill words. */
	static final long MASK_POSITION_LIST = 0L
											| (((1L << BITS_FOR_POSITION_LIST) - 1) << SHIFT_POSITION_LIST);// 0011...111...000 (18 ones, 44 zeroes)
	/** The value to add to a fill word literal count. */
	static final long INCR_LITERAL_COUNT = (1L << (SHIFT_LITERAL_COUNT));
	/** Single Position mask. */
	static final long SINGLE_POSITION_MASK = (1L << (SHIFT_POSITION)) - 1;
	/** An empty word. */
	static final long EMPTY = 0L;
	/** The shifts of the various positions in a position list. */
	static final long[] POSITIONS_SHIFTS;
	static {
		POSITIONS_SHIFTS = new long[NB_POSITIONS];
		for (int i = 0; i < NB_POSITIONS; ++i) {
			POSITIONS_SHIFTS[i] = SHIFT_POSITION_LIST + i * SHIFT_POSITION;
		}
	}
	/** The masks of the various positions in a position list. */
	static final long[] POSITIONS_MASKS = {
			SINGLE_POSITION_MASK << POSITIONS_SHIFTS[0],
			SINGLE_POSITION_MASK << POSITIONS_SHIFTS[1],
			SINGLE_POSITION_MASK << POSITIONS_SHIFTS[2]
	};
	/** The mask of the last position in a position list. */
	private static final long LAST_POSITION_MASK = POSITIONS_MASKS[NB_POSITIONS - 1];
	/** Single bit longs, the bit at index i being the (63 - i)th least significant bit. */
	static final long[] SINGLE_BIT_LONGS;
	static {
		SINGLE_BIT_LONGS = IntStream.rangeClosed(1, WORD_BIT_SIZE).mapToLong(i -> (1L << (WORD_BIT_SIZE - i))).toArray();
	}
	/** The offset occuping the first cases of the buffer. */
	static final int OFFSET = 2;
	
	/** For first word bit indexes as stored in buffer[0] */
	private static final long CVW_POS_MASK = 0xffffffffL << 32;
	private static final int CVWP_OFFSET = 0;
	/** For first word bit indexes as stored in buffer[0] */
	private static final long CW_POS_MASK = 0xffffffffL;
	private static final int CWP_OFFSET = 0;
	/** Index of the buffer case holding the position of the last fill word. */
	private static final int LAST_FILL_WORD_POS = 1;
	/**
	 * The buffer array containing the bitmap: buffer[0] holds the current word and virtual word positions,
	 * buffer[1] the position of the last fill word, and the encoded words start at {@link #OFFSET}.
	 */
	protected long[] buffer;

	/**
	 * Constructor with default length.
	 */
	public QfsBitmap() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Constructor defining the length.
	 * @param bufferSize {@link #buffer Buffer’s} size.
	 */
	public QfsBitmap(int bufferSize) {
		bufferSize = Math.max(bufferSize, MIN_BUFFER_SIZE);
		buffer = new long[bufferSize];
		init(buffer);
	}

	/**
	 * Protected constructor used for the {@link #deepCopy()} method.
	 * @param bitmap the bitmap from which we copy the buffer.
	 */
	protected QfsBitmap(QfsBitmap bitmap) {
		this.buffer = Arrays.copyOf(bitmap.buffer, bitmap.buffer.length);
	}

	/**
	 * Public constructor applied on a long array - Restricted to builders.
	 * @param buffer {@link #buffer Buffer’s} array to apply.
	 */
	public QfsBitmap(long[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Erases a buffer and replace it with the initial bitmap.
	 * @param buffer the buffer to erase.
	 */
	private static void init(long[] buffer) {
		assert buffer.length >= QfsBitmap.MIN_BUFFER_SIZE;
		buffer[0] = OFFSET;
		buffer[LAST_FILL_WORD_POS] = 2;
		buffer[OFFSET] = EMPTY;
	}

	@Override
	public QfsBitmap deepCopy() {
		return new QfsBitmap(this);
	}

	@Override
	public void clear() {
		init(buffer);
	}

	@Override
	public boolean isEmpty() {
		return buffer[OFFSET] == EMPTY;
	}

	/**
	 * Getter for the index of the current word (at the end of the bitmap).
	 * @return the index of the word.
	 */
	protected int getCurrentWordPos() {
		return (int) ((buffer[0] & CW_POS_MASK) >> CWP_OFFSET);
	}

	/**
	 * Setter for the index of the current word (at the end of the bitmap).
	 * @param currentWordPos the new value of the index of the word.
	 */
	protected void setCurrentWordPos(int currentWordPos) {
		buffer[0] = (buffer[0] & ~CW_POS_MASK) | (currentWordPos << CWP_OFFSET);
	}

	/**
	 * Getter for the index of the current virtual word (at the end of the bitmap).
	 * @return the index of the virtual word.
	 */
	protected int getCurrentVirtualWordPos() {
		return (int) (buffer[0] >>> 32);// don't use CVWP_OFFSET which is 0
	}

	/**
	 * Setter for the index of the current virtual word (at the end of the bitmap).
	 * @param currentVirtualWordPos the new value of the index of the virtual word.
	 */
	protected void setCurrentVirtualWordPos(int currentVirtualWordPos) {
		buffer[0] = ((long) currentVirtualWordPos << 32/*don't use CVWP_OFFSET which is 0*/) | (buffer[0] & CW_POS_MASK);
	}

	/**
	 * Getter for the last fill word in the bitmap.
	 * @return the index of the last fill word in the bitmap.
	 */
	public int getLastFillWordPos() {
		return (int) buffer[LAST_FILL_WORD_POS];
	}

	/**
	 * Setter for the index of the last fill word in the bitmap.
	 * @param lastFillWordPos the new value for the index.
	 */
	protected void setLastFillWordPos(int lastFillWordPos) {
		buffer[LAST_FILL_WORD_POS] = lastFillWordPos;
	}

	/**
	 * Return a new QfsRunIterator on this bitmap.
	 * @return the new QfsRunIterator.
	 */
	public QfsRun getRunIterator() {
		return new QfsRun(buffer, OFFSET, getCurrentWordPos());
	}

	/**
	 * Sets the ith bit to 1.
	 * The bit must not be located before the last word of the bitmap.
	 * @param bitPosition - the position of the bit to set.
	 */
	@Override
	public void set(int bitPosition) {
		// position of the bit inside the long literal
		int literalBitPosition = bitPosition & WORD_BIT_SIZE_MINUS_ONE;//modulo
		// virtual position of the long
		int virtualWordPos = bitPosition >>> LG_WORD_BIT_SIZE;
		int lastFillWordPos = getLastFillWordPos();

		if (virtualWordPos < getCurrentVirtualWordPos()) {
			// Bits can only be appended: a position inside an earlier virtual word would need to
			// rewrite compressed words, so it is rejected. For example, with the current virtual
			// word at 3, any bitPosition below 192 throws.
			throw new IllegalArgumentException("Trying to append a bit at position " + bitPosition + " which is less than the bitmap size: " + (getCurrentVirtualWordPos() * WORD_BIT_SIZE));
		}

		int oldPos = getCurrentWordPos();
		// An empty bitmap has a zero word at OFFSET, so the first set bit must also write the
		// first fill word instead of extending one.
		if (buffer[OFFSET] == EMPTY) {
			if (virtualWordPos == getCurrentVirtualWordPos()) {
				// Fill length 0 with a literal count of 1 turns the first fill word into a plain
				// header for the literal pushed next.
				buffer[OFFSET] = INCR_LITERAL_COUNT;
				pushBack(SINGLE_BIT_LONGS[literalBitPosition]);
			} else {
				// full fill words addition
				int boadFillWords = virtualWordPos / (int) LARGEST_FILL_LENGTH;

				int lastFillWordLength = virtualWordPos % (int) LARGEST_FILL_LENGTH;
				// Setting the position to 1 makes the first pushBack write at OFFSET, overwriting
				// the empty marker.
				setCurrentWordPos(1);
				for (int i = boadFillWords; i > 0; --i) {
					pushBack(LARGEST_FILL_LENGTH); // max size
				}
				// When the gap is an exact multiple of the maximum, no short fill word is pushed,
				// so the last saturated word takes the sparse bit and the first position instead.
				if (lastFillWordLength == 0) {// no literal words
					buffer[getCurrentWordPos()] |= SPARSE_BIT | ((long) literalBitPosition << POSITIONS_SHIFTS[0]);
				} else {
					pushBack(SPARSE_BIT | ((long) literalBitPosition << POSITIONS_SHIFTS[0]) | lastFillWordLength);
				}
				setCurrentVirtualWordPos(virtualWordPos);
				setLastFillWordPos(getCurrentWordPos());
			}
		} else if (virtualWordPos == getCurrentVirtualWordPos()) {
			// The current word is the fill word itself, so the current virtual word is held as
			// that fill word's sparse word and not as a literal.
			if (oldPos == lastFillWordPos) {
				// In a sparse fill of ones, the position list holds the zero bits of the sparse
				// word. Setting a bit removes its position from the list.
				if ((buffer[oldPos] & FILL_BIT) != 0L/*buffer[oldPos] is a fill of ones*/) {
					long literalBitToPush = getPositionList(buffer[oldPos]);

					int i;
					// Looks for the slot that holds literalBitPosition. After the loop,
					// literalBitToPush has been shifted right i times.
					for (i = 0; i < NB_POSITIONS; ++i) {
						if ((literalBitToPush & SINGLE_POSITION_MASK) == literalBitPosition) {
							break;
						}
						literalBitToPush >>>= SHIFT_POSITION;
					}

					// Clears slot i and every higher slot, then writes the slots above i back one
					// place lower, so the remaining positions stay packed from slot 0.
					if (i < NB_POSITIONS/*found*/) {
						for (int j = i; j < NB_POSITIONS; ++j) {
							buffer[oldPos] &= ~POSITIONS_MASKS[j];
						}
						literalBitToPush >>>= SHIFT_POSITION;
						// push_back not necessary since it is an edition in place
						buffer[oldPos] |= (literalBitToPush << POSITIONS_SHIFTS[i]);
					}
					// The list is empty only when the removed position was the sole entry in slot
					// 0. The sparse word is then all ones and joins the fill length.
					if ((buffer[oldPos] & MASK_POSITION_LIST/*position section in the fill word*/) == 0L/*empty*/ && i == 0) {
						buffer[oldPos] &= ~SPARSE_BIT;// not sparse

						/*then, is the fill length already at its maximum?*/
						if ((buffer[oldPos] & 0x3FFFFF/*fill length part*/) == LARGEST_FILL_LENGTH/*full*/) {
							// A saturated fill length cannot grow, so a new ones fill word of
							// length 1 follows it.
							pushBack(FILL_BIT | 1);
						} else {
							buffer[oldPos] = buffer[oldPos] + 1/*increase fill length*/;
						}
					}
				} else {// it is a fill of zeros
					// Slot 0 always holds a position once a zero fill is sparse, so a free slot is
					// looked for from index 1. A free last slot means that at least one slot is
					// free.
					if ((buffer[oldPos] & LAST_POSITION_MASK) == 0L) {
						// search the empty position
						for (int i = 1; i < NB_POSITIONS; ++i) {
							if ((buffer[oldPos] & POSITIONS_MASKS[i]) == 0L) {
								buffer[oldPos] |= ((long) literalBitPosition << POSITIONS_SHIFTS[i]);
								break;
							}
						}
					} else {// full condition: push back the sparse word as a literal and increase the literal counter.
						// With three positions already stored, the sparse word cannot take a
						// fourth bit. It becomes a real literal: the fill word keeps its length,
						// drops the sparse bit and the list, and gets a literal count of 1.
						long literalBitToPush = getSparseLiteral(buffer[oldPos]);
						buffer[oldPos] = INCR_LITERAL_COUNT | (buffer[oldPos] & MASK_FILL_LENGTH);// refill with this starting literal and fill length
						pushBack(literalBitToPush | SINGLE_BIT_LONGS[literalBitPosition]);
					}
				}
			} else {
				// The current virtual word is a literal, so the bit is set in place.
				buffer[oldPos] |= SINGLE_BIT_LONGS[literalBitPosition];

				// careful: the last word in the bitmap can be a full literal !
				if (oldPos - 1 == lastFillWordPos &&
					(buffer[oldPos - 1] & FILL_BIT) != 0L &&
					(buffer[oldPos - 1] & SPARSE_BIT) == 0 &&
					Long.bitCount(buffer[oldPos]) == WORD_BIT_SIZE - NB_POSITIONS
				) {

					// first remove the literal count of the fill word
					buffer[oldPos - 1] &= ~MASK_LITERAL_COUNT;
					// set it sparse
					buffer[oldPos - 1] |= SPARSE_BIT;
					// compute the sparse word at oldPos - 1
					buffer[oldPos - 1] |= buildPositionListForOneFillWord(buffer[oldPos]);
					// clear the absorbed literal
					buffer[oldPos] = 0L;
					// decrement the current word position
					--buffer[0];
				} else if (buffer[oldPos] == ONES) {// it is a full literal bitmap
					// Special case: the only literal, behind a first fill word of length 0 with a
					// single literal. The whole encoding shrinks to one ones fill word of length
					// 1.
					if (oldPos == OFFSET + 1 && buffer[OFFSET] == INCR_LITERAL_COUNT) {
						buffer[OFFSET] = FILL_BIT + INCR_FILL_LENGTH;
						buffer[OFFSET + 1] = EMPTY;
						--buffer[0];
					} else {
						// Otherwise the literal leaves the previous fill word's literal count and
						// its own slot becomes a new ones fill word of length 1, which is now the
						// last fill word.
						buffer[lastFillWordPos      ] -= INCR_LITERAL_COUNT;
						buffer[oldPos               ] = FILL_BIT + INCR_FILL_LENGTH; // has to be initial at one
						setLastFillWordPos(oldPos);
					}
				}
			}
		} else if (virtualWordPos - 1 == getCurrentVirtualWordPos()) {
			// The next virtual word is appended as a literal. A saturated literal count forces a
			// new fill word of length 0 to hold it.
			if ((buffer[lastFillWordPos] & MASK_LITERAL_COUNT/*literal part*/) == MASK_LITERAL_COUNT/*fullness*/) {
				pushBack(INCR_LITERAL_COUNT);
				setLastFillWordPos(oldPos + 1);
			} else {
				buffer[lastFillWordPos] += INCR_LITERAL_COUNT;
			}
			pushBack(SINGLE_BIT_LONGS[literalBitPosition]);
			setCurrentVirtualWordPos(virtualWordPos);
		} else {
			// Computing the length of this fill word
			int fillWordLength = virtualWordPos - getCurrentVirtualWordPos() - 1;
			// Should we create a single fill or multiple?
			if (fillWordLength <= LARGEST_FILL_LENGTH) {
				// A single sparse zero fill encodes the gap and the new bit without any literal
				// word.
				pushBack(SPARSE_BIT | ((long) literalBitPosition << POSITIONS_SHIFTS[0]) | fillWordLength);
				setLastFillWordPos(oldPos + 1);
			} else {
				// full fill words addition
				int boadFillWords = fillWordLength / (int) LARGEST_FILL_LENGTH;

				int lastFillWordLength = fillWordLength % (int) LARGEST_FILL_LENGTH;
				for (int i = boadFillWords; i > 0; --i) {
					pushBack(LARGEST_FILL_LENGTH); // max size
				}
				if (lastFillWordLength == 0) {// no literal words
					buffer[getCurrentWordPos()] |= SPARSE_BIT | ((long) literalBitPosition << POSITIONS_SHIFTS[0]);
					// The last saturated fill word pushed is at oldPos + boadFillWords and becomes
					// the last fill word.
					setLastFillWordPos(oldPos + boadFillWords);
				} else {
					pushBack(SPARSE_BIT | ((long) literalBitPosition << POSITIONS_SHIFTS[0]) | lastFillWordLength);
					setLastFillWordPos(oldPos + boadFillWords + 1);
				}
			}
			setCurrentVirtualWordPos(virtualWordPos);
		}
	}

	/**
	 * Push back a literal or fill word.
	 * @param word the word to add.
	 */
	private void pushBack(long word) {
		// Capacity is checked before the increment, so the slot written is always inside the
		// buffer.
		int nextCurrentWordPos = getCurrentWordPos() + 1;
		if (nextCurrentWordPos >= buffer.length) {
			expandBuffer();
		}
		// This increments only the low 32 bits, which hold the current word position.
		++buffer[0];// ++buffer[0].currentWordPos
		buffer[nextCurrentWordPos] = word;
	}

	/**
	 * Push back a stream of words.
	 * @param data the words buffer to append.
	 * @param offset offset at which the buffer should be inserted.
	 * @param number number of words to append.
	 */
	private void pushBack(long[] data, int offset, int number) {
		int oldPos = getCurrentWordPos();
		int nextCurrentWordPos = oldPos + number;
		if (nextCurrentWordPos >= buffer.length) {
			// Grows by at least the missing number of words, and at least doubles the buffer.
			expandBuffer(nextCurrentWordPos - buffer.length + 1);
		}
		System.arraycopy(data, offset, buffer, oldPos + 1, number);
		buffer[0] += number;// buffer[0].currentWordPos += number
	}

	/**
	 * Doubles the size of the buffer.
	 */
	protected void expandBuffer() {
		buffer = Arrays.copyOf(buffer, buffer.length << 1);
	}

	/**
	 * Increases the size of the buffer by at least the given amount.
	 */
	protected void expandBuffer(int sizeIncrease) {
		// Never grows by less than the current length, so repeated appends cost amortized constant
		// time.
		sizeIncrease = Math.max(sizeIncrease, buffer.length);
		buffer = Arrays.copyOf(buffer, buffer.length + sizeIncrease);
	}

	/**
	 * @param word a fill word.
	 * @return the position list of a fill word.
	 */
	private static long getPositionList(long word) {
		// Returns the three 6-bit slots with slot 0 in the lowest bits.
		return (word & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
	}

	/**
	 * Computes the explicit literal held by the position list of a sparse fill word.
	 * @return the explicit literal for this fill word.
	 */
	protected static long getSparseLiteral(long word) {
		long literal = EMPTY;
		long literalBitToPush = getPositionList(word);

		if ((word & FILL_BIT) == 0/*word is a fill of zeros*/) {
			int position;
			position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			literalBitToPush >>>= SHIFT_POSITION;
			if (literalBitToPush == EMPTY) {
				return literal;
			}

			position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			literalBitToPush >>>= SHIFT_POSITION;
			if (literalBitToPush == EMPTY) {
				return literal;
			}

			position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
		} else { // it is a fill of ones
			int position;
			position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			literalBitToPush >>>= SHIFT_POSITION;
			if (literalBitToPush == EMPTY) {
				return ~literal;
			}

			position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			literalBitToPush >>>= SHIFT_POSITION;
			if (literalBitToPush == EMPTY) {
				return ~literal;
			}

			position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			return ~literal;
		}

		return literal;
	}

	/**
	 * Builds the position list associated to a fill word and an update literal.
	 * @return the new position list section for a fill word.
	 */
	protected static long buildPositionListForZeroFillWord(long literal) {
		long positionList = EMPTY;
		int i = 0;
		for (int position = WORD_BIT_SIZE_MINUS_ONE; position >= 0; --position) {
			if ((literal & SINGLE_BIT_LONGS[position]) != 0/*not 0*/) {
				positionList <<= SHIFT_POSITION;
				positionList |= position;
				++i;
			}
			if (i == NB_POSITIONS) {
				break;
			}
		}
		return positionList << SHIFT_POSITION_LIST;
	}

	/**
	 * Builds the position list associated to a fill word and an update literal.
	 * @return the new position list section for a fill word.
	 */
	protected static long buildPositionListForOneFillWord(long literal) {
		long positionList = EMPTY;
		int i = 0;
		for (int position = WORD_BIT_SIZE_MINUS_ONE; position >= 0; --position) {
			if ((literal & SINGLE_BIT_LONGS[position]) == 0/*not 1*/) {
				positionList <<= SHIFT_POSITION;
				positionList |= position;
				++i;
			}
			if (i == NB_POSITIONS) {
				break;
			}
		}
		return positionList << SHIFT_POSITION_LIST;
	}

	@Override
	public String toString() {
		StringBuilder strBuf = new StringBuilder();
		int currentWordPos = getCurrentWordPos();
		strBuf.append("---------------\n");
		strBuf.append(getClass().getSimpleName()).append("\n");
		strBuf.append("currentWordPos = ").append(currentWordPos).append("\n");
		strBuf.append("currentVirtualWordPos = ").append(getCurrentVirtualWordPos()).append("\n");
		strBuf.append("lastFillWordPos = ").append(getLastFillWordPos()).append("\n");
		if (isEmpty()) {
			strBuf.append("Empty");
			return strBuf.toString();
		}
		// Dumps at most the words up to index 50. Literals are printed after their fill word and
		// then skipped by i += value.
		for (int i = OFFSET; i <= Math.min(currentWordPos, 50); ++i) {
			strBuf.append("[");
			if ((buffer[i] & FILL_BIT) == 0/*fill of zeros*/) {
				strBuf.append("0");
			} else {// fill of ones
				strBuf.append("1");
			}
			if ((buffer[i] & SPARSE_BIT) != 0/*fill word is sparse*/) {
				strBuf.append("1; (");
				long literalBitToPush = getPositionList(buffer[i]);
				int j;
				for (j = NB_POSITIONS - 1; j > 0; --j) {
					int exPosition = (int) ((literalBitToPush >>> j * SHIFT_POSITION) & SINGLE_POSITION_MASK);
					if (exPosition == 0/*no exception position*/) {
						strBuf.append("_ ");
					} else {
						strBuf.append(exPosition).append(" ");
					}
				}
				strBuf.append(literalBitToPush & SINGLE_POSITION_MASK);
				strBuf.append(")");
			} else {
				strBuf.append("0; ## ## ##");
			}
			strBuf.append("; ");
			int value = (int) ((buffer[i] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
			strBuf.append(value);
			strBuf.append("; ");
			strBuf.append(buffer[i] & MASK_FILL_LENGTH);
			strBuf.append("],\n");
			for (int j = 0; j < Math.min(value, 10); ++j) {
				strBuf.append("0x").append(Long.toHexString(buffer[i + j + 1])).append(", \n");
			}
			if (value > 10) {
				strBuf.append("...\n");
			}
		
			i += value;
		}
		if (currentWordPos > 20) {
			strBuf.append("[...]\n");
		} else if (OFFSET < currentWordPos) {
			strBuf.setLength(strBuf.length() - 2);
		}

		strBuf.append("\nFirst set bits: {");
		// The listing stops after the first ten set bits, because match returns false from the
		// tenth call on.
		forEachBit(new IMatchProcedure() {
			int count = 0;
			@Override
			public boolean match(int bit) {
				if (count > 0) {
					strBuf.append(", ");
				}
				strBuf.append(bit);
				++count;
				return count < 10;
			}
		});
		return strBuf.append('}').toString();
	}

	/**
	 * Cardinality of a bitmap, i.e., the number of bits that are set to true.
	 * @return the number of bits set to true.
	 */
	@Override
	public int cardinality() {
		if (isEmpty()) {
			return 0;
		}
		// using the QfsRun iterator
		int counter = 0;
		QfsRun run = getRunIterator();
		while (run.hasMoreWords) {
			if (run.isFill && run.fillBit) {
				counter += run.fillLength * WORD_BIT_SIZE;
				/*sparse*/
				if (run.isSparse) {
					// A sparse fill of ones with k stored zero positions adds 64 - k ones. The
					// highest non-empty slot i gives k = i + 1, so 63 - i is added; slot 0 alone
					// gives 63.
					for (int i = NB_POSITIONS - 1; i >= 0; --i) {
						if (i == 0) {
							counter += WORD_BIT_SIZE_MINUS_ONE;
						} else if ((run.currentWord & POSITIONS_MASKS[i]) != 0/*not 0*/) {
							counter += WORD_BIT_SIZE_MINUS_ONE - i;
							break;
						}
					}
				}
			} else if (run.isSparse) {
				// A sparse fill of zeros with k stored positions adds k ones, found from the
				// highest non-empty slot.
				for (int i = NB_POSITIONS - 1; i >= 0; --i) {
					if (i == 0) {
						counter += 1;
					} else if ((run.currentWord & POSITIONS_MASKS[i]) != 0/*not 0*/) {
						counter += i + 1;
						break;
					}
				}
			}
			// let's consider the literal part now
			if (run.literalCount > 0) {
				int literalOffset = run.nextLiteral;
				long literalCount = run.literalCount;
				long word;
				while (literalCount > 0) {
					int i = WORD_BIT_SIZE;
					word = buffer[literalOffset];
					while (i > 0) {
						counter += 1L & word;
						word = word >>> 1;
						--i;
					}
					--literalCount;
					++literalOffset;
				}
			}
			run.safeNextRun();
		}
		return counter;
	}

	/**
	 * Applies a procedure to each bit of a bitmap in increasing order of position,
	 * until no more bits remain or the procedure returns false.
	 */
	@Override
	public void forEachBit(IMatchProcedure procedure) {
		if (isEmpty()) {
			return;
		}
		// using the QfsRun iterator
		int pos = 0;
		QfsRun run = getRunIterator();
		while (true) {
			if (run.isFill) {
				if (run.fillBit) {
					long pos2 = run.fillLength * WORD_BIT_SIZE;
					for (long i = 0; i < pos2; ++i, ++pos) {
						if (!procedure.match(pos)) {
							return;
						}
					}
					if (run.isSparse) {
						long word = run.getSparseLiteral();
						// Unrolled by 8 over the 64 bit indexes of the sparse word. Index i maps
						// to SINGLE_BIT_LONGS[i], so bits come out in increasing position.
						for (int i = 0; i < WORD_BIT_SIZE; i += 8) {
							if ((SINGLE_BIT_LONGS[i] & word) != 0/*not 0*/ && !procedure.match(pos + i)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 1] & word) != 0/*not 0*/ && !procedure.match(pos + i + 1)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 2] & word) != 0/*not 0*/ && !procedure.match(pos + i + 2)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 3] & word) != 0/*not 0*/ && !procedure.match(pos + i + 3)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 4] & word) != 0/*not 0*/ && !procedure.match(pos + i + 4)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 5] & word) != 0/*not 0*/ && !procedure.match(pos + i + 5)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 6] & word) != 0/*not 0*/ && !procedure.match(pos + i + 6)) {
								return;
							}
							if ((SINGLE_BIT_LONGS[i + 7] & word) != 0/*not 0*/ && !procedure.match(pos + i + 7)) {
								return;
							}
						}
						pos += WORD_BIT_SIZE;
					}
				} else {// fill of zeros
					// A fill of zeros yields no bits; only its length moves the position forward.
					pos += run.fillLength * WORD_BIT_SIZE;
					/*sparse*/
					if (run.isSparse) {
						// The stored positions are read from slot 0 upward, in increasing bit
						// order, until an empty slot is found.
						long literalBitToPush = (run.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
						int position;
						position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
						if (!procedure.match(pos + position)) {
							return;
						}
						literalBitToPush >>>= SHIFT_POSITION;
						if (literalBitToPush != 0) {
							position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
							if (!procedure.match(pos + position)) {
								return;
							}
							literalBitToPush >>>= SHIFT_POSITION;
							if (literalBitToPush != 0) {
								position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
								if (!procedure.match(pos + position)) {
									return;
								}
							}
						}
						pos += WORD_BIT_SIZE;
					}
				}
			}
			// let's consider the literal part now
			if (run.literalCount > 0) {
				int literalWordPos = run.nextLiteral;
				for (int nbLiterals = run.literalCount - 1; nbLiterals >= 0; --nbLiterals, ++literalWordPos) {
					long word = buffer[literalWordPos];
					for (int i = 0; i < WORD_BIT_SIZE; i += 8) {
						if ((SINGLE_BIT_LONGS[i] & word) != 0/*not 0*/ && !procedure.match(pos + i)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 1] & word) != 0/*not 0*/ && !procedure.match(pos + i + 1)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 2] & word) != 0/*not 0*/ && !procedure.match(pos + i + 2)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 3] & word) != 0/*not 0*/ && !procedure.match(pos + i + 3)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 4] & word) != 0/*not 0*/ && !procedure.match(pos + i + 4)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 5] & word) != 0/*not 0*/ && !procedure.match(pos + i + 5)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 6] & word) != 0/*not 0*/ && !procedure.match(pos + i + 6)) {
							return;
						}
						if ((SINGLE_BIT_LONGS[i + 7] & word) != 0/*not 0*/ && !procedure.match(pos + i + 7)) {
							return;
						}
					}
					pos += WORD_BIT_SIZE;
				}
			}
			if (run.hasNextRun()) {
				run.nextRun();
			} else {
				break;
			}
		}
	}

	/**
	 * Gets the value of ith bit of the bitmap.
	 * @param i - the index of the bit.
	 * @return the value of the ith bit.
	 */
	@Override
	public boolean get(int i) {
		if (isEmpty() || i < 0) {
			return false;
		}
		// using the QfsRun iterator
		QfsRun run = getRunIterator();
		while (run.hasMoreWords) {
			if (i < run.fillLength * WORD_BIT_SIZE) {// fill word
				return run.fillBit;
			}
			i -= run.fillLength * WORD_BIT_SIZE;
			/*sparse*/
			if (run.isSparse) {
				if (i < WORD_BIT_SIZE) {// sparse word
					return (run.getSparseLiteral() & SINGLE_BIT_LONGS[i]) != 0;
				}
				i -= WORD_BIT_SIZE;
			}
			// let's consider the literal part now
			if (i < run.literalCount * WORD_BIT_SIZE) {
				// Locates the literal word and bit. For example, i = 70 inside the literals is
				// word 1, bit index 6.
				int wordPos = i >>> LG_WORD_BIT_SIZE;
				int bitPos = i & WORD_BIT_SIZE_MINUS_ONE;//modulo
				return (buffer[run.nextLiteral + wordPos] & SINGLE_BIT_LONGS[bitPos]) != 0;
			}
			i -= run.literalCount * WORD_BIT_SIZE;
			run.safeNextRun();
		}
		return false;
	}

	/**
	 * Gets the index of the last set bit in the bitmap.
	 * @return the index of the last set bit in the bitmap (the position start from 0 (first position)).
	 */
	@Override
	public int getLast() {
		if (isEmpty()) {
			return -1;
		}
		// Last bit index of the current virtual word. For example, virtual word 2 gives 191.
		int lastBitInLastVirtualWordPosition = ((getCurrentVirtualWordPos() + 1) << LG_WORD_BIT_SIZE) - 1;

		long word;
		int currentWordPos = getCurrentWordPos();
		if (currentWordPos == getLastFillWordPos()) {
			long fillWord = buffer[currentWordPos];
			// A last fill word without a sparse word must be a fill of ones, because trailing zero
			// fills are not kept.
			if ((fillWord & SPARSE_BIT) == 0L/*not a sparse word*/) {
				// then it must be a full fill word of ones
				return lastBitInLastVirtualWordPosition;
			}
			word = getSparseLiteral(fillWord);
		} else {
			word = buffer[currentWordPos];
		}
		// Index 63 maps to the least significant bit, so trailing zeros count backward from the
		// word's last index.
		return lastBitInLastVirtualWordPosition - Long.numberOfTrailingZeros(word);
	}

	@Override
	public void not(int size) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		// The bitmap is copied before flipping only when checks are enabled. The copy feeds the
		// check and the error log.
		final QfsBitmap formerBitmap = (BitmapChecks.shouldCheckBitmaps != BitmapChecks.CheckLevel.NONE ?
				this.deepCopy() :
				null
		);
		try {
			doNot(size);
			BitmapChecks.checkNot(logId, size, this, formerBitmap);
		} catch (Exception | AssertionError t) {
			LoggerSwitcher.severe(
					OLD_LOGGER,
					LOGGER,
					() -> "" + logId + " - QfsBitmap#not error on bitmap\n" +
							logId + " - " + BitmapChecks.getBufferString(formerBitmap)
			);
			throw t;
		}
	}

	/**
	 * Performs a bit flipping of all the bitmap.
	 * @param size - the total number of bits to consider.
	 */
	protected void doNot(int size) {
		if (size == 0) {
			init(buffer);
			return;
		}
		// Index of the last word and the bit inside it. For example, size 130 gives word 2 and
		// untilIndex 1, so the final mask -1L << 62 keeps bit indexes 0 and 1.
		int wordsToAdd = (size - 1) >>> LG_WORD_BIT_SIZE;// the index of the last long word
		int untilIndex = (size - 1) & WORD_BIT_SIZE_MINUS_ONE;
		if (isEmpty()) {
			// The negation of an empty bitmap is a fill of ones over the full words, followed by a
			// partial last word.
			QfsBitmapBuilder builder = getBuilder();
			builder.appendOneFillWord(wordsToAdd);
			builder.appendLiteral(-1L << (WORD_BIT_SIZE_MINUS_ONE - untilIndex));
			builder.finish();
			return;
		}

		// loop
		QfsRun run = getRunIterator();
		int wordsAdded = 0;
		int previousLastFillWordPos = run.getPos();
		do {
			// 1) the run doesn't pass the operation end point
			// 2) in-place flipping of words
			if (wordsAdded + run.runSize <= wordsToAdd) {
				if (run.isFill) {
					buffer[run.getPos()] ^= FILL_BIT;
				}
				int literalPos = run.nextLiteral;
				for (int i = 0; i < run.literalCount; ++i, ++literalPos) {
					buffer[literalPos] = ~buffer[literalPos];
				}
				wordsAdded += run.runSize;
				previousLastFillWordPos = run.getPos();
				if (run.hasNextRun()) {
					run.nextRun();
				} else {
					// The bitmap ended before size. The builder restarts after the last flipped
					// fill word and appends ones up to the end.
					QfsBitmapBuilder builder = getBuilder(run.getPos(), wordsAdded - 1);
					builder.appendOneFillWord(wordsToAdd - wordsAdded);
					builder.appendLiteral(-1L << (WORD_BIT_SIZE_MINUS_ONE - untilIndex));
					builder.finish();
					return;
				}
			} else {// it did pass the end point, either in a fill or literal zone
				break;
			}
		} while (true);
		// The end point falls inside this run's fill. The rest is rewritten as an inverted fill of
		// the needed length, plus the masked last word.
		if (run.fillLength + wordsAdded > wordsToAdd) {
			int literalWordsAmount = wordsToAdd - wordsAdded;
			// Inverting a fill of ones gives zeros, so the partial last word is empty. Inverting
			// zeros gives the masked ones.
			long regularEndWord = run.fillBit ? 0 : (-1L << (WORD_BIT_SIZE_MINUS_ONE - untilIndex));
			QfsBitmapBuilder builder;
			if (run.getPos() == OFFSET) {
				builder = getBuilder();
			} else {
				builder = getBuilder(previousLastFillWordPos, wordsAdded - 1);
			}
			builder.appendFillWord(literalWordsAmount, !run.fillBit);
			builder.appendLiteral(regularEndWord);
			builder.finish();
			return;
		} else {
			if (run.isFill) {
				// the end point is in the sparse word
				if (run.isSparse && run.fillLength + 1 + wordsAdded > wordsToAdd) {
					QfsBitmapBuilder builder;
					if (run.getPos() == OFFSET) {
						builder = getBuilder();
					} else {
						builder = getBuilder(previousLastFillWordPos, wordsAdded - 1);
					}
					builder.appendFillWord(run.fillLength, !run.fillBit);
					long sparseLiteral = run.getSparseLiteral();
					long regularEndWord = -1L << (WORD_BIT_SIZE_MINUS_ONE - untilIndex);
					regularEndWord &= ~sparseLiteral;
					builder.appendLiteral(regularEndWord);
					builder.finish();
					return;
				} else {
					buffer[run.getPos()] ^= FILL_BIT;
					wordsAdded += run.fillLength;
					if (run.isSparse) {
						++wordsAdded;
					}
				}
			}
		}

		// The end point lies in this run's literals. Literals before it are flipped in place, and
		// the count is cut so that the last word can be appended through the builder.
		final int literalWordPos = run.nextLiteral;
		int literalWordsAmount = wordsToAdd - wordsAdded;
		for (int i = 0, pos = literalWordPos; i < literalWordsAmount; ++i, ++pos) {
			buffer[pos] = ~buffer[pos];
		}
		buffer[run.getPos()] &= ~MASK_LITERAL_COUNT;// erase the literal count
		buffer[run.getPos()] |= (long) literalWordsAmount << SHIFT_LITERAL_COUNT;// and add the new literal word length
		wordsAdded = wordsToAdd;
		long mask = -1L << (WORD_BIT_SIZE_MINUS_ONE - untilIndex);
		// The literal at the end point is inverted and masked. A result of 0 is left out, so the
		// bitmap keeps no trailing empty word.
		long regularEndWord = (~buffer[literalWordPos + literalWordsAmount]) & mask;// add last bits at the end
		QfsBitmapBuilder builder;

		// With no fill and no kept literal, this run's fill word holds nothing, so the builder
		// restarts from the previous fill word.
		if (literalWordsAmount == 0 && !run.isFill) {
			if (wordsAdded == 0) {
				builder = getBuilder();
			} else {
				builder = getBuilder(previousLastFillWordPos, wordsAdded - 1);
			}
		} else {
			builder = getBuilder(run.getPos(), wordsAdded - 1);
		}
		if (regularEndWord != 0L) {
			builder.appendLiteral(regularEndWord);
		}
		builder.finish();
	}
	
	/**
	 * Returns the bitmap full of ones of size size (last bitmap word may not be full of ones).
	 * @param size the number of bits in the resulting bitmap (not the number of words).
	 * @return the newly created bitmap.
	 */
	public static QfsBitmap createOnesBitmap(int size) {
		QfsBitmap result = new QfsBitmap();
		int wordsToAdd = size >>> LG_WORD_BIT_SIZE;// the number of full words
		int untilIndex = size & WORD_BIT_SIZE_MINUS_ONE;
		QfsBitmapBuilder builder = result.getBuilder();
		if (wordsToAdd > 0) {
			builder.appendOneFillWord(wordsToAdd);
		}
		if (untilIndex > 0) {
			long literal = 0L;
			for (int i = 0; i < untilIndex; ++i) {
				literal |= SINGLE_BIT_LONGS[i];
			}
			builder.appendLiteral(literal);
		}		
		builder.finish();
		return result;
	}

	@Override
	public void and(IBitmap other, IBitmap result) {
		assert this != result;
		assert other != result;
		and(this, (QfsBitmap) other, (QfsBitmap) result);
	}

	@Override
	public QfsBitmap and(IBitmap other) {
		// An and result cannot hold more words than the shorter input, which gives the initial
		// buffer size.
		int maxSize = Math.min(this.getCurrentWordPos(), ((QfsBitmap) other).getCurrentWordPos()) + 1;
		QfsBitmap result = new QfsBitmap(maxSize);
		and(this, (QfsBitmap) other, result);
		return result;
	}

	/**
	 * Logical and between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void and(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doAnd(qfsBitmap1, qfsBitmap2, result);
			BitmapChecks.checkAnd(logId, result, qfsBitmap1, qfsBitmap2);
		} catch (Exception | AssertionError t) {
			LoggerSwitcher.severe(
					OLD_LOGGER,
					LOGGER,
					() -> "" + logId + " - QfsBitmap#and error between bitmaps\n" +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap1) + AND +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap2)
			);
			throw t;
		}
	}
	
	/**
	 * Logical and between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void doAnd(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {

		int fillLength1;
		QfsRun run1 = qfsBitmap1.getRunIterator();
		QfsRun run2 = qfsBitmap2.getRunIterator();
		long[] b1 = run1.buffer;
		long[] b2 = run2.buffer;

		QfsBitmapAndBuilder builder = result.getAndBuilder();
		while (run1.hasMoreWords && run2.hasMoreWords) {
			QfsRun oneRun;
			QfsRun anotherRun;
			if (run1.fillLength > run2.fillLength) {
				fillLength1 = run1.fillLength;
				oneRun = run1;
				anotherRun = run2;
			} else {
				fillLength1 = run2.fillLength;
				oneRun = run2;
				anotherRun = run1;
			}
			// Neither run starts with a fill, so words are combined one to one.
			if (fillLength1 == 0) {// both are literal words
				/*sparse*/
				if (run1.isSparse || run2.isSparse) {
					builder.appendLiteralForAnd(run1.getWord() & run2.getWord());
				}
				// let's consider the literal part now
				if (!run1.isFill && !run2.isFill) {
					int y1 = run1.nextLiteral;
					int y2 = run2.nextLiteral;
					// Only the shorter literal block is combined. The longer run is advanced by
					// the same number of words and keeps its remaining literals for the next loop.
					if (run1.literalCount < run2.literalCount) {
						long literalCount = run1.literalCount;
						while (literalCount >> 3 != 0) {
							builder.appendLiteralForAnd(b1[y1] & b2[y2]);
							builder.appendLiteralForAnd(b1[y1 + 1] & b2[y2 + 1]);
							builder.appendLiteralForAnd(b1[y1 + 2] & b2[y2 + 2]);
							builder.appendLiteralForAnd(b1[y1 + 3] & b2[y2 + 3]);
							builder.appendLiteralForAnd(b1[y1 + 4] & b2[y2 + 4]);
							builder.appendLiteralForAnd(b1[y1 + 5] & b2[y2 + 5]);
							builder.appendLiteralForAnd(b1[y1 + 6] & b2[y2 + 6]);
							builder.appendLiteralForAnd(b1[y1 + 7] & b2[y2 + 7]);
							literalCount += -8;
							y1 += 8;
							y2 += 8;
						}
						while (literalCount != 0) {
							builder.appendLiteralForAnd(b1[y1++] & b2[y2++]);
							--literalCount;
						}
						run2.discard(run1.literalCount);
						run1.safeNextRun();
					} else {
						long literalCount = run2.literalCount;
						while (literalCount >> 3 != 0) {
							builder.appendLiteralForAnd(b1[y1] & b2[y2]);
							builder.appendLiteralForAnd(b1[y1 + 1] & b2[y2 + 1]);
							builder.appendLiteralForAnd(b1[y1 + 2] & b2[y2 + 2]);
							builder.appendLiteralForAnd(b1[y1 + 3] & b2[y2 + 3]);
							builder.appendLiteralForAnd(b1[y1 + 4] & b2[y2 + 4]);
							builder.appendLiteralForAnd(b1[y1 + 5] & b2[y2 + 5]);
							builder.appendLiteralForAnd(b1[y1 + 6] & b2[y2 + 6]);
							builder.appendLiteralForAnd(b1[y1 + 7] & b2[y2 + 7]);
							literalCount += -8;
							y1 += 8;
							y2 += 8;
						}
						while (literalCount != 0) {
							builder.appendLiteralForAnd(b1[y1++] & b2[y2++]);
							--literalCount;
						}
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				}
			} else {
				// A fill of ones copies the other run's words for the fill length.
				if (oneRun.fillBit) {
					builder.appendRuns(oneRun, anotherRun);
				} else {// fast fill of zeroes
					builder.appendZeroFillWord(oneRun.fillLength);
					if (oneRun.hasMoreWordAfterFill()) {
						anotherRun.discard(oneRun.fillLength);
						oneRun.discardFill();
					} else {
						// Nothing follows this zero fill, so the rest of the and is zero. The
						// builder never writes trailing zeros.
						break;
					}
				}
			}
		}
		builder.finish();
	}

	@Override
	public void or(IBitmap other, IBitmap result) {
		assert this != result;
		assert other != result;
		or(this, (QfsBitmap) other, (QfsBitmap) result);
	}

	@Override
	public QfsBitmap or(IBitmap other) {
		// Sized from the larger input, since an or is at least as long as either operand.
		int maxSize = Math.max(this.buffer.length, ((QfsBitmap) other).buffer.length);
		QfsBitmap result = new QfsBitmap(maxSize);
		or(this, (QfsBitmap) other, result);
		return result;
	}

	/**
	 * Logical or between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void or(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doOr(qfsBitmap1, qfsBitmap2, result);
			BitmapChecks.checkOr(logId, result, qfsBitmap1, qfsBitmap2);
		} catch (Exception | AssertionError t) {
			LoggerSwitcher.severe(
					OLD_LOGGER,
					LOGGER,
					() -> "" + logId + " - QfsBitmap#or error between bitmaps\n" +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap1) + AND +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap2)
			);
			throw t;
		}
	}
	
	/**
	 * Logical or between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void doOr(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		int fillLength1;
		QfsRun run1 = qfsBitmap1.getRunIterator();
		QfsRun run2 = qfsBitmap2.getRunIterator();

		QfsBitmapBuilder builder = result.getBuilder();
		while (run1.hasMoreWords && run2.hasMoreWords) {
			QfsRun oneRun;
			QfsRun anotherRun;
			if (run1.fillLength > run2.fillLength) {
				fillLength1 = run1.fillLength;
				oneRun = run1;
				anotherRun = run2;
			} else {
				fillLength1 = run2.fillLength;
				oneRun = run2;
				anotherRun = run1;
			}
			// A fill of ones on either side forces ones whatever the other side holds. Otherwise a
			// zero fill copies the other side, and literals are or-ed word by word.
			if (!(fillLength1 > 0 && oneRun.fillBit)) {
				if (fillLength1 > 0/*fill of zeros: copy the other runs*/) {
					builder.appendRuns(oneRun, anotherRun);
				} else {// both are literal words
					/*sparse*/
					if (run1.isSparse || run2.isSparse) {
						builder.appendLiteral(run1.getWord() | run2.getWord());
						if (run1.isFill || run2.isFill) {
							// A fill run still has more words after its sparse word, so the loop
							// starts again before any literal handling.
							continue;
						}
					}
					// let's consider the literal part now
					if (run1.literalCount < run2.literalCount) {
						builder.appendOrOfLiteralStreams(run1.buffer, run1.nextLiteral, run2.buffer, run2.nextLiteral, run1.literalCount);
						run2.discard(run1.literalCount);
						run1.safeNextRun();
					} else {
						builder.appendOrOfLiteralStreams(run1.buffer, run1.nextLiteral, run2.buffer, run2.nextLiteral, run2.literalCount);
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				}
			} else {
				// The ones fill is written once and both runs skip the same number of words.
				builder.appendOneFillWord(fillLength1);
				anotherRun.discard(fillLength1);
				oneRun.discard(fillLength1);
				if (oneRun.hasMoreWords && anotherRun.hasMoreWords) {
					// A following ones fill on the other side is merged at once. Otherwise the
					// sparse word of the first side is combined with the other side's next word.
					if (anotherRun.fillLength > 0 && anotherRun.fillBit) {// both fillbit are true
						builder.appendOneFillWord(anotherRun.fillLength);
						oneRun.discard(anotherRun.fillLength);
						anotherRun.discard(anotherRun.fillLength);
					} else if (oneRun.isSparse) {
						builder.appendLiteral(oneRun.getWord() | anotherRun.getWord());
					}
				} else {
					break;
				}
			}
		}
		// One side is exhausted. For or and xor, the other side's remaining words are copied
		// unchanged.
		if (run1.hasMoreWords) {
			append(qfsBitmap1, run1, builder);
		} else if (run2.hasMoreWords) {
			append(qfsBitmap2, run2, builder);
		}
		builder.finish();
	}

	@Override
	public void xor(IBitmap other, IBitmap result) {
		assert this != result;
		assert other != result;
		xor(this, (QfsBitmap) other, (QfsBitmap) result);
	}

	@Override
	public QfsBitmap xor(IBitmap other) {
		int maxSize = Math.min(this.buffer.length, ((QfsBitmap) other).buffer.length);
		QfsBitmap result = new QfsBitmap(maxSize);
		xor(this, (QfsBitmap) other, result);
		return result;
	}

	/**
	 * Logical exclusive-or between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void xor(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doXor(qfsBitmap1, qfsBitmap2, result);
			BitmapChecks.checkXor(logId, result, qfsBitmap1, qfsBitmap2);
		} catch (Exception | AssertionError t) {
			LoggerSwitcher.severe(
					OLD_LOGGER,
					LOGGER,
					() -> "" + logId + " - QfsBitmap#xor error between bitmaps\n" +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap1) + AND +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap2)
			);
			throw t;
		}
	}
	
	/**
	 * Logical exclusive-or between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void doXor(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		int fillLength1;
		QfsRun run1 = qfsBitmap1.getRunIterator();
		QfsRun run2 = qfsBitmap2.getRunIterator();
		long[] b1 = run1.buffer;
		long[] b2 = run2.buffer;

		QfsBitmapBuilder builder = result.getBuilder();
		while (run1.hasMoreWords && run2.hasMoreWords) {
			QfsRun oneRun;
			QfsRun anotherRun;
			if (run1.fillLength > run2.fillLength) {
				fillLength1 = run1.fillLength;
				oneRun = run1;
				anotherRun = run2;
			} else {
				fillLength1 = run2.fillLength;
				oneRun = run2;
				anotherRun = run1;
			}
			// A xor with a fill of zeros reproduces the other run unchanged for the length of that
			// fill.
			if (fillLength1 > 0 && !oneRun.fillBit) {// xor with a fill of zeros copies the other runs
				while (true) {
					if (anotherRun.isFill) {
						// When the other run's fill is at least as long, the shorter fill, with
						// its sparse word, is written as the xor of the two fills, and the longer
						// one is shortened.
						if (anotherRun.fillLength >= oneRun.fillLength) {
							if (anotherRun.fillLength > oneRun.fillLength) {
								if (anotherRun.fillBit) {
									anotherRun.discard(builder.appendNotSparseFillWord(oneRun));
								} else {
									anotherRun.discard(builder.appendSparseFillWord(oneRun));
								}
								oneRun.discardFillAndSparse();
								break;
							}
							builder.appendFillWord(oneRun.fillLength, anotherRun.fillBit);
							oneRun.discardFill();
							anotherRun.discardFill();
							/*sparse*/
							builder.appendLiteral(oneRun.getWord() ^ anotherRun.getWord());
							break;
						}
						// A shorter zero fill on the other side is copied, then the zero fill is
						// shortened by the words consumed.
						oneRun.discard(builder.appendSparseFillWord(anotherRun));
						anotherRun.discardFillAndSparse();
						if (oneRun.fillLength == 0 || oneRun.fillBit) {
							break;
						}
					}
					// Literals under a zero fill are copied unchanged, up to the fill length.
					if (!anotherRun.isFill && anotherRun.literalCount > 0) {
						if (anotherRun.literalCount >= oneRun.fillLength) {
							builder.appendStreamOfTrueLiterals(anotherRun.buffer, anotherRun.nextLiteral, oneRun.fillLength);
							anotherRun.discard(oneRun.fillLength);
							// After the fill come the zero run's sparse word and the other side's
							// next word, which are xor-ed together.
							if (oneRun.isSparse && anotherRun.hasMoreWords) {
								builder.appendLiteral(oneRun.getSparseLiteral() ^ anotherRun.getWord());
								oneRun.discardFillAndSparse();
								break;
							} else {
								oneRun.discardFill();
								break;
							}
						} else {
							builder.appendStreamOfTrueLiterals(anotherRun.buffer, anotherRun.nextLiteral, anotherRun.literalCount);
							oneRun.discard(anotherRun.literalCount);
							anotherRun.safeNextRun();
						}
					}
					if (!anotherRun.hasMoreWords || !oneRun.hasMoreWords) {
						break;
					}
				}
			} else {
				if (fillLength1 == 0) {// both are literal words
					/*sparse*/
					if (run1.isSparse || run2.isSparse) {
						builder.appendLiteral(run1.getWord() ^ run2.getWord());
						if (run1.isFill || run2.isFill) {
							continue;
						}
					}
					// let's consider the literal part now
					int y1 = run1.nextLiteral;
					int y2 = run2.nextLiteral;
					if (run1.literalCount < run2.literalCount) {// performing the xor operation
						long literalCount = run1.literalCount;
						while (literalCount >> 3 != 0) {
							builder.appendLiteral(b1[y1] ^ b2[y2]);
							builder.appendLiteral(b1[y1 + 1] ^ b2[y2 + 1]);
							builder.appendLiteral(b1[y1 + 2] ^ b2[y2 + 2]);
							builder.appendLiteral(b1[y1 + 3] ^ b2[y2 + 3]);
							builder.appendLiteral(b1[y1 + 4] ^ b2[y2 + 4]);
							builder.appendLiteral(b1[y1 + 5] ^ b2[y2 + 5]);
							builder.appendLiteral(b1[y1 + 6] ^ b2[y2 + 6]);
							builder.appendLiteral(b1[y1 + 7] ^ b2[y2 + 7]);
							literalCount += -8;
							y1 += 8;
							y2 += 8;
						}
						while (literalCount > 0) {
							builder.appendLiteral(b1[y1++] ^ b2[y2++]);
							--literalCount;
						}
						run2.discard(run1.literalCount);
						run1.safeNextRun();
					} else {// performing the xor operation
						long literalCount = run2.literalCount;
						while (literalCount >> 3 != 0) {
							builder.appendLiteral(b1[y1] ^ b2[y2]);
							builder.appendLiteral(b1[y1 + 1] ^ b2[y2 + 1]);
							builder.appendLiteral(b1[y1 + 2] ^ b2[y2 + 2]);
							builder.appendLiteral(b1[y1 + 3] ^ b2[y2 + 3]);
							builder.appendLiteral(b1[y1 + 4] ^ b2[y2 + 4]);
							builder.appendLiteral(b1[y1 + 5] ^ b2[y2 + 5]);
							builder.appendLiteral(b1[y1 + 6] ^ b2[y2 + 6]);
							builder.appendLiteral(b1[y1 + 7] ^ b2[y2 + 7]);
							literalCount += -8;
							y1 += 8;
							y2 += 8;
						}
						while (literalCount > 0) {
							builder.appendLiteral(b1[y1++] ^ b2[y2++]);
							--literalCount;
						}
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				} else {// fillLength1 > 0 && oneRun.fillBit == true
					while (true) {
						if (anotherRun.isFill) {
							if (anotherRun.fillLength >= oneRun.fillLength) {
								if (anotherRun.fillLength > oneRun.fillLength) {
									if (anotherRun.fillBit) {
										anotherRun.discard(builder.appendNotSparseFillWord(oneRun));
									} else {
										anotherRun.discard(builder.appendSparseFillWord(oneRun));
									}
									oneRun.discardFillAndSparse();
									break;
								}
								builder.appendFillWord(oneRun.fillLength, !anotherRun.fillBit);
								oneRun.discardFill();
								anotherRun.discardFill();
								/*sparse*/
								builder.appendLiteral(oneRun.getWord() ^ anotherRun.getWord());// build a literal here
								break;
							}
							// xor with a fill of ones flips the other run
							oneRun.discard(builder.appendNotSparseFillWord(anotherRun));
							anotherRun.discardFillAndSparse();
							if (oneRun.fillLength == 0 || !oneRun.fillBit) {
								break;
							}
						}
						if (!anotherRun.isFill && anotherRun.literalCount > 0) {
							int y2 = anotherRun.nextLiteral;
							/*OneFill + sparse on one side, and literal on the other side*/
							if (anotherRun.literalCount >= oneRun.fillLength) {
								long literalCount = oneRun.fillLength;
								while (literalCount >> 3 > 0) {
									builder.appendLiteral(~anotherRun.buffer[y2]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 1]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 2]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 3]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 4]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 5]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 6]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 7]);
									literalCount += -8;
									y2 += 8;
								}
								while (literalCount > 0) {
									builder.appendLiteral(~anotherRun.buffer[y2++]);
									--literalCount;
								}
								anotherRun.discard(oneRun.fillLength);
								if (oneRun.isSparse && anotherRun.hasMoreWords) {
									builder.appendLiteral(oneRun.getSparseLiteral() ^ anotherRun.getWord());
									oneRun.discardFillAndSparse();
									break;
								} else {
									oneRun.discardFill();
									break;
								}
							} else {
								long literalCount = anotherRun.literalCount;
								// This loop is unrolled by 4, because the literal block here is
								// shorter than the ones fill.
								while (literalCount >> 2 > 0) {
									builder.appendLiteral(~anotherRun.buffer[y2]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 1]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 2]);
									builder.appendLiteral(~anotherRun.buffer[y2 + 3]);
									literalCount += -4;
									y2 += 4;
								}
								while (literalCount > 0) {
									builder.appendLiteral(~anotherRun.buffer[y2++]);
									--literalCount;
								}
								oneRun.discard(anotherRun.literalCount);
								anotherRun.safeNextRun();
							}
						}
						if (!anotherRun.hasMoreWords || !oneRun.hasMoreWords) {
							break;
						}
					}
				}
			}
		}
		if (run1.hasMoreWords) {
			append(qfsBitmap1, run1, builder);
		} else if (run2.hasMoreWords) {
			append(qfsBitmap2, run2, builder);
		}
		builder.finish();
	}

	@Override
	public void andNot(IBitmap other, IBitmap result) {
		assert this != result;
		assert other != result;
		// Two QfsBitmaps use the run-based algorithm. Any other operand falls back to testing each
		// bit.
		if (this.getClass().equals(other.getClass())) {
			andNot(this, (QfsBitmap) other, (QfsBitmap) result);
		} else {
			andNot(this, other, result);
		}
	}

	/**
	 * Bit-by-bit and-not: every set bit of input that is missing from operand is set in result, in
	 * increasing order, as set requires.
	 */
	private static void andNot(QfsBitmap input, IBitmap operand, final IBitmap result) {
		input.forEachBit(new IMatchProcedure() {
			@Override
			public boolean match(int bitPos) {
				if (!operand.get(bitPos)) {
					result.set(bitPos);
				}
				return true;
			}
		});
	}

	@Override
	public QfsBitmap andNot(IBitmap other) {
		// An and-not result is never longer than the first input.
		int maxSize = this.getCurrentWordPos() + 1;
		QfsBitmap result = new QfsBitmap(maxSize);
		andNot(this, (QfsBitmap) other, result);
		return result;
	}

	/**
	 * Logical and-not between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void andNot(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doAndNot(qfsBitmap1, qfsBitmap2, result);
			BitmapChecks.checkAndNot(logId, result, qfsBitmap1, qfsBitmap2);
		} catch (Exception | AssertionError t) {
			LoggerSwitcher.severe(
					OLD_LOGGER,
					LOGGER,
					() -> "" + logId + " - QfsBitmap#andNot error between bitmaps\n" +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap1) + AND +
							logId + " - " + BitmapChecks.getBufferString(qfsBitmap2)
			);
			throw t;
		}
	}
	
	/**
	 * Logical and-not between the two bitmaps.
	 * @param qfsBitmap1 the first QfsBitmap.
	 * @param qfsBitmap2 the second QfsBitmap.
	 * @param result the result of the operation.
	 */
	private static void doAndNot(QfsBitmap qfsBitmap1, QfsBitmap qfsBitmap2, QfsBitmap result) {
		QfsRun run1 = qfsBitmap1.getRunIterator();
		QfsRun run2 = qfsBitmap2.getRunIterator();
		long[] b1 = run1.buffer;
		long[] b2 = run2.buffer;

		QfsBitmapBuilder builder = result.getBuilder();
		while (run1.hasMoreWords && run2.hasMoreWords) {
			// A zero fill in the first bitmap gives zeros whatever the second holds.
			if (run1.fillLength > run2.fillLength && run1.fillBit == false) {
				int literalCount = run1.fillLength;
				builder.appendZeroFillWord(literalCount);
				run2.discard(literalCount);
				// let's consider the sparse literal part if any
				/*sparse*/
				if (run1.isSparse && run2.hasMoreWords) {
					long word = ~run2.getWord();
					long sparseLiteral = EMPTY;
					long literalBitToPush = (run1.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
					int position;
					position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
					sparseLiteral |= SINGLE_BIT_LONGS[position] & word;
					literalBitToPush >>>= SHIFT_POSITION;
					if (literalBitToPush != 0) {
						position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
						sparseLiteral |= SINGLE_BIT_LONGS[position] & word;
						literalBitToPush >>>= SHIFT_POSITION;
						if (literalBitToPush != 0) {
							position = (int) (literalBitToPush & SINGLE_POSITION_MASK);
							sparseLiteral |= SINGLE_BIT_LONGS[position] & word;
						}
					}
					builder.appendLiteralForAnd(sparseLiteral);
					run1.discardFillAndSparse();
					continue;
				}
				run1.discardFill();
			} else {
				// The first bitmap has the longer fill and, from the previous branch, it is a fill
				// of ones. The result over that length is the negation of the second bitmap.
				if (run1.fillLength > run2.fillLength) {
					// run1 starts with a fill of ones: the result is the negation of run2
					do {// note that run2.fillLength < run1.fillLength
						if (run2.isFill) {
							if (run2.fillLength >= run1.fillLength) {
								if (run2.fillLength > run1.fillLength) {
									if (run2.fillBit) {
										run2.discard(builder.appendNotSparseFillWord(run1));
									} else {
										run2.discard(builder.appendSparseFillWord(run1));
									}
									run1.discardFillAndSparse();
									break;
								}
								builder.appendFillWord(run1.fillLength, !run2.fillBit);
								run1.discardFill();
								run2.discardFill();
								/*sparse*/builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
								break;
							}
							run1.discard(builder.appendNotSparseFillWord(run2));
							run2.discardFillAndSparse();
							if (run1.fillLength == 0 || !run1.fillBit) {
								break;
							}
						}
						if (!run2.isFill && run2.literalCount > 0) {
							int y2 = run2.nextLiteral;
							/*OneFill + sparse on one side, and literal on the other side*/
							if (run2.literalCount >= run1.fillLength) {
								int z = 0;
								int endloop = run1.fillLength;
								while ((z + 8) <= endloop) {
									builder.appendLiteralForAnd(~b2[y2]);
									builder.appendLiteralForAnd(~b2[y2 + 1]);
									builder.appendLiteralForAnd(~b2[y2 + 2]);
									builder.appendLiteralForAnd(~b2[y2 + 3]);
									builder.appendLiteralForAnd(~b2[y2 + 4]);
									builder.appendLiteralForAnd(~b2[y2 + 5]);
									builder.appendLiteralForAnd(~b2[y2 + 6]);
									builder.appendLiteralForAnd(~b2[y2 + 7]);
									y2 += 8;
									z += 8;
								}
								while (z < endloop) {
									builder.appendLiteralForAnd(~b2[y2++]);
									++z;
								}
								run2.discard(run1.fillLength);
								if (run1.isSparse && run2.hasMoreWords) {
									/*sparse*/builder.appendLiteralForAnd(run1.getSparseLiteral() & ~run2.getWord());
									run1.discardFillAndSparse();
									break;
								} else {
									run1.discardFill();
									break;
								}
							}
							int z = 0;
							int endloop = run2.literalCount;
							while ((z + 4) <= endloop) {
								builder.appendLiteralForAnd(~b2[y2]);
								builder.appendLiteralForAnd(~b2[y2 + 1]);
								builder.appendLiteralForAnd(~b2[y2 + 2]);
								builder.appendLiteralForAnd(~b2[y2 + 3]);
								y2 += 4;
								z += 4;
							}
							while (z < endloop) {
								builder.appendLiteralForAnd(~b2[y2++]);
								++z;
							}
							run1.discard(run2.literalCount);
							run2.safeNextRun();
						}
						if (!run2.hasMoreWords || !run1.hasMoreWords) {
							break;
						}
					} while (true);
				} else {
					// Neither run starts with a fill, so words are combined as a & ~b.
					if (run2.fillLength == 0) {// both are literal words
						/*sparse*/
						if (run1.isSparse || run2.isSparse) {
							builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
							if (run1.isFill || run2.isFill) {
								continue;
							}
						}
						// let's consider the literal part now
						int y1 = run1.nextLiteral;
						int y2 = run2.nextLiteral;
						if (run1.literalCount < run2.literalCount) {// performing the and-not operation
							int literalCount = run1.literalCount;
							while (literalCount >> 3 != 0) {
								builder.appendLiteralForAnd(b1[y1] & ~b2[y2]);
								builder.appendLiteralForAnd(b1[y1 + 1] & ~b2[y2 + 1]);
								builder.appendLiteralForAnd(b1[y1 + 2] & ~b2[y2 + 2]);
								builder.appendLiteralForAnd(b1[y1 + 3] & ~b2[y2 + 3]);
								builder.appendLiteralForAnd(b1[y1 + 4] & ~b2[y2 + 4]);
								builder.appendLiteralForAnd(b1[y1 + 5] & ~b2[y2 + 5]);
								builder.appendLiteralForAnd(b1[y1 + 6] & ~b2[y2 + 6]);
								builder.appendLiteralForAnd(b1[y1 + 7] & ~b2[y2 + 7]);
								literalCount += -8;
								y1 += 8;
								y2 += 8;
							}
							while (literalCount != 0) {
								builder.appendLiteralForAnd(b1[y1++] & ~b2[y2++]);
								--literalCount;
							}
							run2.discard(run1.literalCount);
							run1.safeNextRun();
						} else {// performing the and-not operation
							int literalCount = run2.literalCount;
							while (literalCount >> 3 != 0) {
								builder.appendLiteralForAnd(b1[y1] & ~b2[y2]);
								builder.appendLiteralForAnd(b1[y1 + 1] & ~b2[y2 + 1]);
								builder.appendLiteralForAnd(b1[y1 + 2] & ~b2[y2 + 2]);
								builder.appendLiteralForAnd(b1[y1 + 3] & ~b2[y2 + 3]);
								builder.appendLiteralForAnd(b1[y1 + 4] & ~b2[y2 + 4]);
								builder.appendLiteralForAnd(b1[y1 + 5] & ~b2[y2 + 5]);
								builder.appendLiteralForAnd(b1[y1 + 6] & ~b2[y2 + 6]);
								builder.appendLiteralForAnd(b1[y1 + 7] & ~b2[y2 + 7]);
								literalCount += -8;
								y1 += 8;
								y2 += 8;
							}
							while (literalCount != 0) {
								builder.appendLiteralForAnd(b1[y1++] & ~b2[y2++]);
								--literalCount;
							}
							run1.discard(run2.literalCount);
							run2.safeNextRun();
						}
					} else {// run2.fillLength > 0
						// A zero fill in the second bitmap removes nothing, so the first bitmap's
						// words are copied.
						if (run2.fillBit == false) {
							// removing zeros keeps run1 as is
							builder.appendRuns(run2, run1);
						} else {// run2.fillBit == true
							// A ones fill in the second bitmap clears the result over its length.
							builder.appendZeroFillWord(run2.fillLength);
							run1.discard(run2.fillLength);
							run2.discardFill();
							if (run1.fillLength > 0 && !run1.fillBit) {
								builder.appendZeroFillWord(run1.fillLength);
								run2.discard(run1.fillLength);
								run1.discardFill();
							} else if (run2.isSparse) {
								/*sparse*/
								builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
							}
						}
					}
				}
			}
		}
		// Words of the first bitmap beyond the end of the second are kept. Words of the second
		// alone are ignored.
		if (run1.hasMoreWords) {
			append(qfsBitmap1, run1, builder);
		}
		builder.finish();
	}

	@Override
	public long sizeInBytes() {
		// The 48 bytes count the object and array overhead on top of the words.
		return 48L + dataSizeInBytes();
	}

	@Override
	public long dataSizeInBytes() {
		// Counts the allocated capacity, not only the words in use.
		return buffer.length * 8L;
	}

	/**
	 * @return a new BitmapIterator on this bitmap.
	 */
	@Override
	public IBitmapIterator getIterator() {
		if (isEmpty()) {
			return EmptyIntIterator.INSTANCE;
		}
		// using the QfsRun iterator
		QfsRun run = getRunIterator();
		return new BitmapIterator(run);
	}

	/**
	 * Appends the remaining runs of a bitmap to a builder.
	 * @param input the QfsBitmap to observe.
	 * @param run the QfsRun to observe.
	 * @param outputBuilder the output Builder to write in.
	 */
	protected static void append(QfsBitmap input, QfsRun run, QfsBitmapBuilder outputBuilder) {
		boolean nSteakIsFill = false;
		boolean nSteakFillBit = false;
		do {
			nSteakIsFill = run.isFill;
			nSteakFillBit = run.fillBit;
			if (run.isFill) {
				outputBuilder.appendSparseFillWord(run);/*sparse (if sparse)*/
			}
			if (run.literalCount > 0) {
				outputBuilder.appendStreamOfTrueLiterals(run.buffer, run.nextLiteral, run.literalCount);
				nSteakIsFill = false;
			}
			run.safeNextRun();
		} while (run.hasMoreWords && (!run.isFill || (nSteakIsFill && nSteakFillBit == run.fillBit)));

		if (run.hasMoreWords) {// copy the remaining words as they are
			int nSteakStart = run.getPos();
			int end = input.getLastFillWordPos();
			// Number of buffer words from the current run to the last literal of the input's last
			// fill word.
			int nSteakRelevantEnd = end - nSteakStart + 1 + (int) ((input.buffer[end] & MASK_LITERAL_COUNT/*literal count of the last fill word*/) >>> SHIFT_LITERAL_COUNT);
			outputBuilder.appendStreamOfWords(run.buffer, nSteakStart, nSteakRelevantEnd, end);
			int nWordsAddedToBuilder = 0;
			// The raw copy does not update wordsAdded, so the virtual words are counted by walking
			// the runs that remain.
			do {
				nWordsAddedToBuilder += run.runSize;
				run.safeNextRun();
			} while (run.hasMoreWords);
			outputBuilder.wordsAdded += nWordsAddedToBuilder;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		IIntIterator it = this.getIterator();
		while (it.hasNext()) {
			result = prime * result + it.next();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof QfsBitmap)) {
			return false;
		}
		QfsBitmap other = (QfsBitmap) obj;
		IIntIterator it = this.getIterator();
		IIntIterator otherIt = other.getIterator();
		// Compares set bits and not encodings, so two bitmaps with the same bits are equal even if
		// their words differ.
		while (true) {
			if (it.hasNext() != otherIt.hasNext()) {
				return false;
			}
			if (!it.hasNext()) {
				return true;
			}
			if (it.next() != otherIt.next()) {
				return false;
			}
		}
	}

	/**
	 * @return a new QfsBitmapBuilder.
	 */
	protected QfsBitmapBuilder getBuilder() {
		return new QfsBitmapBuilder();
	}

	/**
	 * @return a new QfsBitmapBuilder continuing this bitmap from the given fill word.
	 */
	protected QfsBitmapBuilder getBuilder(int fillWordPos, int virtualWordPos) {
		QfsBitmapBuilder builder = new QfsBitmapBuilder();
		// simulate the application on a Builder
		long lastFillWord = buffer[fillWordPos];
		builder.fillBit = (lastFillWord & FILL_BIT) != 0;
		builder.isSparse = (lastFillWord & SPARSE_BIT) != 0;
		builder.fillLength = (int) (lastFillWord & MASK_FILL_LENGTH);
		builder.literalCount = (int) ((lastFillWord & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
		// the builder is at a fill only if no literal follows the fill word
		builder.isFill = (lastFillWord & MASK_FILL_LENGTH) != 0 && builder.literalCount == 0;
		builder.wordsAdded = virtualWordPos + 1;
		builder.lastFillWord = fillWordPos;
		this.setLastFillWordPos(fillWordPos);
		this.setCurrentWordPos(fillWordPos + builder.literalCount);
		this.setCurrentVirtualWordPos(virtualWordPos);
		return builder;
	}

	/**
	 * @return a new QfsBitmapAndBuilder.
	 */
	protected QfsBitmapAndBuilder getAndBuilder() {
		return new QfsBitmapAndBuilder();
	}

	/** Iterator on an empty bitmap. */
	public static class EmptyIntIterator implements IBitmapIterator {
		/** The unique instance. */
		public static final EmptyIntIterator INSTANCE = new EmptyIntIterator();

		private EmptyIntIterator() {
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public int next() {
			throw new UnsupportedOperationException("Iterator is already at the end.");
		}

		@Override
		public int peek() {
			throw new UnsupportedOperationException("Iterator is already at the end.");
		}

		@Override
		public void rewind() {
		}

		@Override
		public void jumpTo(int v) {
		}
	}

	/** Base abstract class for bitmap builders. */
	protected abstract class AQfsBitmapBuilder {
		/** True for a fill word. */
		protected boolean isFill = false;
		/** Fill properties. */
		protected boolean fillBit = false;
		/** True for a sparse not literal word. */
		protected boolean isSparse = false;
		/** Length of the current fill word. */
		protected int fillLength = 0;
		/** Number of literal words following the last fill word. */
		protected int literalCount = LARGEST_LITERAL_COUNT;
		/** The index of the last fill word. */
		protected int lastFillWord = OFFSET - 1;
		/** Number of virtual words added. */
		protected int wordsAdded = 0;

		/** Constructor. */
		protected AQfsBitmapBuilder() {
			// Building restarts from an empty encoding at OFFSET, overwriting the previous content
			// of the buffer.
			setCurrentWordPos(OFFSET - 1);
		}

		/** Finish the building process. */
		@SuppressWarnings("synthetic-access")
		protected void finish() {
			finish(true);
		}

		/** Finish the building process. */
		@SuppressWarnings("synthetic-access")
		protected void finish(boolean optimize) {
			// Nothing was written at OFFSET, so the header is reset to the empty state.
			if (isEmpty()) {
				init(buffer);
			} else {
				if (optimize) {
					removeLastFillWordIfEmpty();
				}
				setLastFillWordPos(lastFillWord);
				// The builder counts words; the bitmap stores the index of the last one.
				setCurrentVirtualWordPos(wordsAdded > 0 ? wordsAdded - 1 : 0);
			}
		}

		/** Finish the building process. */
		@SuppressWarnings("synthetic-access")
		protected void finishWithoutOptimizing() {
			finish(false);
		}

		/** Removes the trailing fill words of zeroes which have no literal. */
		@SuppressWarnings("synthetic-access")
		protected void removeLastFillWordIfEmpty() {
			boolean removed;
			do {
				removed = false;
				if (isFill && !isSparse) {
					if (!fillBit) {
						if (fillLength > 0L) {
							if (literalCount == 0) {
								wordsAdded -= buffer[lastFillWord] & MASK_FILL_LENGTH;
								int lastFillWordTemp = getCurrentWordPos();
								if (lastFillWordTemp > OFFSET) {
									setCurrentWordPos(lastFillWordTemp - 1);
								}
								buffer[lastFillWord] = EMPTY;
								// find the fill word preceding the removed one
								int substraction = OFFSET/*start*/;
								while (true) {
									long delta = ((buffer[substraction] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT) + 1;
									if (substraction + delta >= lastFillWord) {
										break;
									}
									substraction += delta;
								}
								removed = substraction != lastFillWord;
								lastFillWord = substraction;
								fillLength = (int) (buffer[lastFillWord] & MASK_FILL_LENGTH);// the new fill length
								isFill = fillLength > 0 /*it can be 0, the virtual word can be a literal one*/;
								isSparse = (buffer[lastFillWord] & SPARSE_BIT) != 0;
								fillBit = (buffer[lastFillWord] & FILL_BIT) != 0;
								literalCount = (int) ((buffer[lastFillWord] & MASK_LITERAL_COUNT) >> SHIFT_LITERAL_COUNT);
							}
						}
					}
				}
			} while (removed);
		}

		/**
		 * Appends a ZERO fill word and encodes the virtual position.
		 * @param size the number of virtual words to append.
		 */
		protected abstract void appendZeroFillWord(int size);

		/**
		 * Appends a fill word with the given fillBit and encodes the virtual position.
		 * @param size the number of virtual words to append.
		 * @param fillBit value of the fill bit for the fill word.
		 */
		protected void appendFillWord(int size, boolean fillBit) {
			if (size == 0) {
				return;
			}
			// A fill of the same kind with no sparse word or literal after it can simply grow.
			if (isFill && !isSparse && this.fillBit == fillBit) {
				// The merged length must fit in 22 bits.
				if (size + fillLength <= LARGEST_FILL_LENGTH) {// we must be sure that the fill word does not overlap
					fillLength += size;
					buffer[lastFillWord] += size;
					wordsAdded += size;
					return;
				}
				// rewrite the last fill word together with the new fill
				setCurrentWordPos(lastFillWord - 1);
			} else {
				fillLength = 0;
				this.fillBit = fillBit;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			}
			int fillWordAmount = (size + fillLength) / (int) LARGEST_FILL_LENGTH;
			int lastLength = (size + fillLength) % (int) LARGEST_FILL_LENGTH;
			long fBit = fillBit ? FILL_BIT : EMPTY;
			for (int i = fillWordAmount; i > 0; --i) {
				pushBack(fBit | MASK_FILL_LENGTH);
			}
			if (lastLength != 0) {// <= LARGEST_FILL_LENGTH
				pushBack(fBit | lastLength);
				fillLength = lastLength;
			} else {
				fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
			wordsAdded += size;
		}

		/**
		 * @param steakWord the fill word to append.
		 * @return the number of words added.
		 */
		protected long appendSparseFillWord(QfsRun steakWord) {
			if (isFill && !isSparse && fillBit == steakWord.fillBit) {
				if (fillLength + steakWord.fillLength <= LARGEST_FILL_LENGTH) {
					buffer[lastFillWord] += steakWord.fillLength;
					// The sparse bit and the position list are copied into the merged fill word.
					// The list was empty there, because the fill was not sparse.
					buffer[lastFillWord] |= (steakWord.currentWord & (SPARSE_BIT | MASK_POSITION_LIST));
					isSparse = steakWord.isSparse;
					fillLength += steakWord.fillLength;
				} else {
					// rewrite the last fill word together with the new fill
					setCurrentWordPos(lastFillWord - 1);
					int fillWordAmount = (steakWord.fillLength + fillLength) / (int) LARGEST_FILL_LENGTH;
					int lastLength = (steakWord.fillLength + fillLength) % (int) LARGEST_FILL_LENGTH;
					long fBit = fillBit ? FILL_BIT : EMPTY;
					for (int i = fillWordAmount; i > 0; --i) {
						pushBack(fBit | MASK_FILL_LENGTH);
					}
					if (lastLength != 0) {
						pushBack(fBit | lastLength);
						fillLength = lastLength;
						lastFillWord += fillWordAmount;
					} else {
						fillLength = (int) LARGEST_FILL_LENGTH;
						lastFillWord = getCurrentWordPos();
					}
					isSparse = steakWord.isSparse;
					buffer[lastFillWord] |= (steakWord.currentWord & (SPARSE_BIT | MASK_POSITION_LIST));
				}
			} else {
				// A run without a fill holds only a sparse word, which is appended as an ordinary
				// literal.
				if (steakWord.fillLength == 0) {// there is no fill at all
					long sparseLiteral = steakWord.getSparseLiteral();
					appendTrueLiteral(sparseLiteral);
					return 1;
				}
				// create new fill word
				pushBack(steakWord.currentWord & ~(MASK_LITERAL_COUNT | MASK_FILL_LENGTH));// erase the literal count and the fill length
				lastFillWord = getCurrentWordPos();
				isFill = true;
				isSparse = steakWord.isSparse;
				fillBit = steakWord.fillBit;
				fillLength = steakWord.fillLength;
				literalCount = 0;
				buffer[lastFillWord] |= steakWord.fillLength;// set the current fill length
			}
			wordsAdded += steakWord.runSize - steakWord.literalCount;
			return steakWord.runSize - steakWord.literalCount;
		}

		/**
		 * Increments the literal count of the last fill word.
		 * @param number the number of literal words.
		 */
		protected void incrLiteralCount(int number) {
			literalCount += number;
			buffer[lastFillWord] += INCR_LITERAL_COUNT * number;
			isFill = false;
			isSparse = false;
		}

		/**
		 * Appends a literal word, turning the last fill word sparse when possible.
		 * @param word the literal word.
		 */
		@SuppressWarnings("synthetic-access")
		protected void appendTrueLiteral(long word) {
			if (!isFill) {
				// A full literal count forces a new header word with length 0 and a literal count
				// of 1.
				if (LARGEST_LITERAL_COUNT - literalCount > 0) {
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					++literalCount;
				} else {// push back a new fill_word with zero length to include the current word.
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(word);
			} else {
				// The previous word in the bitmap is a fill word
				if (!isSparse && Long.bitCount(word) <= NB_POSITIONS && !fillBit) {
					buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(word);
					isSparse = true;
				} else if (!isSparse && fillBit && Long.bitCount(word) >= WORD_BIT_SIZE - NB_POSITIONS) {
					buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(word);
					isSparse = true;
				} else {
					buffer[lastFillWord] |= INCR_LITERAL_COUNT;// add one to the literal count
					pushBack(word);
					isFill = false;
					literalCount = 1;
				}
			}
			++wordsAdded;
		}

		/**
		 * Appends a stream of literal words to the bitmap.
		 * @param data The array containing the literal words.
		 * @param startIndex The first literal word to append.
		 * @param number The number of literal words to append.
		 */
		@SuppressWarnings("synthetic-access")
		protected void appendStreamOfTrueLiterals(long[] data, int startIndex, int number) {
			// Short streams go word by word so that each word can still be absorbed as a sparse
			// word.
			if (number < 3) {
				while (number > 0) {
					appendTrueLiteral(data[startIndex++]);
					--number;
				}
			} else {
				// The stream would overflow the 22-bit literal count. It is split at the limit,
				// and the rest goes behind a new empty fill word.
				if (literalCount + number > LARGEST_LITERAL_COUNT) {
					int nTrueLiterals;
					if (literalCount == LARGEST_LITERAL_COUNT) {// the last fill word is full of literal words
						nTrueLiterals = literalCount = 0;
					} else {
						nTrueLiterals = LARGEST_LITERAL_COUNT - literalCount;
						appendStreamOfTrueLiterals(data, startIndex, nTrueLiterals);
					}
					// The pushed 0 word is a fill word of length 0. The recursive call raises its
					// literal count.
					pushBack(0L);
					literalCount = 0;
					lastFillWord = getCurrentWordPos();
					appendStreamOfTrueLiterals(data, startIndex + nTrueLiterals, number - nTrueLiterals);
					return;
				}
				// After literals, the whole stream is copied at once and counted in one step.
				if (!isFill) {
					pushBack(data, startIndex, number);
					incrLiteralCount(number);
					wordsAdded += number;
				} else {
					// The first words go one at a time, because the first can become the fill's
					// sparse word. After two calls the builder always sits on a literal, so the
					// rest can be bulk-copied.
					appendTrueLiteral(data[startIndex]);
					appendTrueLiteral(data[startIndex + 1]);
					pushBack(data, startIndex + 2, number - 2);
					incrLiteralCount(number - 2);
					wordsAdded += number - 2;
				}
			}
		}

		/**
		 * Appends many runs except the last one to the bitmap.
		 * @param runBis The runBis iterator on the buffer to append.
		 * @param nwords the number of virtual words to append.
		 * @return the number of words actually appended.
		 */
		@SuppressWarnings("synthetic-access")
		protected long appendAllButLastRuns(QfsRun runBis, long nwords) {
			long originNWords = nwords;
			if (runBis.runSize <= nwords) {
				if (runBis.isFill) {
					appendSparseFillWord(runBis);
				}
				if (runBis.literalCount > 0) {
					appendStreamOfTrueLiterals(runBis.buffer, runBis.nextLiteral, runBis.literalCount);
				}
				nwords -= runBis.runSize;
				runBis.safeNextRun();
				if (runBis.hasMoreWords && runBis.runSize <= nwords) {
					// copy the following whole runs at once
					int start = runBis.getPos();
					int number = 0;
					long nwords2 = nwords/*to compute the number of nwords consumed*/;
					int lastWord;
					while (true) {
						lastWord = runBis.getPos();
						// Each run copied takes its fill word plus its literals in the buffer.
						number += runBis.literalCount + 1;
						nwords -= runBis.runSize;
						runBis.safeNextRun();
						if (!(runBis.hasMoreWords && runBis.runSize <= nwords)) {
							break;
						}
					}
					appendStreamOfWords(runBis.buffer, start, number, lastWord);
					wordsAdded += nwords2 - nwords;
				}
			}
			return originNWords - nwords;
		}

		/**
		 * Appends the last run to the bitmap.
		 * @param run The run iterator on the saturate bitmap.
		 * @param nwords the number of virtual words to append.
		 */
		protected void appendLastRun(QfsRun run, long nwords) {
			int fillWordLength = run.fillLength;
			long appendedWord = 0;
			if (run.isFill) {
				if (run.isSparse && fillWordLength < nwords) {
					appendedWord = appendSparseFillWord(run);
					run.discardFillAndSparse();
				} else {
					appendedWord = fillWordLength;
					appendFillWord(fillWordLength, run.fillBit);
					run.discardFill();
				}
			}
			long literalWordAmount = nwords - appendedWord;
			if (literalWordAmount > 0) {
				appendStreamOfTrueLiterals(run.buffer, run.nextLiteral, (int) literalWordAmount);
				run.discard(literalWordAmount);
			}
		}

		/**
		 * Appends the runs of a bitmap covered by a fill run.
		 * @param fillRun The run we observe.
		 * @param bitmapDiffRun The run from a bitmap.
		 */
		protected void appendRuns(QfsRun fillRun, QfsRun bitmapDiffRun) {
			long nwords = fillRun.fillLength;
			long wordsAdded = appendAllButLastRuns(bitmapDiffRun, nwords);
			long wordsRemaining = nwords - wordsAdded;
			if (wordsRemaining > 0 &&
					bitmapDiffRun.hasMoreWords &&
					wordsRemaining >= bitmapDiffRun.fillLength) {
				appendLastRun(bitmapDiffRun, wordsRemaining);
				fillRun.discardFill();
			} else {
				fillRun.discard(wordsAdded);
			}
		}

		/**
		 * Append a subbuffer of words.
		 * @param source the buffer to append.
		 * @param start the index of the first word to append.
		 * @param length the number of words to append.
		 * @param lastWord the index of the last fill word to concatenate.
		 */
		@SuppressWarnings("synthetic-access")
		protected void appendStreamOfWords(
				long[] source,
				int start,
				int length,
				int lastWord
		) {
			// pushback words
			pushBack(source, start, length);

			// set all builder attributes to the last fill word
			long word = source[lastWord];
			int oldLiteralCount = literalCount;
			literalCount = (int) ((word & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
			fillLength = (int) (word & MASK_FILL_LENGTH);
			fillBit = (word & FILL_BIT) != 0L;

			// sparse and fill only matter when no literal follows the fill word
			isSparse = literalCount == 0 && (word & SPARSE_BIT) != 0L;
			isFill = literalCount == 0 && (word & MASK_FILL_LENGTH) != 0L;

			// Moves from the old last fill word over its literals and the copied words, then back
			// over the new last fill word's literals.
			lastFillWord += oldLiteralCount + length - literalCount;
		}
	}

	/** Bitmap builder used for logical and. */
	class QfsBitmapAndBuilder extends AQfsBitmapBuilder {
		/** Contiguous zero words not yet appended to the buffer. */
		protected int zeroFillLength = 0;

		/** Constructor. */
		public QfsBitmapAndBuilder(){
		}

		@Override
		@SuppressWarnings("synthetic-access")
		protected void finish() {
			super.finish();
		}

		/** Update the zeroFillLength. */
		protected void appendZeroFillWord(int size) {
			zeroFillLength += size;
		}

		/** Appends the pending zero words as a fill word. */
		@SuppressWarnings("synthetic-access")
		private void doAppendZeroFillWord() {
			if (zeroFillLength == 0) {
				return;
			}
			wordsAdded += zeroFillLength;
			// The pending zeros join a trailing non-sparse zero fill when the length fits.
			if (isFill && !isSparse && !fillBit) {
				if (zeroFillLength + fillLength <= LARGEST_FILL_LENGTH) {
					fillLength += zeroFillLength;
					buffer[lastFillWord] += zeroFillLength;
					zeroFillLength = 0;
					return;
				}
				// rewrite the last fill word together with the new fill
				setCurrentWordPos(lastFillWord - 1);
			} else {
				fillLength = 0;
				fillBit = false;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			}
			int fillWordAmount = (zeroFillLength + fillLength) / (int) LARGEST_FILL_LENGTH;
			int lastLength = (zeroFillLength + fillLength) % (int) LARGEST_FILL_LENGTH;
			for (int i = fillWordAmount; i > 0; --i) {
				pushBack(LARGEST_FILL_LENGTH);
			}
			if (lastLength != 0) {
				pushBack(lastLength);
				fillLength = lastLength;
			} else {
				fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
			zeroFillLength = 0;
		}

		/** Appends a word resulting from a logical and. */
		protected void appendLiteralForAnd(long word) {
			// A zero word only increases the pending count.
			if (word == EMPTY) {
				++zeroFillLength;
				return;
			}
			doAppendZeroFillWord();
			if (!isFill) {
				if (LARGEST_LITERAL_COUNT - literalCount > 0) {
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					++literalCount;
				} else {// push back a new fill_word with zero length to include the current word.
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(word);
			} else {
				// The previous word in the bitmap is a fill word
				if (!isSparse && Long.bitCount(word) <= NB_POSITIONS && !fillBit) {
					buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(word);
					isSparse = true;
				} else if (!isSparse && fillBit && Long.bitCount(word) >= WORD_BIT_SIZE - NB_POSITIONS) {
					buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(word);
					isSparse = true;
				} else {
					buffer[lastFillWord] |= INCR_LITERAL_COUNT;// add one to the literal count
					pushBack(word);
					isFill = false;
					literalCount = 1;
				}
			}
			++wordsAdded;
		}

		/** Appends the pending zero words before appending a stream of literal words. */
		@Override
		protected void appendStreamOfTrueLiterals(long[] data, int offset, int number) {
			doAppendZeroFillWord();
			super.appendStreamOfTrueLiterals(data, offset, number);
		}

		@Override
		protected void appendTrueLiteral(long word) {
			super.appendTrueLiteral(word);
		}

		/**
		 * First appends the pending zero words and then the fill word.
		 * @return the number of words added.
		 */
		@Override
		protected long appendSparseFillWord(QfsRun steakWord) {
			doAppendZeroFillWord();
			return super.appendSparseFillWord(steakWord);
		}

		/**
		 * Appends a fill word, fills of zeros being kept pending.
		 */
		@Override
		protected void appendFillWord(int size, boolean fillBit) {
			// A fill of ones first flushes the pending zeros, so the word order is kept.
			if (fillBit) {
				doAppendZeroFillWord();
				super.appendFillWord(size, fillBit);
			} else {
				zeroFillLength += size;
			}
		}
	}

	/** Bitmap builder used for logical or/xor/and-not. */
	class QfsBitmapBuilder extends AQfsBitmapBuilder {
		/** Number of literals written while appending a stream of literals. */
		private int addedLiterals;
		/** Current word position while appending a stream of literals. */
		private int tempCurrentWordPos;

		/** Constructor. */
		public QfsBitmapBuilder() {
		}

		/** Appends a fill of zero words. */
		@Override
		protected void appendZeroFillWord(int size) {
			if (size == 0) {
				return;
			}
			wordsAdded += size;
			if (isFill && !isSparse && !fillBit) {
				if (size + fillLength <= LARGEST_FILL_LENGTH) {
					fillLength += size;
					buffer[lastFillWord] += size;
					return;
				}
				// rewrite the last fill word together with the new fill
				setCurrentWordPos(lastFillWord - 1);
			} else {
				fillLength = 0;
				fillBit = false;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			}
			int fillWordAmount = (size + fillLength) / (int) LARGEST_FILL_LENGTH;
			int lastLength = (size + fillLength) % (int) LARGEST_FILL_LENGTH;
			for (int i = fillWordAmount; i > 0; --i) {
				pushBack(LARGEST_FILL_LENGTH);
			}
			if (lastLength != 0) {// <= LARGEST_FILL_LENGTH
				pushBack(lastLength);
				fillLength = lastLength;
			} else {
				fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
		}

		/**
		 * Appends a fill of one words.
		 * @param size the number of words to add.
		 */
		protected void appendOneFillWord(int size) {
			if (size == 0) {
				return;
			}
			wordsAdded += size;
			if (isFill && !isSparse && fillBit) {
				if (size + fillLength <= LARGEST_FILL_LENGTH) {
					fillLength += size;
					buffer[lastFillWord] += size;
					return;
				}
				// rewrite the last fill word together with the new fill
				setCurrentWordPos(lastFillWord - 1);
			} else {
				fillLength = 0;
				fillBit = true;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			}
			int fillWordAmount = (size + fillLength) / (int) LARGEST_FILL_LENGTH;
			int lastLength = (size + fillLength) % (int) LARGEST_FILL_LENGTH;
			for (int i = fillWordAmount; i > 0; --i) {
				pushBack(FILL_BIT | LARGEST_FILL_LENGTH);
			}
			if (lastLength != 0) {// <= LARGEST_FILL_LENGTH
				pushBack(FILL_BIT | lastLength);
				fillLength = lastLength;
			} else {
				fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
		}

		/**
		 * Appends the negation of a fill word and its sparse word.
		 * @return the number of words added.
		 */
		protected long appendNotSparseFillWord(QfsRun word) {
			// A last fill of the opposite bit is the same kind as the inverted fill, so the two
			// merge.
			if (isFill && !isSparse && fillBit != word.fillBit) {
				if (fillLength + word.fillLength <= LARGEST_FILL_LENGTH) {
					buffer[lastFillWord] += word.fillLength;
					fillLength += word.fillLength;
					appendLiteral(~word.getSparseLiteral());
				} else {
					// rewrite the last fill word together with the new fill
					setCurrentWordPos(lastFillWord - 1);
					int fillWordAmount = (word.fillLength + fillLength) / (int) LARGEST_FILL_LENGTH;
					int lastLength = (word.fillLength + fillLength) % (int) LARGEST_FILL_LENGTH;
					long fBit = fillBit ? FILL_BIT : EMPTY;
					for (int i = fillWordAmount; i > 0; --i) {
						pushBack(fBit | MASK_FILL_LENGTH);
					}
					if (lastLength != 0) {
						pushBack(fBit | lastLength);
						fillLength = lastLength;
						lastFillWord += fillWordAmount;
					} else {
						fillLength = (int) LARGEST_FILL_LENGTH;
						lastFillWord = getCurrentWordPos();
					}
					appendLiteral(~word.getSparseLiteral());
				}
			} else {
				if (word.fillLength == 0) {// there is no fill at all
					long sparseLiteral = word.getSparseLiteral();
					appendTrueLiteral(~sparseLiteral);
					return 1;
				}
				// create new fill word
				pushBack((word.currentWord ^ FILL_BIT) & ~(MASK_LITERAL_COUNT | MASK_FILL_LENGTH));// erase the literal count and the fill length and flip the fill bit
				lastFillWord = getCurrentWordPos();
				isFill = true;
				isSparse = word.isSparse;
				fillBit = !word.fillBit;
				fillLength = word.fillLength;
				literalCount = 0;

				buffer[lastFillWord] |= word.fillLength;// set the current fill length
			}
			wordsAdded += word.runSize - word.literalCount;
			return word.runSize - word.literalCount;
		}

		/**
		 * Appends a word, merging it into a fill word when possible.
		 * @param word The next literal word to incorporate.
		 */
		protected void appendLiteral(long word) {
			if (word == EMPTY) {
				if (isFill && !isSparse && !fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) {
						++fillLength;
						buffer[lastFillWord] += INCR_FILL_LENGTH;
					} else {// push back a new fill word
						pushBack(INCR_FILL_LENGTH);
						fillLength = 1;
						lastFillWord = getCurrentWordPos();
					}
				} else {
					// push back a new fill word
					pushBack(INCR_FILL_LENGTH);
					isFill = true;
					isSparse = false;
					fillBit = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos();
				}
			} else if (word == ONES) {// (~EMPTY)
				if (isFill && !isSparse && fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) {
						++fillLength;
						buffer[lastFillWord] += INCR_FILL_LENGTH;
					} else {// push back a new fill word
						pushBack(FILL_BIT | INCR_FILL_LENGTH);
						fillLength = 1;
						lastFillWord = getCurrentWordPos();
					}
				} else {
					// push back a new fill word
					pushBack(FILL_BIT | INCR_FILL_LENGTH);
					isFill = true;
					isSparse = false;
					fillBit = true;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos();
				}
			} else {// it is a real literal
				if (!isFill) {
					if (LARGEST_LITERAL_COUNT - literalCount > 0) {
						buffer[lastFillWord] += INCR_LITERAL_COUNT;
						++literalCount;
					} else {// push back a new fill_word with zero length to include the current word.
						pushBack(INCR_LITERAL_COUNT);
						lastFillWord = getCurrentWordPos();
						literalCount = 1;
					}
					pushBack(word);
				} else {
					// The previous word in the bitmap is a fill word
					if (!isSparse && Long.bitCount(word) <= NB_POSITIONS && !fillBit) {
						buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(word);
						isSparse = true;
					} else if (!isSparse && fillBit && Long.bitCount(word) >= WORD_BIT_SIZE - NB_POSITIONS) {
						buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(word);
						isSparse = true;
					} else {
						buffer[lastFillWord] |= INCR_LITERAL_COUNT;// add one to the literal count
						pushBack(word);
						isFill = false;
						literalCount = 1;
					}
				}
			}
			++wordsAdded;
		}

		/**
		 * Appends a word, merging it into a fill of zeros when possible.
		 * @param word The generated word from an and logical operation between multiple words.
		 */
		protected void appendLiteralForAnd(long word) {
			if (word == EMPTY) {
				if (isFill && !isSparse && !fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) {
						++fillLength;
						buffer[lastFillWord] += INCR_FILL_LENGTH;
					} else {// push back a new fill word
						pushBack(INCR_FILL_LENGTH);
						fillLength = 1;
						lastFillWord = getCurrentWordPos();
					}
				} else {
					// push back a new fill word
					pushBack(INCR_FILL_LENGTH);
					isFill = true;
					isSparse = false;
					fillBit = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos();
				}
			} else {// it is a real literal
				if (!isFill) {
					if (LARGEST_LITERAL_COUNT - literalCount > 0) {
						buffer[lastFillWord] += INCR_LITERAL_COUNT;
						++literalCount;
					} else {// push back a new fill_word with zero length to include the current word.
						pushBack(INCR_LITERAL_COUNT);
						lastFillWord = getCurrentWordPos();
						literalCount = 1;
					}
					pushBack(word);
				} else {
					// The previous word in the bitmap is a fill word
					if (!isSparse && Long.bitCount(word) <= NB_POSITIONS && !fillBit) {
						buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(word);
						isSparse = true;
					} else if (!isSparse && fillBit && Long.bitCount(word) >= WORD_BIT_SIZE - NB_POSITIONS) {
						buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(word);
						isSparse = true;
					} else {
						// add a new literal at the end of the vector
						buffer[lastFillWord] |= INCR_LITERAL_COUNT;// add one to the literal count
						pushBack(word);
						isFill = false;
						literalCount = 1;
					}
				}
			}
			++wordsAdded;
		}

		/** Increment the literal count of the value <tt>number</tt>. */
		@SuppressWarnings("synthetic-access")
		private void incrLiteralCount2(int number) {
			literalCount += number;
			buffer[lastFillWord] += INCR_LITERAL_COUNT * number;
			// Any literal added ends the fill state and the sparse state of the last fill word.
			isFill = isFill && number == 0;
			isSparse = isSparse && number == 0;// the sparse word is irrelevant when there is at least one absorbed literal
		}

		/**
		 * Appends the or of two streams of literal words.
		 * @param bufferLeft the first buffer to merge.
		 * @param startLeft the first word of bufferLeft.
		 * @param bufferRight the second buffer to merge.
		 * @param startRight the first word of bufferRight.
		 * @param number the length of each stream.
		 */
		@SuppressWarnings("synthetic-access")
		protected void appendOrOfLiteralStreams(long[] bufferLeft, int startLeft, long[] bufferRight, int startRight, int number) {

			// Short streams go through appendLiteral. Longer ones write straight into the buffer,
			// and the literal count is updated once at the end.
			if (number < 6) {
				while (number > 0) {
					appendLiteral(bufferLeft[startLeft++] | bufferRight[startRight++]);
					--number;
				}
			} else {
				// make sure the whole stream can be written directly in the buffer
				if (1 + number + getCurrentWordPos() >= buffer.length) {
					// The capacity reserves one extra word for each possible new header when the
					// literal count overflows.
					expandBuffer(1 + number + number / (int) LARGEST_FILL_LENGTH);// set the capacity
				}
				addedLiterals = 0;
				// The position is kept in tempCurrentWordPos and written back at the end. No
				// pushBack runs in the direct-write path except for an all-ones word.
				tempCurrentWordPos = getCurrentWordPos();
				while (number > 0) {
					appendOrOfLiteralStreamsHelper(bufferLeft[startLeft++] | bufferRight[startRight++]);
					--number;
				}
				incrLiteralCount2(addedLiterals);
				setCurrentWordPos(tempCurrentWordPos);
			}
		}

		/**
		 * Inspect to-be appended word and directly set a fillword rather than a literal sparse or not if it is one.
		 * Precondition: currentWordPos != lastFillWord
		 */
		@SuppressWarnings("synthetic-access")
		protected void appendOrOfLiteralStreamsHelper(long word) {
			if (word == ONES) {
				// The literals counted so far are committed before a ones fill is written, because
				// the fill moves lastFillWord.
				incrLiteralCount2(addedLiterals);
				addedLiterals = 0;// reset
				// just set pointer back
				setCurrentWordPos(tempCurrentWordPos);
				appendOneFillWord(1);
				tempCurrentWordPos = getCurrentWordPos();
			} else if (isFill && !isSparse && fillBit && Long.bitCount(word) >= (WORD_BIT_SIZE - NB_POSITIONS)) {
				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(word);
				isSparse = true;
				++wordsAdded;
			} else if (isFill && !isSparse && !fillBit && Long.bitCount(word) <= NB_POSITIONS) {
				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(word);// enable sparse on the last fill_word
				isSparse = true;
				++wordsAdded;
			} else {
				isFill = false;// disable fill
				++wordsAdded;
				// The last fill word is full of literals, so a header of length 0 is written after
				// the current position, followed by the word.
				if ((literalCount + addedLiterals) - LARGEST_LITERAL_COUNT == 0) {
					incrLiteralCount(addedLiterals);// the last fill word is full of literals
					lastFillWord = tempCurrentWordPos + 1;
					buffer[tempCurrentWordPos + 1] = EMPTY;// new fill word without fill
					buffer[tempCurrentWordPos + 2] = word;
					tempCurrentWordPos += 2;
					literalCount = 0;// reset
					addedLiterals = 1;// reset
				} else {
					buffer[++tempCurrentWordPos] = word;
					addedLiterals += 1;
				}
			}
		}
	}

	/**
	 * Returns a new empty bitmap.
	 * @return a new empty bitmap.
	 */
	public static QfsBitmap createEmpty() {
		return new QfsBitmap(MIN_BUFFER_SIZE);
	}

	/** Iterator on a bitmap. */
	protected static class BitmapIterator implements IBitmapIterator {
		/** The latest run of the iterator. */
		protected final QfsRun run;
		/** The current pos compared to the run. */
		protected int pos;

		/** The list of temporary positions. */
		protected LinkedList<Integer> list;

		/**
		 * Constructor.
		 * @param run the iterated run.
		 */
		public BitmapIterator(QfsRun run) {
			this.run = run;
			this.pos = 0;
			this.list = new LinkedList<>();
			fillList();
		}

		@Override
		public boolean hasNext() {
			return !list.isEmpty();
		}

		@Override
		public int next() {
			int value = list.pop();
			if (list.isEmpty()) {
				fillList();
			}
			return value;
		}

		/**
		 * Fill the list of values from the next word holding set bits.
		 * pos points after this word.
		 * @return <code>false</code> if no next run,
		 * 		   <code>true</code> otherwise.
		 */
		@SuppressWarnings("synthetic-access")
		private boolean fillList() {
			while (run.hasMoreWords) {
				if (run.fillLength > 0) {
					if (run.fillBit) {
						for (int i = 0; i < QfsBitmap.WORD_BIT_SIZE; ++i) {
							list.add(pos + i);
						}
						pos += QfsBitmap.WORD_BIT_SIZE;
						// A fill of ones is given out one word at a time, so its bits are never
						// all held in list.
						run.discardOne();
						return true;
					}
					// Zero fills are skipped with no output. The loop goes on until a word that
					// holds set bits is found.
					pos += run.fillLength * QfsBitmap.WORD_BIT_SIZE;
					run.discardFill();
					if (run.fillLength > 0) {
						// fill at 0
						continue;
					}
				}
				if (run.isSparse) {
					if (run.fillBit) {
						// Sparse at 1
						long literal = run.getSparseLiteral();
						for (int i = 0; i < QfsBitmap.WORD_BIT_SIZE; ++i) {
							if ((literal & QfsBitmap.SINGLE_BIT_LONGS[i]) != 0) {
								list.add(pos + i);
							}
						}
						pos += QfsBitmap.WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					}
					// Sparse at 0
					long literalBitToPush = (run.currentWord & QfsBitmap.MASK_POSITION_LIST) >>> QfsBitmap.SHIFT_POSITION_LIST;
					int position;
					position = (int) (literalBitToPush & QfsBitmap.SINGLE_POSITION_MASK);
					list.add(pos + position);
					literalBitToPush >>>= QfsBitmap.SHIFT_POSITION;
					if (literalBitToPush == 0) {
						pos += QfsBitmap.WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					}
					position = (int) (literalBitToPush & QfsBitmap.SINGLE_POSITION_MASK);
					list.add(pos + position);
					literalBitToPush >>>= QfsBitmap.SHIFT_POSITION;
					if (literalBitToPush == 0) {
						pos += QfsBitmap.WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					}
					position = (int) (literalBitToPush & QfsBitmap.SINGLE_POSITION_MASK);
					list.add(pos + position);
					pos += QfsBitmap.WORD_BIT_SIZE;
					run.discardFillAndSparse();
					return true;
				}
				// let's consider the literal part now
				if (run.literalCount > 0) {
					long word = run.buffer[run.nextLiteral];
					for (int i = 0; i < QfsBitmap.WORD_BIT_SIZE; ++i) {
						if ((word & QfsBitmap.SINGLE_BIT_LONGS[i]) != 0) {
							list.add(pos + i);
						}
					}
					pos += QfsBitmap.WORD_BIT_SIZE;
					run.discardOne();
					return true;
				}
			}
			return false;
		}

		@Override
		public int peek() {
			if (list.isEmpty()) {
				throw new NoSuchElementException();
			}
			return list.peek();
		}

		@Override
		public void jumpTo(int v) {
			// Positions are not kept after they are returned, so a target before the next value
			// starts again from the beginning.
			if (!hasNext() || peek() > v) {
				rewind();
			}
			while (hasNext() && peek() < v) {
				next();
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void rewind() {
			run.rewind();
			pos = 0;
			list = new LinkedList<>();
			fillList();
		}
	}

	/**
	* Check that a QfsBitmap is not malformed, i.e. that it is encoded as its clone would be.
	* @param logId the id used in the error message.
	* @param result the QfsBitmap to check.
	*/
	public static void checkMalformedBitmap(long logId, QfsBitmap result) {
		QfsBitmap expected = BitmapChecks.safeClone(result);

		for (int i = 0; i <= expected.getCurrentWordPos(); i++) {
			if (expected.buffer[i] != result.buffer[i]) {
				throw new IxdaRoRuntimeException("" + logId + " - A QfsBitmap is malformed:\n" +
						" - actual: " + BitmapChecks.getBufferString(result) + "\n" +
						" - expected: " + BitmapChecks.getBufferString(expected) + "\n"
				);
			}
		}
	}
}
