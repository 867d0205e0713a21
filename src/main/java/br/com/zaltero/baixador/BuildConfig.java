package br.com.zaltero.baixador;

/**
 * Classe BuildConfig gerada automaticamente.
 * Guarda as constantes que o código do app usa.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.zaltero.baixador";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1";
  public static final int VERSION_CODE = 2;
}
