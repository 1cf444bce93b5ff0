package com.garriren.bsas;

/**
 * Holds the custom GCM receive permission name for this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission needed for receiving GCM messages.
         */
        public static final String C2D_MESSAGE = "com.garriren.bsas.gcm.permission.C2D_MESSAGE";
    }
}
