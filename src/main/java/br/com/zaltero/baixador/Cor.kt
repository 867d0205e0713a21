/*
 * Fixed palette of opaque ARGB Compose colors plus one gradient brush, kept in a singleton for
 * shared reading.
 */
package br.com.zaltero.baixador

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Cor {
    val fundo = Color(0xFF0C0C0F)
    val cartao = Color(0xFF16161B)
    val cartaoAlto = Color(0xFF1E1E25)
    val borda = Color(0xFF26262F)
    val texto = Color(0xFFF4F4F7)
    val apagado = Color(0xFF8E8E9C)
    val vermelho = Color(0xFFFF3B4E)
    val vermelhoEscuro = Color(0xFFC8102E)
    val verde = Color(0xFF3DDC84)
    val laranja = Color(0xFFFF9466)

    /**
     * Gradient across two colors defined only here, not among the fields above.
     */
    val gradiente: Brush = Brush.linearGradient(listOf(Color(0xFFFF5468), Color(0xFFD7142F)))
}
