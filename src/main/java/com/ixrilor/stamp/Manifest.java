package com.ixrilor.stamp;

/**
 * AndroidManifest.xml 환경변수 및 상수 선언
 *
 */
public final class Manifest {
    /**
     * Permissions
     */
    public static final class permission {
        /**
         * Must equal the permission string declared in AndroidManifest.xml.
         */
        public static final String C2D_MESSAGE = "com.ixrilor.stamp.permission.C2D_MESSAGE";
    }
}
