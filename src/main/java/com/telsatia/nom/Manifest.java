/*
 * Holds the app package's custom permission names as string constants, grouped in a nested
 * permission class.
 */
package com.telsatia.nom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telsatia.nom.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.telsatia.nom.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA="com.telsatia.nom.permission.UA_DATA";
    }
}
