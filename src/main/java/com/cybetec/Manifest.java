/*
 * Declares the app-specific permission name as a constant for code that needs it.
 */
package com.cybetec;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.cyvolia.hidabroot.permission.C2D_MESSAGE";
    }
}
