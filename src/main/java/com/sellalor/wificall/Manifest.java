/*
 * Declares the custom permission names as string constants, grouped in a nested permission class
 * so they can be referenced by name.
 */
package com.sellalor.wificall;

public final class Manifest {
    public static final class permission {
        public static final String READ_SMART_CHAT="com.selnevan.ello.READ_SMART_CHAT";
        public static final String WRITE_SMART_CHAT="com.selnevan.ello.WRITE_SMART_CHAT";
        public static final String C2D_MESSAGE="com.ixvolia.ello.permission.C2D_MESSAGE";
    }
}
