package br.com.zaltero.baixador

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Versão já publicada pela hospedagem. */
data class VersaoPublicada(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val tamanho: Long,
    val url: String,
    /** Todas as versões já publicadas, da mais nova pra mais velha. */
    val historico: List<Novidade> = emptyList()
)

/**
 * Atualização que o próprio app baixa e instala.
 *
 * O site publica um versao.json com a versão, o sha256 e o caminho do APK; o baixador:
 *
 *  1. lê esse arquivo;
 *  2. baixa o APK;
 *  3. confere o sha256;
 *  4. entrega o que baixou ao instalador do Android, que pede a confirmação.
 */
object Atualizacao {

    private const val PASTA = "atualizacao"

    // URL do site que guarda o versao.json e o .apk; a propriedade baixador.site aponta outro
    val SITE: String get() = System.getProperty("baixador.site", "https://baixar.example")

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later searches and
     * downloads still run; IO fits the network and file work.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * iniciar must run before any other call here, or reading app throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Context

    private val _estado = MutableStateFlow<EstadoAtualizacao>(EstadoAtualizacao.Nada)
    val estado: StateFlow<EstadoAtualizacao> = _estado
    private val _historico = MutableStateFlow<List<Novidade>>(emptyList())
    val historico: StateFlow<List<Novidade>> = _historico

    /**
     * As novidades da versão instalada, quando o usuário acabou de atualizar. Compara a
     * última versão vista (gravada nas preferências) com a instalada.
     */
    private val _recemAtualizado = MutableStateFlow<Novidade?>(null)
    val recemAtualizado: StateFlow<Novidade?> = _recemAtualizado

    fun iniciar(ctx: Context) {
        // The application context outlives any screen, so this object never holds an Activity.
        app = ctx.applicationContext
        procurar(avisarSeEmDia = false)
    }

    /**
     * Procura uma versão nova no servidor.
     * [avisarSeEmDia]: quando o usuário apertou o botão, diz "você já está na mais nova";
     * na procura da abertura, fica quieto.
     */
    fun procurar(avisarSeEmDia: Boolean = true) {
        // A search is not started during a download, so its result cannot replace the Baixando
        // state.
        if (_procurando.value || _estado.value is EstadoAtualizacao.Baixando) return
        _procurando.value = true
        escopo.launch {
            try {
                val publicada = buscar()
                _historico.value = publicada.historico
                conferirRecemAtualizado(publicada.historico)
                // Any state other than Baixando is replaced here, including Falhou and Pronta; an
                // equal or older published version gives Nada.
                _estado.value = if (publicada.versionCode > versaoInstalada)
                    EstadoAtualizacao.Disponivel(publicada)
                else
                    EstadoAtualizacao.Nada
                if (avisarSeEmDia && publicada.versionCode <= versaoInstalada)
                    Motor.avisar("Você já está na versão mais nova (${BuildConfig.VERSION_NAME})")
            } catch (e: Exception) {
                Registro.escrever("procurar atualização", e.toString())
                if (avisarSeEmDia) Motor.avisar("Não consegui ver se há atualização — está sem internet?")
            } finally {
                _procurando.value = false
            }
        }
    }

    private fun buscar(): VersaoPublicada {
        // Sempre a variante do aparelho: o versao.json publica a de 64 e a de 32 bits.
        val com64 = Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()
        val conexao = URL("$SITE/versao.json").openConnection() as HttpURLConnection
        conexao.connectTimeout = 15_000
        conexao.readTimeout = 15_000
        // O versao.json muda a cada versão publicada, mas o nome não: sem cache, para não
        // receber uma cópia velha e deixar de oferecer a atualização.
        conexao.useCaches = false
        conexao.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any answer outside 2xx becomes an exception, which procurar logs and reports only
            // when the user asked.
            if (conexao.responseCode !in 200..299) error("servidor respondeu ${conexao.responseCode}")
            val texto = conexao.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(texto)
            val hist = json.optJSONArray("historico")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val o = a.optJSONObject(i) ?: return@mapNotNull null
                    val itens = o.optJSONArray("itens")?.let { ia ->
                        (0 until ia.length()).map { ia.getString(it) }
                    } ?: emptyList()
                    Novidade(o.optInt("versionCode"), o.optString("versionName"), o.optString("data"), itens)
                }
            }.orEmpty()
            // getInt and getString throw when the key is missing, so a versao.json without
            // versionCode, versionName or the variant's hash fails the whole search.
            return VersaoPublicada(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                sha256 = json.getString(if (com64) "sha256" else "sha256_32"),
                tamanho = json.optLong(if (com64) "tamanho" else "tamanho32"),
                url = json.optString(if (com64) "url" else "url32", if (com64) "/baixador.apk" else "/baixador-32bits.apk"),
                historico = hist.sortedByDescending { it.versionCode }
            )
        } finally {
            conexao.disconnect()
        }
    }

    /**
     * Aconteceu uma atualização? A primeira vez que o app abre depois de ter trocado de
     * versão, a última versão que ele mesmo abriu (gravada nas preferências) não bate com
     * a que está instalada. Dá as novidades e grava a versão nova — assim o aviso aparece
     * uma vez só, e instalar a versão em cima da mesma não conta.
     */
    private fun conferirRecemAtualizado(hist: List<Novidade>) {
        val prefs = app.getSharedPreferences("atualizacao", Context.MODE_PRIVATE)
        val vista = prefs.getInt("novidadesVistas", 0)
        // 0 is the default when nothing was stored yet.
        if (vista == 0) {
            // Primeira abertura: não anuncia, só marca.
            prefs.edit().putInt("novidadesVistas", versaoInstalada).apply()
            return
        }
        // Reinstalling the same version or an older one leaves the stored value as is.
        if (vista < versaoInstalada) {
            // If the history lacks the installed version, nothing is announced, but it is still
            // marked as seen.
            hist.firstOrNull { it.versionCode == versaoInstalada }?.let { _recemAtualizado.value = it }
            prefs.edit().putInt("novidadesVistas", versaoInstalada).apply()
        }
    }

    fun dispensarNovidades() { _recemAtualizado.value = null }

    /** Baixa a versão oferecida, confere tudo e abre o instalador. */
    fun baixar() {
        // Only Disponivel or Falhou start a download; in any other state the call does nothing.
        val v = when (val e = _estado.value) {
            is EstadoAtualizacao.Disponivel -> e.v
            is EstadoAtualizacao.Falhou -> e.v // tentar de novo sem precisar procurar outra vez
            else -> return
        }
        // Já em Baixando na volta da chamada: um segundo toque logo em seguida não passa.
        _estado.value = EstadoAtualizacao.Baixando(v, 0f)
        escopo.launch {
            val pasta = File(app.cacheDir, PASTA).apply { mkdirs() }
            val destino = File(pasta, "baixador-${v.versionCode}.apk")
            // Só fica o APK desta versão; os baixados antes são apagados.
            pasta.listFiles()?.forEach { if (it != destino) it.delete() }

            try {
                val conexao = URL("$SITE${v.url}").openConnection() as HttpURLConnection
                conexao.connectTimeout = 20_000
                conexao.readTimeout = 120_000
                try {
                    if (conexao.responseCode !in 200..299) error("o download respondeu ${conexao.responseCode}")
                    // optLong gives 0 when the size is absent; Content-Length is then used, which
                    // is -1 when unknown.
                    val total = if (v.tamanho > 0) v.tamanho else conexao.contentLengthLong
                    val digest = MessageDigest.getInstance("SHA-256")
                    var lido = 0L
                    var ultimoAviso = 0f
                    conexao.inputStream.use { entrada ->
                        destino.outputStream().use { saida ->
                            val buffer = ByteArray(64 * 1024)
                            var n: Int
                            // read blocks until at least one byte arrives and returns -1 at end of
                            // stream, which ends the loop.
                            while (entrada.read(buffer).also { n = it } > 0) {
                                saida.write(buffer, 0, n)
                                digest.update(buffer, 0, n)
                                lido += n
                                // With total 10_000_000 and lido 2_500_000, p is 0.25; with an
                                // unknown total, progress stays at 0.
                                val p = if (total > 0) lido.toFloat() / total else 0f
                                // Só avisa a tela a cada 1% a mais, não a cada bloco lido.
                                if (p - ultimoAviso > 0.01f) {
                                    ultimoAviso = p
                                    _estado.value = EstadoAtualizacao.Baixando(v, p)
                                }
                            }
                        }
                    }
                    // Each of the 32 bytes becomes two lowercase hex digits, 64 characters in all;
                    // the comparison ignores case, so an uppercase published hash also matches.
                    val conferido = digest.digest().joinToString("") { "%02x".format(it) }
                    if (!conferido.equals(v.sha256, ignoreCase = true)) {
                        destino.delete()
                        error("o arquivo baixado não confere")
                    }
                } finally {
                    conexao.disconnect()
                }
                // Pronta is set before instalar, so the file and state survive when instalar only
                // opens the settings.
                _estado.value = EstadoAtualizacao.Pronta(v, destino)
                instalar(destino)
            } catch (e: Exception) {
                // Qualquer falha apaga o arquivo e deixa tentar de novo.
                destino.delete()
                Registro.escrever("baixar atualização", e.toString())
                _estado.value = EstadoAtualizacao.Falhou(v, "O download não terminou. Tente de novo.")
            }
        }
    }

    /** Pode instalar direto, ou precisa liberar em Configurações primeiro? */
    fun podeInstalar(): Boolean = app.packageManager.canRequestPackageInstalls()

    /** Abre os ajustes do Android onde se libera a instalação de apps por este baixador. */
    fun abrirAjusteDeInstalacao() {
        // FLAG_ACTIVITY_NEW_TASK is required because this starts from the application context.
        app.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Entrega o APK ao instalador padrão do Android; ele mostra a tela de confirmação. */
    fun instalar(arquivo: File) {
        if (!podeInstalar()) {
            abrirAjusteDeInstalacao()
            return
        }
        // The authority must be the one the FileProvider is declared with, and the file must lie
        // in a path it shares.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.arquivos", arquivo)
        // The read grant lets the installer open the content uri it could not reach otherwise.
        app.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private val _procurando = MutableStateFlow(false)
    val procurando: StateFlow<Boolean> = _procurando

    /** A versão que está rodando, como o gradle a conta. */
    val versaoInstalada: Int get() = BuildConfig.VERSION_CODE
}
