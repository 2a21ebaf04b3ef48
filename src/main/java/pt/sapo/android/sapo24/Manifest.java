/*
 * Holds the app's C2D_MESSAGE custom permission name as a string constant.
 */
package pt.sapo.android.sapo24;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "pt.sapo.android.sapo24.permission.C2D_MESSAGE";
  }
}
