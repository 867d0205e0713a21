/*
 * Checks under Robolectric that Motor reports the yt-dlp version once preparation ends, and that
 * updating the engine gives three outcomes: a new version installed, already newest, and no
 * connection. Each test first waits on Motor's shared flows, because preparation runs on its own.
 */
package br.com.zaltero.baixador

import br.com.zaltero.baixador.Apoio.app
import br.com.zaltero.baixador.Apoio.esperar
import com.yausername.youtubedl_android.YoutubeDL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MotorTest {

    @Test
    fun aAberturaPreparaOMotorComAVersaoDoYtDlp() {
        esperar { Motor.preparo.value == Preparo.Pronto && Motor.versao.value.isNotEmpty() }
        assertEquals(Apoio.rodar(app.filesDir, "yt-dlp --version").trim(), Motor.versao.value)
    }

    @Test
    fun atualizaOMotorPeloSiteDeVersoes() {
        esperar { Motor.preparo.value == Preparo.Pronto && !Motor.atualizando.value }
        val acoes = Acoes()
        // Clearing the old message first makes the wait below end only on the message from this
        // update.
        fun atualizar(): Recado {
            Motor.limparRecado()
            acoes.atualizarMotor()
            esperar { Motor.recado.value != null }
            return Motor.recado.value!!
        }
        try {
            // This path matches the URL updateYoutubeDL builds from youtubedl.site and the nightly
            // repository, so the downloaded script reports version 2099.01.01.
            Apoio.rotas["/yt-dlp/yt-dlp-nightly-builds/releases/latest/download/yt-dlp"] =
                "#!/bin/sh\necho 2099.01.01\n".toByteArray()
            System.setProperty("youtubedl.site", Apoio.site)
            assertEquals(Recado("Motor atualizado para 2099.01.01", false), atualizar())
            assertEquals("2099.01.01", Motor.versao.value)
            // The same script downloads again, and its version equals the installed one, so the
            // new file is deleted.
            assertEquals(Recado("O motor já está na versão mais nova", false), atualizar())

            // Nothing answers on port 9 here, so opening the download fails.
            System.setProperty("youtubedl.site", "http://127.0.0.1:9")
            assertEquals(Recado("Não consegui atualizar o motor — está sem internet?", true), atualizar())
        } finally {
            // Volta ao yt-dlp do sistema para os outros testes.
            File(app.filesDir, "yt-dlp").delete()
            // With the downloaded file gone, init falls back to yt-dlp from the PATH.
            YoutubeDL.getInstance().init(app)
        }
    }
}
