package cn.dallefen.game.plumber2;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
