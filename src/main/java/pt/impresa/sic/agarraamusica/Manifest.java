package pt.impresa.sic.agarraamusica;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission name scoped to the application id for push messages.
   */
  public static final class permission {
    /**
     * Permission to receive remote notifications from Google Play Services
     */
    public static final String C2D_MESSAGE = "pt.impresa.sic.agarraamusica.permission.C2D_MESSAGE";
  }
}
