package br.com.zaltero.baixador

import android.provider.MediaStore
import android.webkit.MimeTypeMap
import br.com.zaltero.baixador.Apoio.app
import br.com.zaltero.baixador.Apoio.esperar
import br.com.zaltero.baixador.Apoio.site
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val acoes = Acoes()

    @Before
    fun preparar() {
        // A parte do aparelho: os tipos que o MediaStore conhece.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg")
        esperar { Motor.preparo.value == Preparo.Pronto }
        Motor.limparRecado()
    }

    private fun analisar(link: String): Analise {
        acoes.analisar(link)
        esperar { (Motor.analise.value != null || Motor.recado.value != null) && !Motor.analisando.value }
        return Motor.analise.value ?: error(Motor.recado.value.toString())
    }

    private fun recadoDe(link: String): String? {
        return runCatching { analisar(link) }.let { Motor.recado.value?.texto }
    }

    @Test
    fun analisaUmVideoUmHlsEUmaLista() {
        val video = analisar("olha esse: $site/video.mp4.")
        assertEquals(listOf("video"), video.itens.map { it.titulo })
        assertEquals("$site/video.mp4", video.url)

        assertEquals(listOf(240, 144), analisar("$site/master.m3u8").alturas)

        Apoio.rotas["/lista.xml"] = ("<rss version=\"2.0\"><channel><title>Lista</title>" +
            "<item><title>Primeiro</title><enclosure url=\"$site/video.mp4\" type=\"video/mp4\"/></item>" +
            "<item><title>Segundo</title><enclosure url=\"$site/master.m3u8\" type=\"video/mp4\"/></item>" +
            "</channel></rss>").toByteArray()
        val lista = analisar("$site/lista.xml")
        assertTrue(lista.ehLista)
        assertEquals(listOf("Primeiro", "Segundo"), lista.itens.map { it.titulo })
    }

    @Test
    fun textoSemLinkOuSiteComErroDaoRecado() {
        assertEquals("Isso não parece um link", recadoDe("nada aqui"))
        assertEquals("Falhou a conexão — confira a internet e tente de novo", recadoDe("$site/nao-existe.mp4"))
        // A falha fica no registro do app.
        val registro = File(app.filesDir, "registro.txt").readText()
        assertTrue(registro, registro.contains("analisar $site/nao-existe.mp4") && registro.contains("HTTP Error 404"))
    }

    @Test
    fun baixaVideoNaAlturaEscolhidaEAudioParaABiblioteca() {
        val resolver = shadowOf(app.contentResolver)
        val vistos = mutableListOf<Estado>()
        val olho = CoroutineScope(Dispatchers.IO).launch { Motor.fila.collect { f -> f.forEach { vistos += it.estado } } }
        for ((link, tipo, mime, pasta) in listOf(
            listOf("$site/master.m3u8", Tipo.VIDEO, "video/mp4", "Movies/Baixador"),
            listOf("$site/video.mp4", Tipo.AUDIO, "audio/mpeg", "Music/Baixador"),
        )) {
            val a = analisar(link as String)
            acoes.baixar(a, tipo as Tipo, 144)
            Apoio.rodarServico()
            val t = Motor.fila.value.last()
            esperar { Motor.fila.value.first { it.id == t.id }.estado.let { it is Estado.Pronto || it is Estado.Erro } }
            val pronto = Motor.fila.value.first { it.id == t.id }.estado.let { it as? Estado.Pronto ?: error(it.toString()) }
            assertEquals(mime, pronto.mime)
            val valores = resolver.insertStatements.last().contentValues
            assertEquals(mime, valores.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            assertEquals(pasta, valores.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            val nome = valores.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            assertTrue(nome, nome.endsWith(if (tipo == Tipo.AUDIO) ".mp3" else ".mp4"))
            // O que chegou à biblioteca é o arquivo na altura pedida.
            File(app.cacheDir, nome).writeBytes(app.contentResolver.openInputStream(pronto.uri)!!.use { it.readBytes() })
            val sonda = Apoio.rodar(app.cacheDir, "ffprobe -v error -show_entries stream=codec_type,height -of csv=p=0 '$nome'")
            assertTrue(sonda, if (tipo == Tipo.AUDIO) sonda.trim() == "audio" else sonda.contains("video,144"))
        }
        olho.cancel()
        assertTrue(vistos.any { it is Estado.Baixando })
    }

    @Test
    fun cancelaTentaDeNovoELimpaAFila() {
        val a = analisar("$site/lento/video.mp4")
        acoes.baixar(a, Tipo.VIDEO, 0)
        val servico = Apoio.rodarServico()
        val id = Motor.fila.value.last().id
        fun estado() = Motor.fila.value.first { it.id == id }.estado
        esperar { estado() is Estado.Baixando }
        acoes.cancelar(id)
        esperar { estado() == Estado.Cancelado && shadowOf(servico).isStoppedBySelf }

        acoes.tentarDeNovo(id)
        assertEquals(Estado.Aguardando, estado())
        Apoio.rodarServico()
        esperar { estado() is Estado.Pronto }

        // Uma tarefa que espera fica; as que terminaram saem.
        acoes.baixar(a, Tipo.AUDIO, 0)
        acoes.limparConcluidas()
        assertEquals(listOf(Estado.Aguardando), Motor.fila.value.map { it.estado })
        acoes.cancelar(Motor.fila.value.last().id)
    }

    @Test
    fun descartaAAnaliseEFechaORecado() {
        analisar("$site/video.mp4")
        acoes.descartarAnalise()
        assertEquals(null, Motor.analise.value)
        recadoDe("sem link")
        acoes.fecharRecado()
        assertEquals(null, Motor.recado.value)
    }

    @Test
    fun traduzCadaErroDoYtDlp() {
        fun t(erro: String) = Motor.traduzir("[info] algo\nERROR: [youtube] abc123: $erro")
        assertEquals("Esse site não é suportado", t("Unsupported URL: https://x"))
        assertEquals("Esse vídeo é privado", t("Private video. Sign in if you've been granted access"))
        assertEquals("Vídeo indisponível", t("Video unavailable"))
        assertEquals("Vídeo com restrição de idade", t("Sign in to confirm your age"))
        assertEquals("O YouTube pediu login — tente de novo mais tarde", t("Sign in to confirm you're not a bot"))
        assertEquals("Esse conteúdo só abre com login", t("This video requires login"))
        assertEquals("Falhou a conexão — confira a internet e tente de novo", t("Unable to download webpage: timed out"))
        assertEquals("Outra coisa qualquer", t("Outra coisa qualquer"))
        assertEquals("sem ERROR na saída", Motor.traduzir("sem ERROR na saída\n"))
    }
}
