package br.com.zaltero.baixador

/** Uma versão do app: o que essa versão trouxe. */
data class Novidade(
    val versionCode: Int,
    val versionName: String,
    val data: String,
    val itens: List<String>,
)
