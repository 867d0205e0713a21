package br.com.zaltero.baixador

/** O que a tela está mostrando agora. */
data class EstadoTela(
    val preparo: Preparo = Preparo.Pronto,
    val analisando: Boolean = false,
    val analise: Analise? = null,
    val recado: Recado? = null,
    val fila: List<Tarefa> = emptyList(),
    val atualizacao: EstadoAtualizacao = EstadoAtualizacao.Nada,
    /** Últimas versões do app. */
    val historico: List<Novidade> = emptyList(),
    /** Notas da versão que acabou de ser instalada. */
    val recemAtualizado: Novidade? = null,
    /** Versão do motor de download. */
    val versaoMotor: String = "",
    /** Está baixando uma versão nova do motor. */
    val atualizandoMotor: Boolean = false,
)
