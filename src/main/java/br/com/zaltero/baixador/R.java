package br.com.zaltero.baixador;

/**
 * Classe R gerada automaticamente.
 * Guarda os identificadores de todos os recursos.
 */
public final class R {
  private R() { }

  /** Recursos de cor. */
  public static final class color {
    private color() { }
    public static int acento = 0x7f05001b;
    public static int fundo = 0x7f050034;
  }

  /** Recursos drawable. */
  public static final class drawable {
    private drawable() { }
    public static int ic_abertura = 0x7f070057;
    public static int ic_frente = 0x7f07005e;
    public static int ic_frente_miolo = 0x7f07005f;
    public static int ic_notificacao = 0x7f070060;
  }

  /** Fontes. */
  public static final class font {
    private font() { }
    public static int jakarta_400 = 0x7f080000;
    public static int jakarta_500 = 0x7f080001;
    public static int jakarta_600 = 0x7f080002;
    public static int jakarta_700 = 0x7f080003;
    public static int jakarta_800 = 0x7f080004;
  }

  /** Recursos mipmap. */
  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 0x7f0d0000;
  }

  /** Recursos de texto. */
  public static final class string {
    private string() { }
    public static int app_name = 0x7f0f001c;
  }

  /** Estilos. */
  public static final class style {
    private style() { }
    public static int Tema = 0x7f1000c1;
  }

  /** Recursos XML. */
  public static final class xml {
    private xml() { }
    public static int arquivos = 0x7f120000;
  }
}
