/*
 * Sealed download states: Baixando holds progress and step, Pronto the result's URI and MIME type,
 * Erro a message.
 */
package br.com.zaltero.baixador

import android.net.Uri

sealed interface Estado {
    data object Aguardando : Estado
    data class Baixando(val progresso: Float, val etapa: String) : Estado
    data class Pronto(val uri: Uri, val mime: String) : Estado
    data class Erro(val msg: String) : Estado
    data object Cancelado : Estado
}
