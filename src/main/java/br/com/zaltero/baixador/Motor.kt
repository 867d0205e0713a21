/*
 * Motor is a process-wide singleton that prepares yt-dlp and FFmpeg through youtubedl-android,
 * turns a pasted link into an Analise and runs each queued Tarefa to a saved file. The UI only
 * reads the StateFlows here and calls the public methods. iniciar must run first because it sets
 * the application context that every later call uses, and analisar does nothing until preparo
 * reaches Pronto. Analysis first tries the public YouTube oEmbed endpoint for single videos and
 * falls back to a yt-dlp JSON dump, parsed by lerAnalise. enfileirar appends tasks to fila and
 * starts ServicoDownload; baixar turns yt-dlp output lines into Estado changes via mudar.
 */
package br.com.zaltero.baixador

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Tudo que sabe baixar. Vive no processo da aplicação — durante um download
 * ele roda dentro do ServicoDownload — e a interface apenas observa.
 */
object Motor {

    /**
     * Set only by iniciar to the application context, so the singleton never holds an Activity;
     * any use before iniciar throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Context

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and the others; IO suits
     * the blocking process and network calls.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stays Preparando until iniciar's coroutine sets Pronto or Falhou; analisar refuses to start
     * unless it is Pronto.
     */
    private val _preparo = MutableStateFlow<Preparo>(Preparo.Preparando)
    val preparo: StateFlow<Preparo> = _preparo

    /**
     * Empty until the first successful init reads the yt-dlp version.
     */
    private val _versao = MutableStateFlow("")
    val versao: StateFlow<String> = _versao

    /**
     * Guards atualizar against a second overlapping update; the finally block always clears it.
     */
    private val _atualizando = MutableStateFlow(false)
    val atualizando: StateFlow<Boolean> = _atualizando

    /** Fica ligado entre colar o link e a lista aparecer. */
    private val _analisando = MutableStateFlow(false)
    val analisando: StateFlow<Boolean> = _analisando

    /**
     * Null means nothing to show; analisar clears it when it starts, and enfileirar and
     * limparAnalise clear it too.
     */
    private val _analise = MutableStateFlow<Analise?>(null)
    val analise: StateFlow<Analise?> = _analise

    /**
     * Holds a single message, so each avisar replaces the previous one.
     */
    private val _recado = MutableStateFlow<Recado?>(null)
    val recado: StateFlow<Recado?> = _recado

    /**
     * Replaced by a new list on every change, so collectors see each update; tasks are matched by
     * id.
     */
    private val _fila = MutableStateFlow<List<Tarefa>>(emptyList())
    val fila: StateFlow<List<Tarefa>> = _fila

    /** Link chegado por fora do app, esperando virar análise na tela. */
    val linkRecebido = MutableStateFlow<String?>(null)

    /** Tira o id de 11 caracteres dos formatos de link do YouTube. */
    private val reYoutube = Regex("(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|live/|embed/))([A-Za-z0-9_-]{11})")

    /**
     * Registro starts before the coroutine so any preparation failure can be logged; a failure
     * sets Falhou and skips the automatic update.
     */
    fun iniciar(ctx: Context) {
        app = ctx.applicationContext
        Registro.iniciar(app)
        escopo.launch {
            try {
                YoutubeDL.getInstance().init(app)
                FFmpeg.getInstance().init(app)
                _versao.value = YoutubeDL.getInstance().version(app).orEmpty()
                _preparo.value = Preparo.Pronto
            } catch (e: Exception) {
                Registro.escrever("falha ao preparar", e.stackTraceToString())
                _preparo.value = Preparo.Falhou(e.message ?: "erro desconhecido")
                return@launch
            }
            // Pronto: atualiza em silêncio se a última atualização tem mais de um dia.
            val prefs = app.getSharedPreferences("motor", Context.MODE_PRIVATE)
            // The default 0 means a first run always qualifies: the current epoch time minus 0
            // exceeds the 86 400 000 ms of UM_DIA.
            if (System.currentTimeMillis() - prefs.getLong("atualizado", 0) > UM_DIA) {
                atualizar(silencioso = true)
            }
        }
    }

    /** Baixa a versão mais nova do yt-dlp de dentro do próprio app. */
    fun atualizar(silencioso: Boolean = false) {
        // Returns at once if an update is already running.
        if (_atualizando.value) return
        _atualizando.value = true
        escopo.launch {
            try {
                val status = YoutubeDL.getInstance()
                    .updateYoutubeDL(app, YoutubeDL.UpdateChannel._NIGHTLY)
                // version can return null; the previous value is kept then.
                _versao.value = YoutubeDL.getInstance().version(app) ?: _versao.value
                // Saved whether or not a newer version came, so "already up to date" also
                // postpones the next automatic check by a day; a failure saves nothing, so the
                // next iniciar tries again.
                app.getSharedPreferences("motor", Context.MODE_PRIVATE).edit()
                    .putLong("atualizado", System.currentTimeMillis()).apply()
                // Silent mode, used by iniciar, hides the message; failures are still logged
                // below.
                if (!silencioso) avisar(
                    if (status == YoutubeDL.UpdateStatus.DONE) "Motor atualizado para ${_versao.value}"
                    else "O motor já está na versão mais nova"
                )
            } catch (e: Exception) {
                Registro.escrever("falha ao atualizar o yt-dlp", e.stackTraceToString())
                if (!silencioso) avisar("Não consegui atualizar o motor — está sem internet?", true)
            } finally {
                _atualizando.value = false
            }
        }
    }

    fun avisar(texto: String, erro: Boolean = false) { _recado.value = Recado(texto, erro) }
    fun limparRecado() { _recado.value = null }
    fun limparAnalise() { _analise.value = null }

    // --- Análise: descobrir o que existe no link ---

    fun analisar(link: String) {
        // Takes the first http(s) URL inside the pasted text; with none, it shows an error and
        // leaves every flag untouched.
        val limpo = extrairLink(link) ?: return avisar("Isso não parece um link", erro = true)
        // A call while not ready or already analysing is ignored without a message.
        if (_preparo.value != Preparo.Pronto || _analisando.value) return
        // Ocupado já na volta da chamada, para um segundo pedido logo em seguida não passar.
        _analisando.value = true
        _analise.value = null
        _recado.value = null
        escopo.launch {
            val inicio = System.currentTimeMillis()
            // Passado o limite, o processo da análise é derrubado para a tela
            // não ficar presa no "analisando".
            val vigia = launch {
                delay(LIMITE_ANALISE)
                YoutubeDL.getInstance().destroyProcessById(ID_ANALISE)
            }
            try {
                // Vídeo único do YouTube não precisa do extrator: o oEmbed
                // público resolve título, autor e capa.
                val resolvido = rapidaYoutube(limpo)
                // A null from the oEmbed path falls back to yt-dlp.
                val analise = resolvido ?: run {
                    val req = YoutubeDLRequest(limpo).apply {
                        // One JSON object for the whole link; --flat-playlist lists playlist
                        // entries without resolving each one.
                        addOption("--dump-single-json")
                        addOption("--flat-playlist")
                        addOption("--no-warnings")
                    }
                    // The fixed ID_ANALISE lets the watchdog find and destroy this process.
                    val resp = YoutubeDL.getInstance().execute(req, ID_ANALISE)
                    lerAnalise(limpo, JSONObject(resp.out))
                }
                _analise.value = analise
                val decorrido = (System.currentTimeMillis() - inicio) / 1000
                // Only slow analyses, 15 s or more, are logged.
                if (decorrido >= 15) Registro.escrever("analisar $limpo", "demorou $decorrido")
            } catch (e: Exception) {
                val segundos = (System.currentTimeMillis() - inicio) / 1000
                // Anything within a second of the limit counts as a timeout, since the killed
                // process fails just after 120 s: a failure at 119.5 s passes the 119 000 ms test.
                val passouDoLimite = System.currentTimeMillis() - inicio >= LIMITE_ANALISE - 1_000
                val bruto = e.message ?: e.toString()
                Registro.escrever("analisar $limpo", buildString {
                    append("$segundos")
                    if (passouDoLimite) append(" (estourou o limite)")
                    append("\n$bruto")
                })
                avisar(
                    if (passouDoLimite) "O site demorou demais para responder. Tente de novo."
                    else traduzir(bruto),
                    erro = true
                )
            } finally {
                // Without this, a watchdog left over from a quick analysis would later kill the
                // next analysis, which reuses the same process id.
                vigia.cancel()
                _analisando.value = false
            }
        }
    }

    /** Resolve um vídeo do YouTube pelo oEmbed, sem o yt-dlp; null se não der. */
    internal fun rapidaYoutube(url: String): Analise? {
        // Captures the 11-character id, e.g. "youtube.com/shorts/ABCDEFGHIJK" yields ABCDEFGHIJK;
        // any other link returns null.
        val videoId = reYoutube.find(url)?.groupValues?.get(1) ?: return null
        // Links carrying a playlist go to yt-dlp, except list=RD ones, which are treated as a
        // single video.
        if (url.contains(Regex("[?&]list=")) && !url.contains("list=RD")) return null

        // Every accepted form (youtu.be, shorts, live, embed) is normalised to one watch URL.
        val destino = "https://www.youtube.com/watch?v=$videoId"
        val conexao = try {
            val entrada = URLEncoder.encode(destino, "UTF-8")
            URL("https://www.youtube.com/oembed?format=json&url=$entrada")
                .openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return null
        }
        // Each timeout bounds the fast path, so a stalled request falls back to yt-dlp instead of
        // hanging the analysis.
        conexao.connectTimeout = 8_000
        conexao.readTimeout = 8_000
        return try {
            // Any non-200 status returns null so yt-dlp can handle the link; the finally block
            // still disconnects.
            if (conexao.responseCode != 200) return null
            val json = JSONObject(conexao.inputStream.bufferedReader().use { it.readText() })
            val titulo = json.optString("title", "Vídeo do YouTube")
            Analise(
                url = destino,
                titulo = titulo,
                autor = json.optString("author_name"),
                capa = json.optString("thumbnail_url").ifEmpty { videoId },
                duracao = 0,
                itens = listOf(ItemLista(json.optString("title"), destino, 0)),
                alturas = emptyList()
            )
        } catch (e: Exception) {
            // Any read or JSON failure also falls back to yt-dlp.
            null
        } finally {
            conexao.disconnect()
        }
    }

    /**
     * One fixed id means only one analysis process at a time, matching the analisando guard.
     */
    private const val ID_ANALISE = "analise"
    /**
     * 120 000 ms, two minutes.
     */
    private const val LIMITE_ANALISE = 120_000L
    private const val UM_DIA = 24 * 60 * 60 * 1000L

    /**
     * Flattens nested playlists into ItemLista entries, or makes a single item for a plain video,
     * then gathers the available video heights and cover.
     */
    internal fun lerAnalise(link: String, raiz: JSONObject): Analise {
        // Desce pelas listas aninhadas até as entradas de verdade.
        fun coletar(acc: MutableList<JSONObject>, obj: JSONObject) {
            val entries = obj.optJSONArray("entries")
            if (entries == null) {
                // An object without entries is a leaf. Nested lists recurse, so entries [A,
                // {entries:[B, C]}] give A, B, C.
                acc.add(obj)
            } else {
                for (i in 0 until entries.length()) entries.optJSONObject(i)?.let { coletar(acc, it) }
            }
        }

        val entradas = ArrayList<JSONObject>()
        // coletar runs only for lists; otherwise entradas stays empty and is used below only as a
        // cover fallback.
        val ehLista = raiz.has("entries").also { if (it) coletar(entradas, raiz) }
        val itens = if (ehLista) entradas.mapNotNull { x ->
            val titulo = x.optString("title", "(sem título)")
            // Vídeos apagados ou privados ficam fora da lista.
            if (titulo.startsWith("[Deleted") || titulo.startsWith("[Private")) return@mapNotNull null
            // Picks webpage_url, then url if absolute, then a watch URL built from id; an entry
            // with none of these is dropped.
            val url = x.optString("webpage_url").takeIf { it.startsWith("http") }
                ?: x.optString("url").takeIf { it.startsWith("http") }
                ?: x.optString("id").takeIf { it.isNotEmpty() }
                    ?.let { "https://www.youtube.com/watch?v=$it" }
                ?: return@mapNotNull null
            // Duration in seconds is truncated: 212.7 becomes 212.
            ItemLista(titulo, url, x.optDouble("duration", 0.0).toInt(), capaDe(x) ?: "")
        } else {
            listOf(ItemLista(
                raiz.optString("title", "(sem título)"),
                raiz.optString("webpage_url").ifEmpty { link },
                raiz.optDouble("duration", 0.0).toInt()
            ))
        }
        // Se o yt-dlp não soube dizer o que é, não devolve de graça uma lista vazia.
        if (itens.isEmpty()) error("a lista veio vazia")

        // Descending and duplicate-free: heights 1080, 720, 1080, 360 become [1080, 720, 360].
        val alturas = sortedSetOf<Int>(compareByDescending { it })
        raiz.optJSONArray("formats")?.let { arr ->
            for (i in 0 until arr.length()) {
                val h = arr.optJSONObject(i)?.optInt("height", 0) ?: 0
                // Formats with vcodec "none" are audio-only and formats without a height are
                // skipped, so only video heights are offered.
                if (h > 0 && arr.optJSONObject(i)?.optString("vcodec") != "none") alturas.add(h)
            }
        }
        // url stays the link as passed, not webpage_url; the cover comes from the root, then the
        // first entry that has one, else empty.
        return Analise(
            url = link,
            titulo = raiz.optString("title").ifEmpty { itens.first().titulo },
            autor = raiz.optString("uploader").ifEmpty { raiz.optString("channel") },
            capa = capaDe(raiz) ?: entradas.firstNotNullOfOrNull { capaDe(it) } ?: "",
            duracao = raiz.optDouble("duration", 0.0).toInt(),
            itens = itens,
            alturas = alturas.toList()
        )
    }

    /** Capa em "thumbnail" ou, se faltar, na lista "thumbnails". */
    private fun capaDe(obj: JSONObject): String? {
        // Only an absolute http(s) value is accepted here.
        obj.optString("thumbnail").takeIf { it.startsWith("http") }?.let { return it }
        val lista = obj.optJSONArray("thumbnails") ?: return null
        // Procura de trás para frente.
        for (i in lista.length() - 1 downTo 0) {
            // Returns the last http(s) URL in the list, or null if none qualifies.
            lista.optJSONObject(i)?.optString("url")?.takeIf { it.startsWith("http") }?.let { return it }
        }
        return null
    }

    // --- Fila ---

    fun enfileirar(a: Analise, tipo: Tipo, altura: Int) {
        val novas = a.itens.map { item ->
            Tarefa(
                titulo = item.titulo,
                url = item.url,
                tipo = tipo,
                altura = altura,
                // Em lista cada item traz a capa dele; um link direto usa a do vídeo.
                capa = item.capa.ifEmpty { if (a.ehLista) "" else a.capa }
            )
        }
        // Appends to the current queue, keeping earlier tasks in order.
        _fila.update { it + novas }
        _analise.value = null
        // Called even if the service is already running; Android then delivers another start to it
        // instead of creating a second one.
        ContextCompat.startForegroundService(app, Intent(app, ServicoDownload::class.java))
    }

    /**
     * Queue order makes this first-in, first-out; null when nothing waits.
     */
    fun proxima() = _fila.value.firstOrNull { it.estado == Estado.Aguardando }

    fun ativas() = _fila.value.count { it.estado == Estado.Aguardando || it.estado is Estado.Baixando }

    /**
     * An unknown id leaves the list unchanged.
     */
    fun mudar(id: String, estado: Estado) = _fila.update { fila ->
        fila.map { if (it.id == id) it.copy(estado = estado) else it }
    }

    fun cancelar(id: String) {
        // An unknown id is ignored.
        val t = _fila.value.find { it.id == id } ?: return
        // Só um download em curso tem processo para derrubar.
        if (t.estado is Estado.Baixando) YoutubeDL.getInstance().destroyProcessById(id)
        // Marked here as well, so baixar's checks for Cancelado stop a late error or result from
        // overwriting the cancellation.
        mudar(id, Estado.Cancelado)
    }

    fun tentarDeNovo(id: String) {
        // Resets the task whatever its state, and the service is started again to pick it up.
        mudar(id, Estado.Aguardando)
        ContextCompat.startForegroundService(app, Intent(app, ServicoDownload::class.java))
    }

    /**
     * Everything not waiting or downloading is dropped, including Pronto, Erro and Cancelado
     * tasks.
     */
    fun limparConcluidas() = _fila.update { fila ->
        fila.filter { it.estado == Estado.Aguardando || it.estado is Estado.Baixando }
    }

    // --- Download: roda dentro do ServicoDownload ---

    fun baixar(t: Tarefa) {
        // A per-task folder, emptied first because a retry reuses the same id and an old file
        // could otherwise win the largest-file choice below.
        val pasta = File(app.cacheDir, "baixando/${t.id}").apply {
            deleteRecursively(); mkdirs()
        }
        val req = YoutubeDLRequest(t.url).apply {
            // A watch URL that also names a playlist downloads only the video.
            addOption("--no-playlist")
            addOption("--no-mtime")
            addOption("--no-warnings")
            addOption("--paths", pasta.absolutePath)
            // Downloads up to four fragments in parallel.
            addOption("--concurrent-fragments", 4)
            addOption("--embed-metadata")

            if (t.tipo == Tipo.AUDIO) {
                addOption("--extract-audio")
                addOption("--audio-format", "mp3")
                // Quality 0 asks the MP3 encoder for its best setting.
                addOption("--audio-quality", "0")
                addOption("--embed-thumbnail")
            } else {
                // Best video plus best audio, merged; otherwise the best single file.
                addOption("--format", "bv*+ba/b")
                // Prefere H.264 e áudio m4a, na altura pedida quando houver.
                addOption("--format-sort", if (t.altura > 0) "res:${t.altura},vcodec:h264,acodec:m4a"
                    else "res,vcodec:h264,acodec:m4a")
                addOption("--merge-output-format", "mp4")
            }
        }

        // Shown as downloading before the process starts, so the UI changes at once.
        mudar(t.id, Estado.Baixando(0f, "preparando"))
        val iniciado = System.currentTimeMillis()
        var fase = 0
        var fases = 1
        // fase conta os arquivos já iniciados; fases vem da linha de formatos do yt-dlp.
        try {
            // Called for every output line; the library's pct is ignored and progress is parsed
            // from the line itself. A line "Downloading 1 format(s): 137+140" sets fases to 2.
            YoutubeDL.getInstance().execute(req, t.id) { pct, _, linha ->
                fases = reFormatos.find(linha)?.groupValues?.get(1)?.split('+')
                    ?.size?.coerceAtLeast(1) ?: fases
                // Each Destination line starts a new file: video then audio gives fase 1, then 2,
                // never above fases.
                if (linha.startsWith("[download] Destination:")) fase = (fase + 1).coerceAtMost(fases)
                val progresso = rePct.find(linha)?.groupValues?.get(1)?.toFloatOrNull()

                // Reads the current state; if it is no longer Baixando, e.g. after cancelar, the
                // line is ignored.
                _fila.value.find { it.id == t.id }?.estado.let { atual ->
                    if (atual !is Estado.Baixando) return@execute
                    val novo = when {
                        // Essas etapas não têm porcentagem; só muda a etapa.
                        linha.contains("[Merger]") ->
                            atual.copy(etapa = "juntando áudio e vídeo")
                        linha.contains("[ExtractAudio]") ->
                            atual.copy(etapa = "convertendo para MP3")
                        linha.contains("[EmbedThumbnail]") || linha.contains("[Metadata]") ->
                            atual.copy(etapa = "finalizando")
                        // Percentages seen before the first Destination line, with fase still 0,
                        // are ignored.
                        progresso != null && fase > 0 -> atual.copy(
                            progresso = progressoTotal(fase, fases, progresso),
                            etapa = when {
                                t.tipo == Tipo.AUDIO -> "baixando áudio"
                                fases == 2 -> if (fase == 1) "baixando vídeo" else "baixando áudio"
                                fases > 2 -> "baixando parte $fase de $fases"
                                else -> "baixando"
                            }
                        )
                        else -> atual
                    }
                    // Writes only on change, so repeated identical lines don't emit new lists.
                    if (novo != atual) mudar(t.id, novo)
                }
            }

            // A cancelled task saves nothing; the finally block still removes its folder.
            if (_fila.value.find { it.id == t.id }?.estado == Estado.Cancelado) return

            // Fica com o maior arquivo; thumbnails e legendas pesam pouco.
            val arquivo = pasta.listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".part") }
                ?.maxByOrNull { it.length() }
                ?: error("o download não deixou nenhum arquivo")
            // Returns the uri and name stored in the Pronto state.
            val (uri, nome) = Galeria.guardar(app, arquivo)
            mudar(t.id, Estado.Pronto(uri, nome))
            Registro.escrever(
                "baixou ${t.url}",
                "${(System.currentTimeMillis() - iniciado) / 1000} s, " +
                    "${arquivo.length() / 1_048_576} MB, ${arquivo.name}"
            )
        } catch (e: YoutubeDL.CanceledException) {
            mudar(t.id, Estado.Cancelado)
        } catch (e: Exception) {
            // When cancelar already marked it, the killed process's failure is not reported as an
            // error.
            if (_fila.value.find { it.id == t.id }?.estado == Estado.Cancelado) return
            val bruto = e.message ?: e.toString()
            Registro.escrever("baixar ${t.url}", bruto)
            mudar(t.id, Estado.Erro(traduzir(bruto)))
        } finally {
            // Runs on every exit, so temporary files never remain in the cache.
            pasta.deleteRecursively()
        }
    }

    /**
     * From "[download]  45.3% of …" captures 45.3.
     */
    private val rePct = Regex("\\[download\\]\\s+(\\d+(?:\\.\\d+)?)%")
    /**
     * Captures the format spec, e.g. "137+140".
     */
    private val reFormatos = Regex("Downloading \\d+ format\\(s\\):\\s*(\\S+)")
    private val reLink = Regex("https?://\\S+")

    fun extrairLink(texto: String): String? = reLink.find(texto)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '"', '\'')

    /** Reduz a saída de erro do yt-dlp a uma causa legível, em português. */
    fun traduzir(bruto: String): String {
        // Uses the last ERROR: line without its "[extractor] id: " prefix; "ERROR: [youtube] abc:
        // Private video. Sign in" becomes "Private video. Sign in". With no such line, the last
        // non-blank line is used, and empty input gives "erro desconhecido".
        val erro = bruto.lines().lastOrNull { it.contains("ERROR:") }
            ?.replace("ERROR: ", "")?.replace(Regex("^\\[[^\\]]+\\] [^:]+: "), "")
            ?: bruto.lines().lastOrNull { it.isNotBlank() } ?: "erro desconhecido"
        // The first match wins, so the example above maps to "Esse vídeo é privado" before the
        // sign-in checks; unmatched text is cut to 160 characters.
        return when {
            erro.contains("Unsupported URL") || erro.contains("is not a valid URL") ->
                "Esse site não é suportado"
            erro.contains("Private video") -> "Esse vídeo é privado"
            erro.contains("Video unavailable") || erro.contains("unavailable") ->
                "Vídeo indisponível"
            erro.contains("confirm your age") || erro.contains("age-restricted") ->
                "Vídeo com restrição de idade"
            erro.contains("Sign in to confirm") || erro.contains("not a bot") ->
                "O YouTube pediu login — tente de novo mais tarde"
            erro.lowercase().contains("login") || erro.lowercase().contains("log in") ->
                "Esse conteúdo só abre com login"
            erro.contains("Unable to download") || erro.contains("timed out") ||
                erro.contains("resolve host") -> "Falhou a conexão — confira a internet e tente de novo"
            else -> erro.take(160)
        }
    }

    /**
     * Com duas partes, a primeira vale 90% da barra e a segunda 10%;
     * com outra quantidade, as partes dividem a barra por igual.
     */
    fun progressoTotal(parte: Int, partes: Int, pct: Float): Float =
        when {
            // Two parts: part 1 at 50% gives 45 and part 2 at 50% gives 95. Otherwise, part 2 of 3
            // at 50% gives (1 + 0.5) / 3 × 100 = 50, and a single part gives pct itself.
            partes == 2 -> if (parte == 1) pct * 0.90f else 90f + pct * 0.10f
            else -> ((parte - 1) + pct / 100f) / partes * 100f
        }
}
