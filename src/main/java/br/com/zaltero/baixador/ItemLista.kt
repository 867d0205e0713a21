package br.com.zaltero.baixador

/** Um item de uma lista. */
data class ItemLista(
    val titulo: String,
    val url: String,
    val duracao: Int,
    val capa: String = "",
)
