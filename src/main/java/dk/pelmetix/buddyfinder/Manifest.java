/*
 * Holds the app's custom permission names for cloud-to-device messages and map data as string
 * constants.
 */
package dk.pelmetix.buddyfinder;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "dk.pelmetix.buddyfinder.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "dk.pelmetix.buddyfinder.permission.MAPS_RECEIVE";
    }
}
