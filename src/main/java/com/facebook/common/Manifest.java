/*
 * Declares two permission-name string constants, C2D_MESSAGE and ACCESS, under a nested permission
 * class.
 */
package com.facebook.common;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.king.blossomblast.permission.C2D_MESSAGE";
        public static final String ACCESS = "com.king.cross.kingapp.provider.ACCESS";
    }

}
