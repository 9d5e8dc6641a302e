/*
 * Holds the app's custom cloud-to-device message permission name.
 */
package es.lannerio.verba7;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="es.lannerio.verba7.permission.C2D_MESSAGE";
    }
}
