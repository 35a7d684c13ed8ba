/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package playstore.developers.billingapp;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "playstore.developers.billingapp.permission.C2D_MESSAGE";
    }
}
