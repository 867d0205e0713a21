/*
 * Shows an animated opening screen: five Animatable values feed graphicsLayer alpha, scale and
 * offset for the mark, the title, the subtitle and the signature. When progresso is null, one
 * LaunchedEffect plays them in a timed sequence, fades everything out and then calls aoTerminar.
 * When progresso is given, every value starts at its end state, no effect is launched and
 * aoTerminar is never called from here.
 */
package br.com.zaltero.baixador

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Abertura animada: a marca nasce, o nome aparece e, ao fim, chama aoTerminar. */
@Composable
fun Abertura(aoTerminar: () -> Unit, progresso: Float? = null) {
    // Com progresso informado, tudo começa já no estado final e nada é animado.
    val real = progresso != null
    val escala = remember { Animatable(if (real) 1f else 0.55f) }
    val opMarca = remember { Animatable(if (real) 1f else 0f) }
    val seta = remember { Animatable(if (real) 0f else -0.22f) }       // bico da seta desenha depois
    val nome = remember { Animatable(if (real) 1f else 0f) }
    val assinatura = remember { Animatable(if (real) 1f else 0f) }
    // Both modes start saida at 0, so the screen begins fully visible.
    val saida = remember { Animatable(0f) }

    if (progresso == null) {
        // The Unit key runs the sequence once; if the composable leaves early, the effect is
        // cancelled and aoTerminar is skipped.
        LaunchedEffect(Unit) {
            launch { opMarca.animateTo(1f, tween(260)) }
            launch { escala.animateTo(1f, spring(0.55f, 260f)) }
            // Each delay counts from the step before it, so seta starts at 180 ms and nome at 420
            // ms.
            delay(180); launch { seta.animateTo(0f, spring(0.42f, 320f)) }
            delay(240); launch { nome.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
            // There is no launch here, so the coroutine waits for the 480 ms fade, which ends near
            // 1320 ms. The next delay then starts saida near 2070 ms.
            delay(420); assinatura.animateTo(1f, tween(480))
            delay(750); saida.animateTo(1f, tween(320, easing = FastOutLinearInEasing))
            // By this point saida has reached 1, so the whole screen is transparent.
            aoTerminar()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .fundoComBrilho()
            .graphicsLayer {
                // At saida 0.5, alpha is 0.5 and scale is 1.03.
                alpha = 1f - saida.value
                val z = 1f + saida.value * 0.06f                       // leve mergulho na saída
                scaleX = z; scaleY = z
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Marca(
                112.dp,
                Modifier.graphicsLayer {
                    // Reading the values inside the graphicsLayer block updates only the layer on
                    // each frame, without recomposing the layout.
                    scaleX = escala.value; scaleY = escala.value; alpha = opMarca.value
                },
                seta.value,
            )
            Spacer(Modifier.height(26.dp))
            Text(
                "Baixador",
                fontSize = 38.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1).sp,
                modifier = Modifier.graphicsLayer {
                    alpha = nome.value
                    // translationY is in pixels: at nome 0 the title sits 40 px lower, and at 0.5
                    // it sits 20 px lower.
                    translationY = (1f - nome.value) * 40f
                },
            )
            Spacer(Modifier.height(6.dp))
            // The subtitle reuses nome for alpha only, so it fades in with the title but does not
            // slide.
            Text(
                "vídeo e música de qualquer lugar",
                color = Cor.apagado,
                fontSize = 15.sp,
                modifier = Modifier.graphicsLayer { alpha = nome.value },
            )
        }
        // Assinatura fixa na base.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 44.dp)
                .graphicsLayer {
                    // The signature slides up 24 px while it fades in.
                    alpha = assinatura.value
                    translationY = (1f - assinatura.value) * 24f
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("desenvolvido por", color = Cor.apagado, fontSize = 13.sp)
            Spacer(Modifier.height(2.dp))
            Text("@criador_exemplo", color = Cor.vermelho, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
