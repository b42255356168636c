/*
 * Holds a permission name string, C2D_MESSAGE, as a constant.
 */
package com.misaro.sem;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.misaro.sem.permission.C2D_MESSAGE";
    }
}
