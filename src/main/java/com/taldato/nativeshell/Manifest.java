/*
 * Declares the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.taldato.nativeshell;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.taldato.okw.permission.C2D_MESSAGE";
    }
}
