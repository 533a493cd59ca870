package es.pelterix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "es.pelterix";
  public static final String BUILD_TYPE = "release";
  public static final double VERSION = 2.3;
  public static final String VERSION_REVISION = "2.3.108";
}
