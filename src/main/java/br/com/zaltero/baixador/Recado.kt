package br.com.zaltero.baixador

/** Mensagem mostrada na tela; [erro] diz se é uma mensagem de erro. */
data class Recado(val texto: String, val erro: Boolean)
