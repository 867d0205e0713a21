/*
 * Sealed preparation state is preparing, ready, or failed with a message; EstadoTela defaults to
 * Pronto.
 */
package br.com.zaltero.baixador

/** Estado do preparo. */
sealed interface Preparo {
    data object Preparando : Preparo
    data object Pronto : Preparo
    data class Falhou(val msg: String) : Preparo
}
