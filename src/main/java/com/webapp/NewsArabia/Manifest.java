/*
 * Holds a single string constant naming this package's C2D_MESSAGE permission, nested inside a
 * permission class.
 */
package com.webapp.NewsArabia;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.webapp.NewsArabia.permission.C2D_MESSAGE";
    }
}
