package br.com.zaltero.baixador

/**
 * Tudo o que se aprende sobre um link, colhido numa análise só.
 */
data class Analise(
    val url: String,
    val titulo: String,
    val autor: String,
    val capa: String,
    val duracao: Int,
    val itens: List<ItemLista>,
    val alturas: List<Int>,
) {
    /** Verdadeiro quando o link trouxe mais de um item. */
    val ehLista: Boolean get() = itens.size > 1
}
