/*
 * Holds the permission name string as a constant for code to reference.
 */
package com.quavonix.jam.kesehatan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavonix.jam.kesehatan.permission.C2D_MESSAGE";
    }
}
