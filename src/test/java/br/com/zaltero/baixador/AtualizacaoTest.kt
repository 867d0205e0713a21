package br.com.zaltero.baixador

import android.content.Context
import android.content.Intent
import android.provider.Settings
import br.com.zaltero.baixador.Apoio.app
import br.com.zaltero.baixador.Apoio.esperar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {

    private val acoes = Acoes()
    private val apk = "APK da versão 1.2".toByteArray()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private fun publicar(versionCode: Int, sha: String = sha256) {
        Apoio.rotas["/versao.json"] = """{"versionCode": $versionCode, "versionName": "1.$versionCode",
            "sha256": "$sha", "url": "/baixador.apk", "historico": [
            {"versionCode": 1, "versionName": "1.0", "data": "2026-05-01", "itens": ["Primeira versão"]},
            {"versionCode": 2, "versionName": "1.1", "data": "2026-08-01", "itens": ["Fila de downloads"]}]}""".toByteArray()
        Apoio.rotas["/baixador.apk"] = apk
    }

    /** Procura como o botão ou a abertura, e espera a procura acabar. */
    private fun procurar(doBotao: Boolean = true) {
        Motor.limparRecado()
        esperar { !Atualizacao.procurando.value }
        if (doBotao) acoes.procurarAtualizacao() else Atualizacao.procurar(avisarSeEmDia = false)
        Thread.sleep(200)
        esperar { !Atualizacao.procurando.value }
    }

    @Before
    fun preparar() { System.setProperty("baixador.site", Apoio.site) }

    @After
    fun desfazer() { System.setProperty("baixador.site", "http://127.0.0.1:9") }

    @Test
    fun procuraUmaVersaoNova() {
        publicar(3)
        procurar()
        val disponivel = Atualizacao.estado.value as EstadoAtualizacao.Disponivel
        assertEquals("1.3", disponivel.v.versionName)
        assertEquals(listOf("1.1", "1.0"), Atualizacao.historico.value.map { it.versionName })

        publicar(2)
        procurar()
        assertEquals(EstadoAtualizacao.Nada, Atualizacao.estado.value)
        assertEquals("Você já está na versão mais nova (1.1)", Motor.recado.value?.texto)

        System.setProperty("baixador.site", "http://127.0.0.1:9")
        procurar(doBotao = false)
        assertEquals(null, Motor.recado.value)
        procurar()
        assertEquals("Não consegui ver se há atualização — está sem internet?", Motor.recado.value?.texto)
    }

    @Test
    fun baixaConfereEInstala() {
        publicar(3, sha = "0".repeat(64))
        procurar()
        acoes.baixarAtualizacao()
        esperar { Atualizacao.estado.value is EstadoAtualizacao.Falhou }
        assertEquals("O download não terminou. Tente de novo.", (Atualizacao.estado.value as EstadoAtualizacao.Falhou).porque)
        assertFalse(File(app.cacheDir, "atualizacao/baixador-3.apk").exists())

        // Tentar de novo a partir da falha, agora com o sha256 certo.
        publicar(3)
        procurar()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        acoes.baixarAtualizacao()
        // Um segundo toque logo em seguida já encontra o download em andamento.
        assertFalse(Atualizacao.estado.value is EstadoAtualizacao.Disponivel)
        acoes.baixarAtualizacao()
        esperar { Atualizacao.estado.value is EstadoAtualizacao.Pronta }
        val arquivo = (Atualizacao.estado.value as EstadoAtualizacao.Pronta).arquivo
        assertEquals(File(app.cacheDir, "atualizacao/baixador-3.apk"), arquivo)
        assertTrue(apk.contentEquals(arquivo.readBytes()))
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val instalador = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("content://br.com.zaltero.baixador.arquivos/atualizacao/baixador-3.apk", instalador.data.toString())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        acoes.instalar(arquivo)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun mostraAsNovidadesUmaVezDepoisDeAtualizar() {
        val prefs = app.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)
        publicar(2)
        prefs.edit().putInt("novidadesVistas", 1).commit()
        procurar(doBotao = false)
        assertEquals(listOf("Fila de downloads"), Atualizacao.recemAtualizado.value?.itens)
        acoes.dispensarNovidades()
        assertEquals(null, Atualizacao.recemAtualizado.value)
        procurar(doBotao = false)
        assertEquals(null, Atualizacao.recemAtualizado.value)

        // Na primeira abertura não há o que anunciar.
        prefs.edit().clear().commit()
        procurar(doBotao = false)
        assertEquals(null, Atualizacao.recemAtualizado.value)
    }
}
