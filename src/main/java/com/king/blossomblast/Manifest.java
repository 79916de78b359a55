/*
 * Declares the same two permission-name constants as the Manifest classes in the other packages.
 */
package com.king.blossomblast;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.king.blossomblast.permission.C2D_MESSAGE";
        public static final String ACCESS = "com.king.cross.kingapp.provider.ACCESS";
    }

}
