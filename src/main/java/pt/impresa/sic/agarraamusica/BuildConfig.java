package pt.impresa.sic.agarraamusica;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "pt.impresa.sic.agarraamusica";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "1.2.210";
  // Fields from build type: release
  public static final String CONFIG_URL_PROD = "https://apps.config.example/static/config-prod.json";
  public static final String CONFIG_URL_TEST = "https://apps.config.example/static/config-dev.json";
}
