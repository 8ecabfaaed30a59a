/*
 * Holds the C2D_MESSAGE permission name, built from the application package prefix.
 */
package com.zenvivia.goalone.manager.howard.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenvivia.goalone.manager.howard.android"+".permission.C2D_MESSAGE";
    }
}
