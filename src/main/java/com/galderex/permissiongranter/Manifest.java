/*
 * Holds one permission-name string constant, nested in a permission class, for code in this
 * package to refer to.
 */
package com.galderex.permissiongranter;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.lorneza.rmimperivm.permission.C2D_MESSAGE";
    }
}
