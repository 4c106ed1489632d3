/*
 * Declares one constant naming this package's C2D_MESSAGE permission string.
 */
package com.velmera.mojotags;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velmera.mojotags.permission.C2D_MESSAGE";
    }
}
