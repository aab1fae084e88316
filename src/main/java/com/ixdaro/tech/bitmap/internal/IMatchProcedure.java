package com.ixdaro.tech.bitmap.internal;

/**
 * Procedure meant to typically be passed to the {@link IBitmap#forEachBit(IMatchProcedure)}
 * method. The idea is to be able to act on all the set bits of an IBitmap using this procedure.
 *
 */
public interface IMatchProcedure {

    /**
     * @param pos the position of a set bit
     * @return true if iteration over matching values must carry on, false if it must be stopped (BREAK).
     */
    boolean match(int pos);
}
