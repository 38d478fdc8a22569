package isro.nrsc.BhuvanPOI;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "isro.nrsc.BhuvanPOI";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 20002;
  public final static String VERSION_NAME = "2.0.2";
}
