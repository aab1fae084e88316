package com.ixdaro.tech.core.internal.observability;

/** Constants related to the Java Flight Recorder. */
public class JfrConstants {

    /**
     * Holder of constants only; never instantiated.
     */
    private JfrConstants() {
        super();
    }

    /** Categories for the JFR Events. */
    public static class Categories {

        /**
         * Constant holder only; never instantiated.
         */
        private Categories() {
            super();
        }

        /** Atoti root category. */
        public static final String ATOTI = "Atoti";

        /** Event related to the server component. */
        public static final String SERVER = "Server";

        /** Event related to the Atoti cube. */
        public static final String CUBE = "Cube";

        /** Event related to the aggregate provider. */
        public static final String AGGREGATE_PROVIDER = "Aggregate Provider";

        /** Event related to the underlying data store component. */
        public static final String DATASTORE = "Datastore";

        /** Event associated to the memory. */
        public static final String MEMORY = "Memory";

        /** Event associated to the alternate datastore mappings. */
        public static final String ALTERNATE_MAPPING = "Alternate Mapping";

        /** Event related to MDX queries/cellsets/locations. */
        public static final String MDX = "MDX";
    }

    /** Names of the JFR events. */
    public static class Names {

        /**
         * Constant holder only; never instantiated.
         */
        private Names() {
            super();
        }

        /** Atoti root event name. */
        public static final String ATOTI = "atoti";
    }
}
