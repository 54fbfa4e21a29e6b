package power.car.navigator;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
