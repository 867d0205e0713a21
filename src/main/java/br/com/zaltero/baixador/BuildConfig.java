package br.com.zaltero.baixador;

/**
 * Автоматически сгенерированный класс BuildConfig.
 * Содержит константы, доступные в коде приложения.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.zaltero.baixador";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1";
  public static final int VERSION_CODE = 2;
}
