/*
 * Builds the app's dark Material 3 theme with the bundled Jakarta font, plus shared drawn and
 * clickable pieces for the screens. TemaBaixador installs the color scheme and a typography
 * rebuilt from the Material defaults, then provides a default text style so plain Text also gets
 * the palette color and Jakarta. Marca and GlifoInstagram draw their shapes on a Canvas, scaling
 * from the smaller side of the box. The buttons and the cartao modifier share rounded shapes and
 * colors from the Cor palette.
 */
package br.com.zaltero.baixador

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Jakarta Sans empacotada no app, um arquivo por peso. */
val Jakarta = FontFamily(
    Font(R.font.jakarta_400, FontWeight.Normal),
    Font(R.font.jakarta_500, FontWeight.Medium),
    Font(R.font.jakarta_600, FontWeight.SemiBold),
    Font(R.font.jakarta_700, FontWeight.Bold),
    Font(R.font.jakarta_800, FontWeight.ExtraBold),
)

/** Esquema escuro único. */
private val esquema = darkColorScheme(
    primary = Cor.vermelho,
    onPrimary = Color.White,
    background = Cor.fundo,
    surface = Cor.cartao,
    onSurface = Cor.texto,
    surfaceVariant = Cor.cartaoAlto,
    onSurfaceVariant = Cor.apagado,
    outline = Cor.borda,
)

/**
 * The default Typography supplies all fifteen Material styles; each one is copied with only its
 * font family swapped.
 */
private val tipografiaBase = Typography()
/**
 * These arguments are positional, so they must keep the constructor's order from displayLarge to
 * labelSmall.
 */
private val tipografia = Typography(
    tipografiaBase.displayLarge.comJakarta(), tipografiaBase.displayMedium.comJakarta(),
    tipografiaBase.displaySmall.comJakarta(), tipografiaBase.headlineLarge.comJakarta(),
    tipografiaBase.headlineMedium.comJakarta(), tipografiaBase.headlineSmall.comJakarta(),
    tipografiaBase.titleLarge.comJakarta(), tipografiaBase.titleMedium.comJakarta(),
    tipografiaBase.titleSmall.comJakarta(), tipografiaBase.bodyLarge.comJakarta(),
    tipografiaBase.bodyMedium.comJakarta(), tipografiaBase.bodySmall.comJakarta(),
    tipografiaBase.labelLarge.comJakarta(), tipografiaBase.labelMedium.comJakarta(),
    tipografiaBase.labelSmall.comJakarta(),
)

/**
 * copy keeps size, line height and weight, so the weight of each style picks which of the five
 * Jakarta files is used.
 */
private fun TextStyle.comJakarta(): TextStyle = copy(fontFamily = Jakarta)

@Composable
fun TemaBaixador(conteudo: @Composable () -> Unit) {
    // Text reads LocalTextStyle by default, so this sets color and family for text not already
    // styled; an explicit color argument still wins.
    MaterialTheme(colorScheme = esquema, typography = tipografia) {
        // Cor e fonte padrão para todo texto do conteúdo.
        ProvideTextStyle(
            TextStyle(color = Cor.texto, fontFamily = Jakarta),
            content = conteudo,
        )
    }
}

/** Fundo padrão das telas: cor de fundo com brilho vermelho suave no topo. */
fun Modifier.fundoComBrilho(): Modifier = this
    .background(Cor.fundo)
    .background(
        Brush.radialGradient(
            colors = listOf(Cor.vermelho.copy(alpha = 0.20f), Color.Transparent),
            center = Offset(220f, -60f),
            radius = 1100f,
        )
    )

/* --- Componentes reutilizáveis --------------------------------------------- */

/** Logo do app: quadrado arredondado com gradiente e a seta branca. */
@Composable
fun Marca(tamanho: Dp, modifier: Modifier = Modifier, inclinacao: Float = 0f) {
    // If the modifier makes the box non-square, the logo is drawn from the top-left using the
    // smaller side.
    Canvas(modifier.size(tamanho)) {
        val n = size.minDimension
        // For example, a 132 px box gives esc 2, so one reference unit becomes two pixels.
        val esc = n / 66f // espaço de referência 66x66
        drawRoundRect(brush = Cor.gradiente, cornerRadius = CornerRadius(n * 0.28f))
        // The arrow's design coordinates are shifted by 21 units, so x(50) = 29 units, which is 58
        // px when esc is 2.
        fun x(v: Float) = (v - 21f) * esc
        // The inclination is a fraction of the box side: 0.1 on a 132 px box moves the arrow down
        // 13.2 px.
        fun y(v: Float) = (v - 21f) * esc + inclinacao * n
        // Traces a down-pointing arrow: the shaft runs between x 50 and 58 down to y 56, and the
        // head ends in a tip at (54, 71.2).
        val seta = Path().apply {
            moveTo(x(50f), y(32f)); lineTo(x(58f), y(32f)); lineTo(x(58f), y(56f))
            lineTo(x(67f), y(47f)); lineTo(x(72.6f), y(52.6f)); lineTo(x(54f), y(71.2f))
            lineTo(x(35.4f), y(52.6f)); lineTo(x(41f), y(47f)); lineTo(x(50f), y(56f)); close()
        }
        // The bar below uses 51 * esc directly instead of y(), so it ignores inclinacao; x(34)
        // plus 40 units spans 13 to 53 of the 66.
        drawPath(seta, Color.White)
        // A barra fica fixa; só a seta acompanha a inclinação.
        drawRoundRect(
            Color.White,
            topLeft = Offset(x(34f), 51f * esc),
            size = Size(40f * esc, 6f * esc),
            cornerRadius = CornerRadius(3f * esc),
        )
    }
}

/** Glifo do Instagram em traço. */
@Composable
fun GlifoInstagram(tamanho: Dp, cor: Color) {
    Canvas(Modifier.size(tamanho)) {
        val n = size.minDimension
        // The stroke is 11% of the side, so the outline thickens as the glyph grows.
        val traco = Stroke(width = n * 0.11f)
        // A stroke is centered on its path, so the 0.08 inset keeps the 0.055 half-width inside
        // the box: at n = 100 the outer edge sits at 2.5.
        drawRoundRect(
            cor, topLeft = Offset(n * 0.08f, n * 0.08f), size = Size(n * 0.84f, n * 0.84f),
            cornerRadius = CornerRadius(n * 0.26f), style = traco,
        )
        // The lens circle is centered on the canvas and stroked like the frame.
        drawCircle(cor, radius = n * 0.20f, center = center, style = traco)
        // Without a style this dot is filled, placed near the top-right corner.
        drawCircle(cor, radius = n * 0.06f, center = Offset(n * 0.73f, n * 0.27f))
    }
}

/** Botão destacado (gradiente). `carregando` mostra um spinner e trava o toque. */
@Composable
fun BotaoForte(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destaque: Boolean = true,
    carregando: Boolean = false,
) {
    // The non-highlighted branch is a two-stop gradient of one color, so both branches are Brush
    // values and it paints a solid fill. Touch is enabled only when highlighted and not loading,
    // and clip comes before background and clickable so both follow the rounded corners.
    Box(
        modifier
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (destaque) Cor.gradiente else Brush.linearGradient(listOf(Cor.cartaoAlto, Cor.cartaoAlto)))
            .clickable(enabled = destaque && !carregando, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (carregando) {
            // The minimum height of 52 dp keeps the button from shrinking when the spinner
            // replaces the label.
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
        } else {
            // maxLines 1 keeps the label on a single line.
            Text(texto, color = if (destaque) Color.White else Cor.apagado, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** Botão secundário (borda sutil). */
@Composable
fun BotaoLeve(texto: String, onClick: () -> Unit, modifier: Modifier = Modifier, destaque: Boolean = true) {
    // Same shape and padding as BotaoForte; here destaque only disables touch and dims the text,
    // and the background stays.
    Box(
        modifier
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Cor.cartaoAlto)
            .border(1.dp, Cor.borda, RoundedCornerShape(16.dp))
            .clickable(enabled = destaque, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Dimmed text signals the disabled state, since the background does not change.
        Text(texto, color = if (destaque) Cor.texto else Cor.apagado, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Container de cartão padrão. */
fun Modifier.cartao(raio: Dp = 22.dp): Modifier =
    this.clip(RoundedCornerShape(raio)).background(Cor.cartao).border(1.dp, Cor.borda, RoundedCornerShape(raio))
