package com.ixdaro.activepivot.sql.internal;

/**
 * Constants used for the PowerBI-specific configuration of the driver.
 */
public class PowerBiConstants {
    /**
     * Only holds constants, so it is never instantiated.
     */
    private PowerBiConstants() {
        // not meant to be instantiated
    }

    /**
     * Integer constants used for the {@link DecimalPrecision} setting.
     */
    public static class DecimalPrecision {
        private DecimalPrecision() {
            // not meant to be instantiated
        }

        /** Full decimal precision. */
        public static final int FULL_DECIMAL_PRECISION = -1;

        /** Highest precision accepted by {@link #scaleFactor}. */
        public static final int MAX_DECIMAL_PRECISION = 18;

        /** The measure returned to Power BI will be truncated to an integer. */
        public static final int INTEGER_TRUNCATION_PRECISION = 0;

        /** The default decimal precision. */
        public static final int DEFAULT_DECIMAL_PRECISION = 3;

        /** The scale factor deduced from {@code decimalPrecision}, i.e. 10^decimalPrecision. */
        public static long scaleFactor(final int decimalPrecision) {
            // Capped at 18 because 10^18 fits in a long while 10^19 overflows it.
            if (decimalPrecision < 0 || decimalPrecision > MAX_DECIMAL_PRECISION) {
                throw new IllegalArgumentException(
                  "decimalPrecision must be in [0, " + MAX_DECIMAL_PRECISION + "],"
                  + " got: " + decimalPrecision);
            }

            long f = 1;
            // An exact integer loop avoids the floating-point result of Math.pow; for example,
            // precision 3 gives 1000.
            for (int i = 0; i < decimalPrecision; i++) {
                f *= 10;
            }

            return f;
        }
    }
}
