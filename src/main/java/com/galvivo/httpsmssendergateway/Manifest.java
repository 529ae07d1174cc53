/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.galvivo.httpsmssendergateway;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galvivo.httpsmssendergateway.permission.C2D_MESSAGE";
    }
}
