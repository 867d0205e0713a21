// Stand-in da biblioteca youtubedl-android (stubs/): a de verdade roda um Python do Android que não
// roda aqui. Este tem só o que o Motor chama e passa tudo ao programa yt-dlp do Debian.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object YoutubeDL {

    class CanceledException : Exception("o processo foi derrubado")

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    /** Canal de versões: o caminho do repositório de onde sai o programa. */
    sealed class UpdateChannel(val repositorio: String) {
        object _NIGHTLY : UpdateChannel("yt-dlp/yt-dlp-nightly-builds")
    }

    /** O yt-dlp do sistema, ou o que a atualização deixou na pasta do app. */
    @Volatile private var programa = "yt-dlp"
    private val processos = ConcurrentHashMap<String, Process>()
    private val rePct = Regex("\\[download\\]\\s+(\\d+(?:\\.\\d+)?)%")
    private val reEta = Regex("ETA (\\d+):(\\d+)")

    @JvmStatic
    fun getInstance() = this

    /** Falha quando o programa não roda. */
    fun init(ctx: Context) {
        programa = File(ctx.filesDir, "yt-dlp").takeIf { it.canExecute() }?.path ?: "yt-dlp"
        checkNotNull(version(ctx)) { "o yt-dlp não rodou" }
    }

    fun version(ctx: Context): String? = versaoDe(programa)

    private fun versaoDe(caminho: String): String? = try {
        val p = ProcessBuilder(caminho, "--version").redirectErrorStream(true).start()
        val saida = p.inputStream.bufferedReader().readText().trim()
        if (p.waitFor() == 0) saida.lines().last() else null
    } catch (e: Exception) {
        null
    }

    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val p = ProcessBuilder(listOf(programa) + request.argumentos()).start()
        processId?.let { processos[it] = p }
        val erro = StringBuilder()
        val leitorErro = thread { p.errorStream.bufferedReader().forEachLine { erro.appendLine(it) } }
        val saida = StringBuilder()
        var pct = 0f
        var eta = -1L
        try {
            // O progresso do yt-dlp volta o cursor com \r; cada trecho conta como uma linha.
            val linha = StringBuilder()
            p.inputStream.bufferedReader().use { leitor ->
                while (true) {
                    val c = leitor.read()
                    if (c == -1 || c == '\n'.code || c == '\r'.code) {
                        if (linha.isNotEmpty()) {
                            val texto = linha.toString()
                            rePct.find(texto)?.let { pct = it.groupValues[1].toFloat() }
                            reEta.find(texto)?.let { eta = it.groupValues[1].toLong() * 60 + it.groupValues[2].toLong() }
                            callback?.invoke(pct, eta, texto)
                            linha.clear()
                        }
                        if (c == '\n'.code) saida.append('\n')
                        if (c == -1) break
                    } else {
                        linha.append(c.toChar())
                        saida.append(c.toChar())
                    }
                }
            }
            val codigo = p.waitFor()
            leitorErro.join()
            // Quem derruba tira o processo do mapa; se ele já não está lá, foi derrubado.
            if (processId != null && !processos.remove(processId, p)) throw CanceledException()
            if (codigo != 0) throw IllegalStateException(erro.toString().ifBlank { "o yt-dlp saiu com $codigo" })
            return YoutubeDLResponse(saida.toString())
        } finally {
            processId?.let { processos.remove(it, p) }
        }
    }

    /** Derruba o processo aberto com esse id; falso se não havia nenhum. */
    fun destroyProcessById(id: String): Boolean {
        val p = processos.remove(id) ?: return false
        p.destroy()
        return true
    }

    /**
     * Baixa o programa mais novo do canal, do site da propriedade youtubedl.site (por padrão o
     * GitHub); se for outra versão, passa a rodar ele da pasta do app.
     */
    fun updateYoutubeDL(ctx: Context, canal: UpdateChannel): UpdateStatus {
        val site = System.getProperty("youtubedl.site", "https://github.com")
        val novo = File(ctx.filesDir, "yt-dlp.novo")
        URL("$site/${canal.repositorio}/releases/latest/download/yt-dlp").openStream().use { entrada ->
            novo.outputStream().use { entrada.copyTo(it) }
        }
        novo.setExecutable(true)
        val versaoNova = versaoDe(novo.path) ?: run { novo.delete(); error("o programa baixado não rodou") }
        if (versaoNova == version(ctx)) {
            novo.delete()
            return UpdateStatus.ALREADY_UP_TO_DATE
        }
        val destino = File(ctx.filesDir, "yt-dlp")
        check(novo.renameTo(destino)) { "não consegui guardar o programa novo" }
        programa = destino.path
        return UpdateStatus.DONE
    }
}
