/*
 * Drives the Principal activity's Compose screen under Robolectric with native graphics. The tests
 * cover the splash followed by the link screen, a full analyse-and-download flow that ends with
 * the finished file opened in a viewer, and a link shared through ACTION_SEND becoming an
 * analysis. Activities start through ActivityScenario and are observed with an empty compose rule,
 * and the assertions also read Motor's flows directly.
 */
package br.com.zaltero.baixador

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import br.com.zaltero.baixador.Apoio.app
import br.com.zaltero.baixador.Apoio.esperar
import br.com.zaltero.baixador.Apoio.site
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TelaTest {

    @get:Rule
    val regra = createEmptyComposeRule()

    private fun abrir(intent: Intent = Intent(app, Principal::class.java)) = ActivityScenario.launch<Principal>(intent)

    /**
     * Polls the semantics tree for up to 60 seconds until some node contains the text as a
     * substring, since analysis and downloads finish asynchronously.
     */
    private fun esperarTexto(texto: String) =
        regra.waitUntil(60_000) { regra.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun abreComAAberturaEDepoisATela() {
        esperar { Motor.preparo.value == Preparo.Pronto && Motor.versao.value.isNotEmpty() }
        // With the clock paused, the splash text must show after 1 second, and after 3 more
        // seconds the link screen must have replaced it.
        regra.mainClock.autoAdvance = false
        abrir()
        regra.mainClock.advanceTimeBy(1_000)
        regra.onNodeWithText("vídeo e música de qualquer lugar").assertExists()
        regra.mainClock.advanceTimeBy(3_000)
        regra.mainClock.autoAdvance = true
        regra.onNodeWithText("Cole o link aqui").assertExists()
        regra.onNodeWithText("Versão ${Motor.versao.value}").assertExists()
    }

    @Test
    fun analisaEBaixaPelaTela() {
        esperar { Motor.preparo.value == Preparo.Pronto }
        val tela = abrir()
        esperarTexto("Cole o link aqui")
        // The link points at Apoio.site, so the analysis reads video.mp4 from that local address,
        // and the title shown for it is expected to be video.
        regra.onNode(hasSetTextAction()).performTextInput("$site/video.mp4")
        regra.onNodeWithText("Analisar").performClick()
        esperarTexto("Descartar")
        regra.onNodeWithText("video").assertExists()
        regra.onNodeWithText("Baixar").performScrollTo().performClick()
        esperarTexto("Downloads")
        // The newly queued task is the last in Motor.fila, and its id is kept to find it again
        // once it finishes.
        val tarefa = Motor.fila.value.last()
        assertEquals("video", tarefa.titulo)
        regra.onNodeWithText("na fila").assertExists()

        // Pronto, o arquivo abre no visualizador do Android.
        Apoio.rodarServico()
        esperarTexto("Abrir")
        regra.onNodeWithText("Abrir").performScrollTo().performClick()
        // The cast fails the test unless the task has reached the Pronto state.
        val pronto = Motor.fila.value.first { it.id == tarefa.id }.estado as Estado.Pronto
        tela.onActivity { a ->
            val visor = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, visor.action)
            assertEquals(pronto.uri, visor.data)
            assertEquals(pronto.mime, visor.type)
            // Masking compares only the read-permission bit, so other flags may be set as well.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, visor.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Test
    fun linkCompartilhadoViraAnalise() {
        abrir(Intent(app, Principal::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Veja isto: $site/master.m3u8"))
        // The shared text has words before the link, and the 240p entry shows that master.m3u8 was
        // still found and analysed.
        esperarTexto("240p")
        regra.onNodeWithText("master").assertExists()
        // Once the shared link has been consumed, Motor.linkRecebido must be null again.
        assertEquals(null, Motor.linkRecebido.value)
    }
}
