package br.com.zaltero.baixador

import java.io.File

/**
 * Every state except Nada carries its VersaoPublicada, so progress, readiness and failure always
 * name their version.
 */
sealed interface EstadoAtualizacao {
    data object Nada : EstadoAtualizacao
    data class Disponivel(val v: VersaoPublicada) : EstadoAtualizacao
    data class Baixando(val v: VersaoPublicada, val fracao: Float) : EstadoAtualizacao
    data class Pronta(val v: VersaoPublicada, val arquivo: File) : EstadoAtualizacao
    /** Download ou conferência do sha256 falhou — dá pra tentar de novo aqui mesmo. */
    data class Falhou(val v: VersaoPublicada, val porque: String) : EstadoAtualizacao
}
