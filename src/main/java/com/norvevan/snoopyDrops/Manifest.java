package com.norvevan.snoopyDrops;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is scoped by the package name as its prefix.
         */
        public static final String C2D_MESSAGE = "com.norvevan.snoopyDrops.permission.C2D_MESSAGE";
    }
}
