package com.ixdaro.tech.bitmap.internal.impl;

import lombok.Getter;

/**
 * Iterate runs of a QFS encoded bitmap.
 *
 */
public class QfsRun {

  /**
   * Reference to the array containing the run to read. We may need to skip to next bitmap, so we
   * need to keep a ref on the main bucket.
   */
  final long[] buffer;


  /**
   * Position of the header word of the current run.
   */
  @Getter private int pos;

  /**
   * <code>true</code> if EoW is a fill, <code>false</code> otherwise.
   */
  boolean isFill;
  /**
   * The bit used to fill the EoW: <code>true</code> for all rows, <code>false</code> for no rows.
   */
  boolean fillBit;

  /**
   * The length of the fill in EoW, in range [0, 2^22 - 1].
   *
   * <ul>
   *   <li>When no sparse EoW is in the run, this is the fill length of the run.</li>
   *   <li>When a sparse EoW is present in the run, this is the *filled* fill length of the run (excluding sparse word).</li>
   * </ul>
   */
  int fillLength;

  /**
   * <code>true</code> if EoW is sparse, <code>false</code> otherwise.
   */
  boolean isSparse;

  private final int lastFillWord;

  long currentWord;
  int literalCount;
  protected int nextFill;
  protected long runSize;

  int nextLiteral;
  boolean hasMoreWords;

  /**
   * Constructor.
   *
   * @param bucket  The array containing the run. The internal array is kept as a reference in this
   * class so that several {@link QfsRun} can share the same underlying bucket.
   * @param pos     the position of the header word containing the run.
   * @param lastWord the position of the last header word that can be read.
   */
  public QfsRun(final long[] bucket, final int pos, int lastWord) {
    this.buffer = bucket;
    this.pos = pos;
    this.lastFillWord = lastWord;

    // Slot 2 is where rewind starts; a zero word there means the bitmap has no runs, so nothing is
    // readable.
    this.hasMoreWords = this.buffer[2] != 0L && this.pos <= this.lastFillWord;
    decode();
  }

  /**
   * Rewind to the beginning of the bitmap.
   */
  public void rewind() {
    // Runs always start at index 2, whatever position the constructor was given.
    this.pos = 2;
    this.hasMoreWords = this.buffer[2] != 0L && this.pos <= this.lastFillWord;
    decode();
  }


  /*
   * TODO we should cache autodecoding. The issue is that when discarding,
   * no decoding is needed if "hasLiteral = false" but it is very hard to
   * leverage this.
   */
  private void decode() {
    // decoding the word
    currentWord = this.buffer[this.pos];
    // A zero fill length means the run holds no fill words, whatever the fill bit says.
    isFill = (currentWord & 0x3FFFFFL) != 0; // Fill length encoded on 22 bits
    isSparse = (currentWord & 0x4000000000000000L) != 0; // Second highest bit is sparsity
    literalCount = (int) ((currentWord & 0xFFFFFC00000L) >>> 22); // Next 22 bits for the literal count
    fillLength = (int) (currentWord & 0x3FFFFFL);
    fillBit = (currentWord & 0x8000000000000000L) != 0L; // Highest bit is the fill bit

    nextLiteral = this.pos + 1;
    nextFill = this.pos + 1 + literalCount; // index of the next header word

    // The sparse flag adds one word, so runSize is fill words plus one sparse word plus literals;
    // for instance fill 5, sparse, 3 literals gives 9.
    runSize = fillLength + literalCount + (((currentWord & 0x4000000000000000L) >>> 62));
  }

  /**
   * Discard the specified number of words.
   *
   * @param n the number of words to skip.
   */
  protected void discard(long n) {
    // Each pass consumes at most one run, so this loops until the whole count is spent or the end
    // is reached.
    do {
      n = doDiscardSome(n);
    } while (n != 0L);
  }

  private long doDiscardSome(long n) {
    // The whole current run is skipped; the remainder carries over to the next run, decoded here.
    if (n >= runSize) { // don't have n words in the current run
      long nb = n - runSize;
      this.pos = nextFill;
      // Past the last header nothing remains; the fill and sparse state is cleared so readers see
      // no more words.
      if (nextFill > lastFillWord) {
        // don't have anything left
        hasMoreWords = false;

        isSparse = false;
        fillLength = 0;
        return 0L;
      } else {
        decode();
        return nb; // there is something left
      }
    }
    // n < runSize, so only discard part of the run (literalSize + fillLength > 0)

    if (fillLength >= n) { // just discard fills
      fillLength -= n; // cast is ok because n <= fillLength < Integer.MAX_VALUE
      runSize -= n;

      // A sparse word still follows the fill, so the run is not over while isSparse holds.
      if (fillLength == 0L && !isSparse) {
        // the fill was consumed
        // can't have runSize = 0 since n < runSize
        if (literalCount > 0L) {
          // there is a literal left: the run is over
          // discarding word sets the state of next nextRun word so no need to go to next
          // run
          isFill = false;
        } else {
          // go to next run
          safeNextRun();
        }
      }
      return 0L;
    }
    // n > fillLength, so discard all the fill and sparse words and part of the literal words
    // n < runSize

    this.runSize -= fillLength; // Doesn't count sparse
    n -= fillLength;
    fillLength = 0;
    isFill = false;
    // The sparse word sits between the fill and the literals, so it counts as one skipped word
    // before any literal.
    if (isSparse) {
      n--;
      this.runSize--;
      isSparse = false;
    }

    // Here n is strictly below literalCount, so the run keeps at least one literal and no move to
    // the next run is needed.
    literalCount -= n; // cast is ok
    this.runSize -= n;
    this.nextLiteral += n;

    return 0L;
  }

  /**
   * Discard only one word. If more are needed, it will be more efficient to use {@link #discard(long)}.
   */
  protected void discardOne() {
    this.runSize--;

    // runSize reaching zero means this run is exhausted, so step to the next header instead of
    // touching the counters.
    if (this.runSize == 0) {
      safeNextRun();
    } else if (fillLength > 0L) {
      // discard fills
      fillLength--;
      if (fillLength == 0 && !isSparse) {
        // the fill was consumed
        if (literalCount > 0L) {
          // there is a literal left, continue with it
          isFill = false;
        }
      }
    } else if (isSparse) {
      isFill = false;
      isSparse = false;
    } else {
      literalCount--;
      nextLiteral++;
    }
  }

  /**
   * Discard the fill and sparse words of the current run.
   */
  protected void discardFillAndSparse() {
    if (literalCount == 0L) {
      runSize = 0L;
      safeNextRun();
    } else {
      runSize = literalCount;
      isFill = false;
      isSparse = false;
      fillLength = 0;
    }
  }

  protected void discardFill() {
    // With a sparse word pending, the run stays current and the sparse word becomes the next word
    // read.
    if (isSparse) {
      runSize -= fillLength;
      fillLength = 0;
    } else if (literalCount == 0L) {
      runSize = 0;
      safeNextRun();
    } else {
      runSize = literalCount;
      isFill = false;
      fillLength = 0;
    }
  }

  /**
   * Check if there is a run after this current run.
   *
   * @return <tt>true</tt> if there is a run after this one, <tt>false</tt> if there isn't.
   */
  public boolean hasNextRun() {
    // nextFill is pos + 1 + literalCount, the index just past this run's literals.
    return nextFill <= lastFillWord;
  }

  /**
   * Moves to the next run. <code>nextFill</code> is the only field needed to compute the next run;
   * the other fields are rebuilt by decoding its header word.
   */
  public void nextRun() {
    pos = nextFill;
    decode();
  }

  /**
   * Same as {@link #nextRun()}, but checks {@link #hasNextRun()} before. If there is no next run,
   * marks this as having no more words instead of moving.
   */
  protected void safeNextRun() {
    // The cleared fields keep later reads from producing fill or sparse words once the end is
    // reached.
    if (nextFill > lastFillWord) {
      hasMoreWords = false;
      isSparse = false;
      fillLength = 0;
    } else {
      pos = nextFill;
      decode();
    }
  }

  /**
   * @return the single sparse literal from the current word.
   */
  protected long getSparseLiteral() {
    return QfsBitmap.getSparseLiteral(currentWord);
  }

  /**
   * Get the word currently pointed by this, then goes to the next one. If there is no more words,
   * return 0.
   *
   * @return the word pointed by this.
   */
  protected long getWord() {
    long result;

    this.runSize--;

    // discard fills
    if (fillLength > 0L) {
      // A fill word expands to 64 identical bits: all ones for fill bit set, all zeros otherwise.
      result = fillBit ? -1L : 0L; // all ones or all zeros
      this.fillLength--;
      if (fillLength == 0L && !isSparse) {
        // the fill was consumed
        if (literalCount > 0L) {
          // if there is a literal, continue,
          // else go to next run.
          isFill = false;
        } else {
          safeNextRun();
        }
      }
    } else if (isSparse) {
      result = getSparseLiteral();
      // A sparse word with no literals after it ends the run.
      if (literalCount == 0) {
        safeNextRun();
      } else {
        isFill = false;
        isSparse = false;
      }
    } else if (literalCount > 0) {
      result = buffer[nextLiteral];
      this.literalCount--;
      this.nextLiteral++;

      if (literalCount == 0) {
        // Ready for next run
        safeNextRun();
      }
    } else {
      // Reading past the end yields an empty word instead of failing.
      result = 0L;
    }

    return result;
  }

  protected boolean hasMoreWordAfterFill() {
    // True when a later header exists or the current run still holds a sparse or literal word
    // beyond its fill.
    return this.pos < this.lastFillWord || isSparse || literalCount != 0L;
  }

  /**
   * Returns true only when the skip runs past the last header; unlike discard, fields are not
   * cleared at the end.
   */
  protected boolean discard2(long n) {
    while (n >= this.runSize) {
      this.pos = this.nextFill; // to the next RunHeader
      n -= this.runSize; // runSize is the number of words in the run
      if (this.nextFill > lastFillWord) {
        // reached the end of the buffer
        return true;
      }

      decode();
      // Landing exactly on a run boundary leaves the freshly decoded run intact.
      if (n == 0L) {
        return false;
      }
    }
    // runSize > n
    // In this run, we have some fill and the end OR just some literals.
    // If there is a sparse, fill are before.
    if (fillLength >= n) { // just discard fills
      // The run is the same, but we changed for a smaller fill
      this.fillLength -= n; // cast is ok because n <= fillLength < Integer.MAX_VALUE
      runSize -= n;

      if (fillLength == 0L) {
        // the fill was consumed
        isFill = isSparse;
      }
      return false;
    }
    // fillLength < n < runSize
    // Some fills are skipped and the beginning of literals.
    // We hit the literals.
    this.runSize -= fillLength;
    n -= fillLength;
    this.fillLength = 0;
    this.isFill = false;

    if (isSparse) {
      n--;
      this.runSize--;
      isSparse = false;
    }

    literalCount -= n; // cast is ok
    this.runSize -= n;
    this.nextLiteral += n;

    return false;
  }

  @Override
  public String toString() {
    String lineSeparator = System.lineSeparator();

    StringBuilder sb = new StringBuilder("currentWord 0x" + Long.toHexString(buffer[pos]));
    if (isFill && fillLength == 0 && !isSparse) {
      sb.append(lineSeparator).append("#ERROR with isFill");
    }
    // runSize must equal fill words plus literals plus one for a sparse word; a mismatch means the
    // counters diverged.
    if (fillLength + literalCount + (isSparse ? 1 : 0) != runSize) {
      sb.append(lineSeparator).append("#ERROR with runSize");
    }

    sb.append(lineSeparator);
    if (isFill) {
      sb.append(fillBit ? "1" : "0").append("-fill");
    } else {
      sb.append("isFill \t= false");
    }

    sb.append(lineSeparator);
    sb.append("isSparse = ").append(isSparse);
    sb.append(lineSeparator);
    sb.append("runSize \t= ").append(runSize);
    sb.append(lineSeparator);
    sb.append("fillLength \t= ").append(fillLength);
    sb.append(lineSeparator);
    sb.append("literalCount = ").append(literalCount);
    sb.append(lineSeparator);
    sb.append("pos \t= ").append(pos);
    sb.append(lineSeparator);
    sb.append("nextLiteral = ").append(nextLiteral);
    sb.append(lineSeparator);
    sb.append("nextFill = ").append(nextLiteral + literalCount).append(" (end = ").append(lastFillWord).append(")");
    sb.append(lineSeparator);
    sb.append("hasMoreWords \t= ").append(hasMoreWords);

    return sb.toString();
  }

}
